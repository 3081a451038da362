/*
 * Copies the given file byte for byte into the diagnosis folder under its own name, overwriting a
 * file of that name. The source stays in place for the caller to delete.
 */
package com.brarofen.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps each cache file in the diagnosis folder that log.Config gives.
 */
public class FSReportAdapter extends AbstractReportAdapter {

  @Override
  public boolean onReportFile(Context context, String filePath) {
    // With no folder the file is reported as not taken, so LogCache keeps it for a retry.
    String dir = Config.getInternalContentDirectory(context, Config.ContentDir.DIAGNOSIS);
    if (dir == null) {
      return false;
    }
    File source = new File(filePath);
    try {
      InputStream in = new FileInputStream(source);
      // The folder string is joined to the name with no separator added, so it must already end in
      // one.
      OutputStream out = new FileOutputStream(dir + source.getName());
      try {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
        }
      } finally {
        in.close();
        out.close();
      }
      return true;
    } catch (Exception e) {
      Log.e("FSReportAdapter", "copy " + filePath, e);
      return false;
    }
  }
}
