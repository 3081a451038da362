/*
 * Upload adapter that sends a cached log file by HTTP POST. The file bytes are gzipped, encrypted
 * with LogConstants.KEY, and posted to the Uri set on LogReporter or, if none is set, to a default
 * URL carrying the app's version code and name. It supports report policies, ignores configuration
 * changes and counts only status 200 as success.
 */
package com.brarofen.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brarofen.commons.utils.CipherUtil;
import com.brarofen.commons.utils.GZipUtil;
import com.brarofen.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

public class MuceReportAdapter extends AbstractReportAdapter{

  @Override
  public boolean onReportFile(Context context, String filePath) {
    return sendLogToServer(context, filePath);
  }

  @Override
  public boolean supportPolicy() {
    return true;
  }

  @Override
  public void onConfigChanged(Context context) {
    
  }
  

  /**
   * When the package lookup fails, vc and vn stay empty in the default URL.
   */
  private  String getReportURL(Context context) {
    if (LogReporter.getReportUri() != null) {
      Uri uri = LogReporter.getReportUri();
      return uri.toString();
    }
    String vc = "";
    String vn = "";
    try {
      PackageInfo pkgInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      vc = String.valueOf(pkgInfo.versionCode);
      vn = String.valueOf(pkgInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return String
        .format("http://logs.example/muce/data/sink?profile=paysdk&vc=%1$s&vn=%2$s&gzip=true&encrypt=true", vc, vn);
  }

  // gzips and encrypts the cached log file, then posts it to the report URL
  private boolean sendLogToServer(Context context, String filePath) {
    BufferedInputStream input = null;
    ByteArrayOutputStream baos = null;
    try {
      input = new BufferedInputStream(new FileInputStream(filePath));
      baos = new ByteArrayOutputStream();
      GZipUtil.zip(input, baos);
      ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
      // The buffer is reused: its gzip bytes have already been copied into bais, so after reset it
      // holds only the encrypted output.
      baos.reset();
      CipherUtil.encrypt(bais, baos, LogConstants.KEY);

      HttpPost post = new HttpPost(getReportURL(context));
      ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
      post.setEntity(entity);
      int statusCode = HttpUtil.sendPost(post);
      // Any other status, or any exception, returns false, which makes LogReporter queue the file
      // for retry.
      if (statusCode == 200) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        input.close();
        baos.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
