/*
 * A holder for one constant, the key string of the log reports.
 */
package com.brarofen.log;

public class LogConstants {
  /**
   * The key the Muce log sink decrypts the reports with.
   */
  public static final String KEY = "brarofen-paysdk!";
}
