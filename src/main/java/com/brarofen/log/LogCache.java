/*
 * Keeps its files in one log_cache folder and moves events through them. appendHeader and
 * appendEvent add to the cache, renameCacheFile folds pending retries and the cache into an upload
 * file for a report, appendRetryCache records a failed report and retryRetryCache later tries it
 * again. mergeInterruptedCache folds the leftovers of an earlier run back into the cache. Every
 * file step locks LogCache.class, so appends never interleave with a move; the static methods use
 * the folder and context the constructor set.
 */
package com.brarofen.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The event cache of LogReporter, in the app's files folder: "cache" collects a header line and
 * one line per event (event, timestamp, level and the infos as JSON, tab-separated) until it is
 * moved to "upload_<timestamp>" for reporting; "retry" lists the upload files whose report
 * failed, which the next upload file takes in.
 */
public class LogCache {
  private static final String TAG = "LogCache";
  private static final String CACHE = "cache";
  private static final String UPLOAD = "upload_";
  private static final String RETRY = "retry";

  /**
   * Static so that the static retry methods, called without an instance, reach the same folder.
   */
  private static Context appContext;
  private static File dir;

  public LogCache(Context context) {
    appContext = context.getApplicationContext();
    dir = new File(appContext.getFilesDir(), "log_cache");
    dir.mkdirs();
  }

  /**
   * The event, timestamp, level and infos of an event line; null for a header line.
   */
  static String[] parseEvent(String line) {
    // The limit of 4 keeps any tab inside the JSON in the last part: pay, 1700, 2 and {...} joined
    // by tabs splits back into those four; a header with fewer tabs gives fewer parts.
    String[] parts = line.split("\t", 4);
    return parts.length == 4 ? parts : null;
  }

  private static synchronized void append(File file, String text) {
    try {
      // Append mode creates the file when missing; a failed write is only logged, so callers
      // cannot tell it happened.
      OutputStream out = new FileOutputStream(file, true);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
    } catch (Exception e) {
      Log.e(TAG, "append " + file, e);
    }
  }

  private static List<String> readRetry() {
    List<String> paths = new ArrayList<String>();
    try {
      File retry = new File(dir, RETRY);
      // A missing or unreadable list gives an empty, modifiable list, which renameCacheFile adds
      // to.
      if (retry.exists()) {
        paths = AbstractReportAdapter.readLines(retry.getPath());
      }
    } catch (Exception e) {
      Log.e(TAG, "read retry", e);
    }
    return paths;
  }

  private static String readAll(File file) throws Exception {
    FileInputStream in = new FileInputStream(file);
    try {
      // Sized by the file's length and read in one piece.
      byte[] data = new byte[(int) file.length()];
      int read = 0;
      while (read < data.length) {
        read += in.read(data, read, data.length - read);
      }
      return new String(data, "UTF-8");
    } finally {
      in.close();
    }
  }

  private static File cacheFile() {
    return new File(dir, CACHE);
  }

  public boolean isCacheFileExist() {
    return cacheFile().exists();
  }

  public void appendHeader(String header) {
    append(cacheFile(), header + "\n");
  }

  public void appendEvent(String event, HashMap<String, String> infos, long timestamp, int level) {
    append(cacheFile(), event + "\t" + timestamp + "\t" + level + "\t" + LogUtil.buildJson(infos) + "\n");
  }

  /**
   * Upload files left by an earlier run, sent or not, are added to the cache and dropped, with
   * the retry list.
   */
  public void mergeInterruptedCache() {
    // Same monitor as the static synchronized methods, so no append or retry runs during the
    // merge.
    synchronized (LogCache.class) {
      File[] files = dir.listFiles();
      for (File file : files == null ? new File[0] : files) {
        if (file.getName().startsWith(UPLOAD)) {
          try {
            append(cacheFile(), readAll(file));
          } catch (Exception e) {
            Log.e(TAG, "merge " + file, e);
          }
          // Deleted even when its read failed.
          file.delete();
        }
      }
      // Dropped with the upload files, so retryRetryCache finds no entries left from the earlier
      // run.
      new File(dir, RETRY).delete();
    }
  }

  /**
   * Moves the files waiting for a retry and then the cache into a new upload file, so later
   * events start a new cache; returns its path.
   */
  public String renameCacheFile(long timestamp) {
    synchronized (LogCache.class) {
      File upload = new File(dir, UPLOAD + timestamp);
      // Retry files come first and the cache last, so older events precede newer ones in the
      // upload file.
      List<String> retry = readRetry();
      retry.add(cacheFile().getPath());
      for (String path : retry) {
        File file = new File(path);
        // Paths whose files are gone are skipped; if none exist, the returned path names a file
        // that was never created.
        if (file.exists()) {
          try {
            append(upload, readAll(file));
          } catch (Exception e) {
            Log.e(TAG, "move " + file, e);
          }
          file.delete();
        }
      }
      // Every listed file now lives in the upload file, so the list is emptied.
      new File(dir, RETRY).delete();
      return upload.getPath();
    }
  }

  public static synchronized void appendRetryCache(String filePath) {
    append(new File(dir, RETRY), filePath + "\n");
  }

  /**
   * Reports each listed file again; the ones taken are deleted and leave the list.
   */
  public static synchronized void retryRetryCache() {
    // Collects the paths still refused, to rewrite the list after the loop.
    StringBuilder left = new StringBuilder();
    for (String path : readRetry()) {
      // Paths whose file is gone leave the list without a report.
      if (new File(path).exists()) {
        // The adapter runs while the class lock is held, so appends wait for the whole retry.
        if (LogReporter.reportAdapter.onReportFile(appContext, path)) {
          new File(path).delete();
        } else {
          left.append(path).append("\n");
        }
      }
    }
    // Deleted and rebuilt rather than edited, so only refused paths survive, one per line.
    new File(dir, RETRY).delete();
    if (left.length() > 0) {
      append(new File(dir, RETRY), left.toString());
    }
  }

  public static synchronized void clearRetryCache() {
    new File(dir, RETRY).delete();
  }

  public static synchronized void clearUpdateFiles(long timestamp) {
    // Removes the upload file that renameCacheFile made for the same timestamp.
    new File(dir, UPLOAD + timestamp).delete();
  }
}
