/*
 * Tests LogReporter against StubServer's log sink and the local cache under files/log_cache.
 * Events pass through the report policy and the Wi-Fi setting into the cache, and from there to
 * the sink, a diagnosis file, logcat or the Umeng client, depending on the target. flush sends a
 * real-time marker and waits until the sink has it, so cached events sent with or before the
 * marker have arrived too. Each received sink line is the event name, two further tab-separated
 * columns and the JSON fields; a "did=" line with the channel comes ahead of the events of an
 * upload.
 */
package com.brarofen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.brarofen.SdkTest;
import com.brarofen.example.ExampleHostActivity;
import com.brarofen.paysdkimpl.LogEvent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The shadow replaces MobclickAgent for every test here, so no call reaches the real Umeng client.
 */
@Config(shadows = LogReporterTest.ShadowMobclickAgent.class)
public class LogReporterTest extends SdkTest {

  /** Records what is handed to the Umeng client. */
  @Implements(MobclickAgent.class)
  public static class ShadowMobclickAgent {
    /**
     * Each entry is the event name followed by the map's toString, for example "to_umeng{k=v}".
     */
    static final List<String> events = new ArrayList<String>();

    @Implementation
    protected static void onEvent(Context context, String event, Map<String, String> infos) {
      events.add(event + infos);
    }
  }

  private static HashMap<String, String> infos(String key, String value) {
    HashMap<String, String> infos = new HashMap<String, String>();
    infos.put(key, value);
    return infos;
  }

  /**
   * Reads files/log_cache/cache as UTF-8, or gives "" when nothing has been cached.
   */
  private static String cache(Context context) throws Exception {
    File cache = new File(context.getFilesDir(), "log_cache/cache");
    return cache.exists() ? new String(java.nio.file.Files.readAllBytes(cache.toPath()), "UTF-8") : "";
  }

  /** Posts a marker event behind the ones before it and waits until the sink has it. */
  private static void flush(Context context, String marker) throws Exception {
    LogReporter.onEventRealTime(context, marker);
    idleUntil(logged(marker, ""));
  }

  @Test
  public void aResumeLongAfterThePauseReportsTheSession() throws Exception {
    // Pause, resume and pause again build up the session; end_time is then moved 16 seconds back,
    // so the last resume counts as coming long after the pause.
    ExampleHostActivity host = startHost();
    Instrumentation lifecycle = new Instrumentation();
    lifecycle.callActivityOnPause(host);
    lifecycle.callActivityOnResume(host);
    lifecycle.callActivityOnPause(host);
    SharedPreferences pref = host.getSharedPreferences("log_module", Context.MODE_PRIVATE);
    pref.edit().putLong("end_time", System.currentTimeMillis() - 16000).commit();
    lifecycle.callActivityOnResume(host);

    // The session lists its activities as bracketed groups; two groups joined by "];[" each start
    // with the host, one per resume.
    idleUntil(logged("application.session", "\"activities\":\"[com.brarofen.example.ExampleHostActivity,"));
    assertEquals(1, events("application.session"));
    assertTrue(events("application.session", "];[com.brarofen.example.ExampleHostActivity,") == 1);
    // After the report the stored duration is back at 0.
    assertEquals(0, pref.getLong("duration", -1));
  }

  @Test
  public void eventsAreCachedOrUploadedByPolicy() throws Exception {
    ExampleHostActivity host = startHost();
    // The marker makes sure events from the host's start have been sent before the policy changes.
    flush(host, "started");
    LogReporter.setReportPolicy(host, 3);
    LogReporter.setFirstLaunch(true);
    // Under policy 3 with first launch set, this event is sent without a flush; the next one,
    // which carries infos, stays in the cache.
    LogReporter.onEvent(host, "first_launch");
    idleUntil(logged("first_launch", ""));
    LogReporter.onEvent(host, "later_launch", infos("level", "2"));
    LogReporter.setReportPolicy(host, 4);
    // Policy 4 keeps this event cached too.
    LogReporter.onEvent(host, "within_the_hour");
    // The cached line keeps the given time and 0 as its two middle columns and the infos as JSON:
    // appended, 1700000000000, 0, {"k":"v"}.
    LogReporter.appendEvent(host, "appended", infos("k", "v"), 1700000000000L, 0);
    String cache = cache(host);
    // The cache file begins with the "did=" line, ahead of the events.
    assertTrue(cache.startsWith("did="));
    assertTrue(cache.contains("later_launch\t"));
    assertTrue(cache.contains("within_the_hour\t"));
    assertTrue(cache.contains("appended\t1700000000000\t0\t{\"k\":\"v\"}"));
    assertEquals(0, events("later_launch"));

    // The real-time marker carries all three cached events to the sink, each exactly once.
    flush(host, "real_time");
    assertEquals(1, events("later_launch", "{\"level\":\"2\"}"));
    assertEquals(1, events("within_the_hour"));
    assertEquals(1, events("appended"));
  }

  @Test
  public void uploadsCarryTheCommonFieldsAndTheChannel() throws Exception {
    // WDJ_CHANNEL is put into the app's manifest metadata before the host starts, so the SDK reads
    // it at init.
    Bundle meta = new Bundle();
    meta.putString("WDJ_CHANNEL", "manifest_channel");
    Context app = org.robolectric.RuntimeEnvironment.getApplication();
    Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = meta;
    final ExampleHostActivity host = startHost();
    long uid = loggedIn(host, "dee@mail.example");
    LogEvent.upload(host, "paysdk.test", infos("oid", "7"));
    idleUntil(logged("paysdk.test", ""));

    boolean manifestChannel = false;
    for (String line : server.logLines) {
      if (line.startsWith("paysdk.test\t")) {
        // Column 3 holds the JSON fields: the caller's oid, with the SDK version, appkey, uid,
        // time and network added by the upload.
        JSONObject fields = new JSONObject(line.split("\t")[3]);
        assertEquals("7", fields.getString("oid"));
        assertEquals("1.5.2", fields.getString("sdk_version"));
        assertEquals(String.valueOf(APPKEY_ID), fields.getString("appkey"));
        assertEquals(String.valueOf(uid), fields.getString("uid"));
        assertTrue(fields.getLong("time") > 1700000000L);
        assertTrue(fields.has("network"));
      }
      // The channel shows up in the sink as the ",ch=" suffix of a "did=" line.
      manifestChannel |= line.startsWith("did=") && line.endsWith(",ch=manifest_channel");
    }
    assertTrue(manifestChannel);
    com.brarofen.log.Config.setChannel("config_channel");
    // setChannel takes effect only later, so the test waits until getChannel reports the new
    // value.
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return com.brarofen.log.Config.getChannel(host).equals("config_channel");
      }
    });
    flush(host, "after_channel_set");
    // The last line is the marker event, and the one before it is the "did=" line of that upload,
    // now carrying the new channel.
    assertTrue(server.logLines.get(server.logLines.size() - 2).endsWith(",ch=config_channel"));
  }

  private static String read(File dir) throws Exception {
    String text = "";
    File[] files = dir.listFiles();
    // listFiles gives null when the directory is missing, so that case reads as empty text.
    for (File file : files == null ? new File[0] : files) {
      text += new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
    return text;
  }

  private static String logcat() {
    String logcat = "";
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogReporter")) {
      logcat += item.msg + "\n";
    }
    return logcat;
  }

  @Test
  public void onlyWifiKeepsEventsCachedOffWifi() throws Exception {
    ExampleHostActivity host = startHost();
    flush(host, "started");
    ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A connected mobile network with only-Wi-Fi on: on_mobile and the appended behind_it stay in
    // the cache.
    Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    LogReporter.setReportOnlyWifi(host, true);
    LogReporter.onEvent(host, "on_mobile");
    LogReporter.appendEvent(host, "behind_it", infos("k", "v"), 1700000000000L, 0);
    assertTrue(cache(host).contains("on_mobile\t"));

    Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // Once on Wi-Fi, this event's upload also sends the on_mobile event waiting in the cache,
    // exactly once.
    LogReporter.onEvent(host, "on_wifi");
    idleUntil(logged("on_wifi", ""));
    assertEquals(1, events("on_mobile"));
  }

  @Test
  public void eachTargetTakesTheReports() throws Exception {
    final ExampleHostActivity host = startHost();
    flush(host, "started");
    // Target 1 writes events to files under files/diagnosis instead of the sink.
    LogReporter.setReportTarget(host, 1);
    LogReporter.onEvent(host, "to_file");
    idleUntil(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return read(new File(host.getFilesDir(), "diagnosis")).contains("to_file\t");
      }
    });
    // Target 4 writes them to logcat under the tag LogReporter.
    LogReporter.setReportTarget(host, 4);
    LogReporter.onEvent(host, "to_logcat");
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return logcat().contains("to_logcat\t");
      }
    });
    LogReporter.setReportTarget(host, 3);
    // After target 3, setting 99 still leaves events going to the Umeng shadow and not to logcat.
    LogReporter.setReportTarget(host, 99);
    LogReporter.onEvent(host, "to_umeng", infos("k", "v"));
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return ShadowMobclickAgent.events.contains("to_umeng{k=v}");
      }
    });
    assertFalse(logcat().contains("to_umeng\t"));
    // None of the three events sent to other targets reaches the sink.
    assertEquals(0, events("to_file") + events("to_logcat") + events("to_umeng"));
  }

  @Test
  public void aFailedUploadIsRetriedWithTheNextOne() throws Exception {
    ExampleHostActivity host = startHost();
    flush(host, "started");
    // With the sink refusing, the failed upload is noted in log_cache/retry.
    server.refuseLogs(true);
    LogReporter.onEventRealTime(host, "refused");
    final File dir = new File(host.getFilesDir(), "log_cache");
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        return new File(dir, "retry").exists();
      }
    });
    server.refuseLogs(false);
    flush(host, "accepted");
    // The refused event arrives exactly once with the next accepted upload, the retry file is gone
    // and no "upload_" file is left behind.
    assertEquals(1, events("refused"));
    assertFalse(new File(dir, "retry").exists());
    for (String name : dir.list()) {
      assertFalse(name, name.startsWith("upload_"));
    }
  }

  private static int sinkPosts() {
    int posts = 0;
    synchronized (server) {
      for (String path : server.requests) {
        // Counts only POSTs to the sink path among every request the server saw.
        posts += path.equals("/muce/data/sink") ? 1 : 0;
      }
    }
    return posts;
  }

  @Test
  public void aCacheLeftByAnInterruptedRunIsSentByTheNext() throws Exception {
    ExampleHostActivity host = startHost();
    flush(host, "started");
    server.refuseLogs(true);
    final int posts = sinkPosts();
    LogReporter.onEventRealTime(host, "interrupted");
    // the upload and its retry are refused
    idleUntil(new Callable<Boolean>() {
      public Boolean call() {
        // Two more posts: the refused upload and its refused retry.
        return sinkPosts() == posts + 2;
      }
    });
    server.refuseLogs(false);
    // as if the run had died before listing its upload file for a retry; the next run starts
    assertTrue(new File(host.getFilesDir(), "log_cache/retry").delete());
    // logCache is reachable here because the test sits in LogReporter's package; logMerged is
    // private, so it is reset by reflection. Together they make LogReporter start over as on a new
    // run.
    LogReporter.logCache = null;
    java.lang.reflect.Field merged = LogReporter.class.getDeclaredField("logMerged");
    merged.setAccessible(true);
    merged.set(null, false);
    flush(host, "next_run");
    // The upload file left in the cache is found and sent once by the next run's upload, with no
    // retry file pointing at it.
    assertEquals(1, events("interrupted"));
  }
}
