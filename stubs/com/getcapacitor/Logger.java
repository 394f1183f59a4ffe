// Stand-in for Capacitor's Logger over android.util.Log.
package com.getcapacitor;

import android.util.Log;

public class Logger {

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void error(String tag, String message, Throwable e) {
    Log.e(tag, message, e);
  }
}
