/*
 * Helpers for the log module: converting between string maps and JSON, building session event
 * data, and composing the cache header line from identifiers, network type, app version and
 * channel. The channel comes from Config when set, otherwise from manifest meta-data, which is
 * then stored in Config.
 */
package com.brarofen.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {

  /**
   * Entries whose key or value is null or empty are dropped; null input, or input where every
   * entry is dropped, yields "{}".
   */
  public static String buildJson(HashMap<String, String> infos) {
    JSONObject jsObj = new JSONObject();
    if (infos != null) {
      Iterator<Map.Entry<String, String>> iter = infos.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
          try {
            jsObj.put(entry.getKey(), entry.getValue());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
    String result = jsObj.toString();
    return result;
  }


  /**
   * Null input gives an empty map. A parse error keeps only the entries read before it, which
   * means an empty map when the text itself is invalid.
   */
  public static HashMap<String, String> parseJson(String json) {
    HashMap<String, String> infos = new HashMap<String, String>();
    if (json != null) {
      try {
        JSONObject jsObj = new JSONObject(json);
        Iterator iter = jsObj.keys();
        while (iter.hasNext()) {
          String key = (String) iter.next();
          String value = jsObj.getString(key);
          if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            infos.put(key, value);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
    return infos;
  }

  /**
   * Duration is always present as decimal text; "activities" is added only when non-empty.
   */
  public static HashMap<String, String> buildSessionInfo(long duration, String activites) {
    HashMap<String, String> infos = new HashMap<String, String>();
    infos.put("duration", String.valueOf(duration));
    if (!TextUtils.isEmpty(activites)) {
      infos.put("activities", activites);
    }
    return infos;
  }


  /**
   * Yields comma-separated pairs such as "did=X,nt=1,vc=12,vn=1.2,ch=Z". udid is added only when
   * longer than one character, nt only when a network is active, and vc and vn only when the
   * package lookup succeeds; ch is always last, with no trailing comma.
   */
  public static String buildHeaderLine(Context context) {
    ConnectivityManager connManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();

    StringBuilder header = new StringBuilder();
    header.append("did" + "=" + LogReporter.getDID() + ",");

    if(LogReporter.getUDID() != null && LogReporter.getUDID().length() > 1) {
      header.append("udid" + "=" + LogReporter.getUDID() + ",");
    }
    
    if (activeNetworkInfo != null) {
      header.append("nt" + "=" + activeNetworkInfo.getType() + ",");
    }

    try {
      PackageInfo pkgInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      header.append("vc" + "=" + pkgInfo.versionCode + ",");
      header.append("vn" + "=" + pkgInfo.versionName + ",");
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    header.append("ch" + "=" + getChannel(context));
    return header.toString();
  }

  /**
   * Returns an empty string when the key or the meta-data bundle is missing or the lookup throws.
   */
  private static String loadChannelFromManifest(Context context) {
    String channel = "";
    try {
      ApplicationInfo appInfo =
          context.getPackageManager().getApplicationInfo(context.getPackageName(),
              PackageManager.GET_META_DATA);
      Bundle bundle = appInfo.metaData;
      channel = bundle.getString("WDJ_CHANNEL");
      if (channel == null) {
        channel = "";
      }
    } catch (Exception e) {
    }
    return channel;
  }

  /**
   * Only an empty Config value triggers the manifest read, and that result is written back to
   * Config.
   */
  public static String getChannel(Context context) {
    String channel = Config.getChannel(context);
    if (TextUtils.isEmpty(channel)) {
      channel = loadChannelFromManifest(context);
      Config.setChannel(channel);
    }
    return channel;
  }

  public static void w(String TAG, String string) {
    Log.w(TAG, string);
  }


  public static void d(String TAG, String string) {
    Log.d(TAG, string);
  }

}
