/*
 * Records app usage events into a shared LogCache and uploads cached logs through a pluggable
 * IReportAdapter. Callers either tally sessions with onResume/onPause, which keep duration and
 * visited activities in SharedPreferences, or log events. Each event is posted to the receiver
 * thread, which prepares the cache and appends the event. If the adapter ignores policies or
 * checkCondition passes, that thread renames the cache file and hands it to the sender thread for
 * upload. Policy, the Wi-Fi restriction, the first-launch flag, the last report time and the
 * identifiers are static state read by the receiver thread and by LogUtil.
 */
package com.brarofen.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * LogReporter for android apps
 * <p/>
 * 1. onResume/onPause are used to track sessions: the time spent and the activities visited
 * are accumulated and reported as an application.session event.
 * <p/>
 * 2. onEvent is used to track some events happen in the app, it is cached and reported
 * according to the report policy.
 * <p/>
 * 3. onEventRealTime is just like onEvent, but it will report the cache immediately.
 * <p/>
 * 4. report policies: 1 reports immediately, 2 reports each 24 hours, 3 reports on the first
 * launch, 4 reports each hour.
 */

public class LogReporter {
  private static final String RECEIVER_THREAD_NAME = "log-receiver-thread";
  private static final String SENDER_THREAD_NAME = "log-sender-thread";

  private static final String SP_NAME = "log_module";
  private static final String SP_KEY_START_TIME = "start_time";
  private static final String SP_KEY_END_TIME = "end_time";
  private static final String SP_KEY_DURATION = "duration";
  private static final String SP_KEY_ACTIVITIES = "activities";

  /**
   * Both threads are created lazily by ensureThreadExist and recreated if they have died; appends
   * and policy checks run in posting order on the receiver thread, and uploads run on the sender
   * thread.
   */
  static LogHandlerThread receiverThread;
  static LogHandlerThread senderThread;

  /**
   * Defaults to target 2, a MuceReportAdapter; setReportTarget replaces it only with a non-null
   * adapter.
   */
  static IReportAdapter reportAdapter = ReportAdapterFactory.getReportAdapter(2);

  /**
   * Policy 1 reports on every event; checkCondition handles the other values.
   */
  private static int reportPolicy = 1;
  private static boolean reportOnlyWifi = false;

  /**
   * Cleared by the receiver thread whenever an upload starts, so policy 3 triggers only once per
   * process.
   */
  private static boolean firstLaunch = true;
  /**
   * Epoch milliseconds of the last started upload; 0 until then, which makes policies 2 and 4 fire
   * on the first event.
   */
  private static long lastReportTime = 0;
  private static Uri reportUri;

  private static String did = "DA_PH_9527";// use a fake one
  private static String udid = "";

  /**
   * Built from the first Context passed to onEvent or appendEvent and shared by all later calls.
   */
  static LogCache logCache;
  /**
   * Set once initCache has merged interrupted cache files and written a header, so the merge runs
   * once per process.
   */
  private static boolean logMerged = false;

  /**
   * Upper bound in milliseconds that appendEvent blocks its caller.
   */
  private static int APPEND_WAIT_TIME = 30 * 1000;


  private static void ensureLogCache(Context context) {
    if (logCache == null) {
      logCache = new LogCache(context);
    }
  }

  /**
   * Called before every post so that work is never posted to a thread that has already finished.
   */
  private static void ensureThreadExist() {
    if (receiverThread == null || !receiverThread.isAlive()) {
      receiverThread = new LogHandlerThread(RECEIVER_THREAD_NAME);
      receiverThread.start();
    }
    if (senderThread == null || !senderThread.isAlive()) {
      senderThread = new LogHandlerThread(SENDER_THREAD_NAME);
      senderThread.start();
    }

  }

  private static void notifyConfigChanged(Context context) {
    if (reportAdapter != null) {
      reportAdapter.onConfigChanged(context);
    }
  }

  protected static int getReportPolicy() {
    return reportPolicy;
  }


  /**
   * Events posted earlier keep the policy they captured, because onEvent passes it by value to the
   * receiver task.
   */
  public static void setReportPolicy(Context context, int reportPolicy) {
    LogReporter.reportPolicy = reportPolicy;
    notifyConfigChanged(context);
  }


  protected static Uri getReportUri() {
    return reportUri;
  }

  /**
   * A null Uri is ignored, so an earlier Uri survives; while none is set, MuceReportAdapter builds
   * its default URL.
   */
  public static void setReportUri(Uri reportUri) {
    if (reportUri != null) {
      LogReporter.reportUri = reportUri;
    }
  }

  protected static boolean isReportOnlyWifi() {
    return reportOnlyWifi;
  }

  protected static boolean isFirstLaunch() {
    return firstLaunch;
  }

  protected static void setFirstLaunch(boolean firstLaunch) {
    LogReporter.firstLaunch = firstLaunch;
  }

  protected static long getLastReportTime() {
    return lastReportTime;
  }

  protected static void setLastReportTime(long lastReportTime) {
    LogReporter.lastReportTime = lastReportTime;
  }

  /**
   * Null or empty values are ignored, keeping the current identifier.
   */
  public static void setDID(String did) {
    if (!TextUtils.isEmpty(did)) {
      LogReporter.did = did;
    }
  }

  protected static  String getDID() {
    return did;
  }

  public static void setUDID(String did) {
    if (!TextUtils.isEmpty(did)) {
      LogReporter.udid = did;
    }
  }

  protected static  String getUDID() {
    return udid;
  }

  /**
   * Falls back to "limbo" when the meta-data key is absent or the lookup throws; a missing
   * meta-data bundle throws on getString and is caught the same way.
   */
  protected static String getChannel(Context context) {
    String channel = "limbo";
    try {
      ApplicationInfo appInfo = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(),
              PackageManager.GET_META_DATA);
      Bundle bundle = appInfo.metaData;
      channel = bundle.getString("WDJ_CHANNEL");
      if (channel == null) {
        channel = "limbo";
      }
    } catch (Exception e) {
    }
    return channel;
  }


  public static void setReportOnlyWifi(Context context, boolean reportOnlyWifi) {
    LogReporter.reportOnlyWifi = reportOnlyWifi;
    notifyConfigChanged(context);
  }


  /**
   * For an unknown target the factory returns null, so the current adapter and its configuration
   * stay unchanged.
   */
  public static void setReportTarget(Context context, int reportTarget) {
    IReportAdapter reportAdapter = ReportAdapterFactory.getReportAdapter(reportTarget);
    if (reportAdapter != null) {
      LogReporter.reportAdapter = reportAdapter;
      reportAdapter.onConfigChanged(context);
    }
  }

  /**
   * Calculates sessions just by invoking onResume/onPause in the lifecycle of Activities.
   *
   * onResume checks the end time of the last pause; if the gap is larger than 15 seconds, the
   * accumulated duration and activities are reported as an application.session event and reset.
   */
  public static void onResume(Context context) {
    long current = System.currentTimeMillis();

    SharedPreferences pref = getSharedPreference(context);
    SharedPreferences.Editor editor = pref.edit();

    long end_time = pref.getLong(SP_KEY_END_TIME, 0);
    // An end time of 0 means no pause has been recorded yet. Example: a pause at 100 000 and a
    // resume at 120 000 leave a 20 000 ms gap, which is over 15 000, so the previous session is
    // reported and its tallies reset; a resume at 110 000 continues the same session.
    if (end_time != 0 && current - end_time > 15000L) {
      long duration = pref.getLong(SP_KEY_DURATION, 0);
      String activites = pref.getString(SP_KEY_ACTIVITIES, "");
      onEvent(context, "application.session", LogUtil.buildSessionInfo(duration, activites));
      editor.putLong(SP_KEY_DURATION, 0);
      editor.putString(SP_KEY_ACTIVITIES, "");
    }
    // The start time is written in both cases, so the next onPause measures only this foreground
    // span.
    editor.putLong(SP_KEY_START_TIME, current);
    editor.commit();
  }

  public static void onPause(Context context) {
    long current = System.currentTimeMillis();

    SharedPreferences pref = getSharedPreference(context);
    SharedPreferences.Editor editor = pref.edit();
    long start_time = pref.getLong(SP_KEY_START_TIME, 0);
    // Skips tallying when no resume was recorded or the clock moved backwards; the end time below
    // is still saved.
    if (start_time != 0 && current >= start_time) {
      long curDuration = current - start_time;
      long duration = pref.getLong(SP_KEY_DURATION, 0);
      String activities = pref.getString(SP_KEY_ACTIVITIES, "");

      if (!TextUtils.isEmpty(activities)) {
        activities = activities + ";";
      }
      // Each visit becomes "[ClassName,ms]" joined by ";". Example: stays of 3 000 ms and then 500
      // ms give "[A,3000];[B,500]" and a duration of 3 500.
      activities =
          activities + "[" + context.getClass().getName() + "," + curDuration + "]";

      duration = duration + curDuration;
      editor.putLong(SP_KEY_DURATION, duration);
      editor.putString(SP_KEY_ACTIVITIES, activities);
    }
    editor.putLong(SP_KEY_END_TIME, current);
    editor.commit();
  }

  private static SharedPreferences getSharedPreference(Context context) {
    return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
  }


  public static void onEvent(Context context, String strEvent) {
    HashMap<String, String> infos = new HashMap<String, String>();
    onEvent(context, strEvent, infos);
  }

  public static void onEvent(Context context, String strEvent, HashMap<String, String> infos) {
    onEvent(context, strEvent, infos, System.currentTimeMillis(), 0, getReportPolicy(),
        isReportOnlyWifi());
  }

  public static void onEventRealTime(Context context, String strEvent) {
    HashMap<String, String> infos = new HashMap<String, String>();
    onEventRealTime(context, strEvent, infos);
  }

  public static void onEventRealTime(Context context, String strEvent,
      HashMap<String, String> infos) {
    // Level 100, policy 1 and no Wi-Fi restriction make the upload start right after the append,
    // provided an adapter is set.
    onEvent(context, strEvent, infos, System.currentTimeMillis(), 100,
        1, false);
  }

  /**
   * Appends an event through the receiver thread with no policy check or upload. The caller blocks
   * until the append finishes or APPEND_WAIT_TIME passes.
   */
  public static void appendEvent(final Context context, final String event, final HashMap<String, String> infos, final long timestamp,
      final int level) {
    ensureLogCache(context);
    ensureThreadExist();
    // A fresh lock per call; the posted task marks it and notifies it once the event is appended.
    final boolean[] lock = new boolean[1];
    receiverThread.post(new Runnable() {
      @Override
      public void run() {
        initCache(context);
        logCache.appendEvent(event, infos, timestamp, level);
        synchronized (lock) {
          lock[0] = true;
          lock.notifyAll();
        }
      }
    });
    // wait until the event is written, at most APPEND_WAIT_TIME milliseconds
    synchronized (lock) {
      try {
        // The flag check covers a task that finished before this wait began; its notifyAll would
        // already be gone, and the caller would block for the full timeout.
        if (!lock[0]) lock.wait(APPEND_WAIT_TIME);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on the receiver thread before each append, so it needs logCache to exist already.
   */
  static void initCache(Context context) {
    // the first time of invoking append will cause the process of merging of logs
    if (!logMerged) {
      logCache.mergeInterruptedCache();
      logCache.appendHeader(LogUtil.buildHeaderLine(context));
      logMerged = true;
    }
    // Whenever isCacheFileExist reports no file, a header is written first, so a fresh cache file
    // begins with the header line.
    if (!logCache.isCacheFileExist()) {
      logCache.appendHeader(LogUtil.buildHeaderLine(context));
    }
  }

  /**
   * Policy and the Wi-Fi flag are captured when the call is made, not when the task runs.
   */
  private static void onEvent(final Context context, final String event,
      final HashMap<String, String> infos, final long timestamp, final int level,
      final int policy, final boolean onlyWifi) {
    ensureLogCache(context);
    ensureThreadExist();
    receiverThread.post(new Runnable() {
      @Override
      public void run() {
        if (context == null) {
          Log.e("onEvent", "context is null");
        }
        initCache(context);
        logCache.appendEvent(event, infos, timestamp, level);

        boolean needUpload = false;

        // With no adapter nothing is uploaded and the event stays cached; an adapter whose
        // supportPolicy returns false uploads after every event.
        if (reportAdapter != null) {
          needUpload = !reportAdapter.supportPolicy() || checkCondition(context, policy, onlyWifi);
        }
        if (!needUpload) {
          return;
        }
        // Both values are set before the upload result is known, so a failed upload still resets
        // the timers for policies 2 and 4 and ends policy 3.
        setLastReportTime(timestamp);
        setFirstLaunch(false);

        // The same timestamp names the renamed file and is later passed to clearUpdateFiles.
        final String tmpCacheFilePath = logCache.renameCacheFile(timestamp);

        senderThread.post(new Runnable() {
          public void run() {
            // A false result from onReportFile puts the file on the retry list and starts a retry
            // pass; success clears the retry list and the files tied to this timestamp.
            boolean needRetry = !reportAdapter.onReportFile(context, tmpCacheFilePath);
            if (needRetry) {
              LogCache.appendRetryCache(tmpCacheFilePath);
              LogCache.retryRetryCache();
            } else {
              LogCache.clearRetryCache();
              // cleanup files
              LogCache.clearUpdateFiles(timestamp);
            }
          }
        });
      }
    });
  }

  /**
   * Policy values are those listed in the class comment; with onlyWifi, nothing passes unless the
   * active network is Wi-Fi. With lastReportTime 0, policies 2 and 4 pass on the first check, because the current time exceeds
   * 86 400 000 ms.
   */
  static boolean checkCondition(Context context, int policy, boolean onlyWifi) {
    if (onlyWifi) {
      NetworkInfo network = ((ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      // No active network counts as not Wi-Fi.
      if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
        return false;
      }
    }
    if (policy == 1) {
      return true;
    }
    if (policy == 3 && isFirstLaunch()) {
      return true;
    }
    // Example: with lastReportTime at 1 000 000, policy 2 waits until 87 400 000 ms and policy 4
    // until 4 600 000 ms.
    if (policy == 2
        && System.currentTimeMillis() >= getLastReportTime() + 24 * 60 * 60 * 1000) {
      return true;
    }
    if (policy == 4
        && System.currentTimeMillis() >= getLastReportTime() + 60 * 60 * 1000) {
      return true;
    }
    // Unknown policy values, and policy 3 after the first upload, fall through to false.
    return false;
  }
}
