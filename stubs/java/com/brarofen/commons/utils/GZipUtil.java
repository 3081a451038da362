/*
 * Stand-in for GZipUtil of the maker's commons library, which cannot be had here: plain gzip.
 */
package com.brarofen.commons.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipUtil {

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
  }

  public static void zip(InputStream in, OutputStream out) throws IOException {
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    copy(in, gzip);
    gzip.finish();
  }

  public static void unzip(InputStream in, OutputStream out) throws IOException {
    copy(new GZIPInputStream(in), out);
  }
}
