/*
 * Default base for the report adapters: no report policy, nothing done on a config change, and a
 * UTF-8 line reader the subclasses use to walk a cache file.
 */
package com.brarofen.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractReportAdapter implements IReportAdapter {

  @Override
  public boolean supportPolicy() {
    return false;
  }

  @Override
  public void onConfigChanged(Context context) {
  }

  /**
   * The lines of a cache file.
   */
  protected static List<String> readLines(String filePath) throws Exception {
    // Line terminators are dropped; an empty file gives an empty list and a missing one throws.
    List<String> lines = new ArrayList<String>();
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } finally {
      reader.close();
    }
    return lines;
  }
}
