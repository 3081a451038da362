/*
 * Each adapter receives whole cache files by path and says whether it took them; LogCache deletes
 * a taken file and keeps a refused one on its retry list.
 */
package com.brarofen.log;

import android.content.Context;

/**
 * A target for the cached log files (see ReportAdapterFactory).
 */
public interface IReportAdapter {

  /**
   * Reports one cache file: a header line, then one line per event. True when it was taken.
   */
  boolean onReportFile(Context context, String filePath);

  /**
   * Whether LogReporter's report policy applies; otherwise every event is reported at once.
   */
  boolean supportPolicy();

  void onConfigChanged(Context context);
}
