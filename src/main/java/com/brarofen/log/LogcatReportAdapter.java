/*
 * Writes every line of the file, header included, at info level under the LogReporter tag; an
 * unreadable file is refused so it can be retried.
 */
package com.brarofen.log;

import android.content.Context;
import android.util.Log;

/**
 * Prints each cache file to logcat.
 */
public class LogcatReportAdapter extends AbstractReportAdapter {
  private static final String TAG = "LogReporter";

  @Override
  public boolean onReportFile(Context context, String filePath) {
    try {
      for (String line : readLines(filePath)) {
        Log.i(TAG, line);
      }
      return true;
    } catch (Exception e) {
      Log.e(TAG, "read " + filePath, e);
      return false;
    }
  }
}
