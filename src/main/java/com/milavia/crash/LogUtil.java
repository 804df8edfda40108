/*
 * Static wrappers that pass the tag, the message and an optional throwable straight to Android's
 * Log, at error or info level.
 */
package com.milavia.crash;

import android.util.Log;

public class LogUtil {
  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }

  public static void i(String tag, String msg) {
    Log.i(tag, msg);
  }
}
