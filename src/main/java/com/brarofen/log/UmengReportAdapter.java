/*
 * Replays each event line of a cache file as a MobclickAgent event named by its first field, with
 * its JSON infos turned back into a map; the timestamp and level fields are not passed on.
 */
package com.brarofen.log;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

/**
 * Hands each cached event to the Umeng analytics client, which keeps its own report policy.
 */
public class UmengReportAdapter extends AbstractReportAdapter {

  @Override
  public boolean onReportFile(Context context, String filePath) {
    try {
      for (String line : readLines(filePath)) {
        String[] event = LogCache.parseEvent(line);
        // Header lines parse to null and are skipped. A failure midway refuses the file, and
        // events already handed over are handed over again if it is retried.
        if (event != null) {
          MobclickAgent.onEvent(context, event[0], LogUtil.parseJson(event[3]));
        }
      }
      return true;
    } catch (Exception e) {
      Log.e("UmengReportAdapter", "read " + filePath, e);
      return false;
    }
  }
}
