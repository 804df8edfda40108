/*
 * Builds a timestamp of the current local time.
 */
package com.milavia.crash;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
  /**
   * 当前时间，可用于文件名
   */
  public static String currentTime() {
    // The result has fourteen digits, for example 20261201120000, and Locale.US keeps them ASCII.
    return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
  }
}
