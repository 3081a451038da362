/*
 * Maps a report target number to a new adapter instance: 1, 2, 3 and 4 each select a different
 * adapter class, and any other value yields null, which setReportTarget ignores.
 */
package com.brarofen.log;

public class ReportAdapterFactory {

  public static IReportAdapter getReportAdapter(int target) {
    if (target == 2) {
      return new MuceReportAdapter();
    }
    if (target == 1) {
      return new FSReportAdapter();
    }
    if (target == 4) {
      return new LogcatReportAdapter();
    }
    if (target == 3) {
      return new UmengReportAdapter();
    }
    return null;
  }
}
