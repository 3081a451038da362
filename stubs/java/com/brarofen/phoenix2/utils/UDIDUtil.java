/*
 * Stand-in for the native UDID library (libudid.so and its Java side), which cannot be had here:
 * the UDID is the SHA-1 of the device id, in lower-case hex.
 */
package com.brarofen.phoenix2.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;

public class UDIDUtil {

  public static String getUDID(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (id == null) {
      id = Build.SERIAL;
    }
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"))) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static boolean isUDIDValid(String udid) {
    return udid != null && udid.matches("[0-9a-f]{40}");
  }
}
