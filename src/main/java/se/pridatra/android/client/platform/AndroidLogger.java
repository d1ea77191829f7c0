/*
 * Writes log text to Android's Log under one fixed tag, appending the class name found at frame 3
 * of the current thread's stack; info lines are written only when AppConfig.verbose is set, but
 * errors and warnings are always written.
 */
package se.pridatra.android.client.platform;

import android.util.Log;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.palette.api.Logger;

public final class AndroidLogger implements Logger {
  private static final String LOG_TAG = "AndroidLogger";

  @Override
  public final void log(String info) {
    if (AppConfig.verbose) {
      // Null text is logged as an empty string with no class suffix.
      if (info != null) {
        info += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
      } else {
        info = "";
      }
      Log.i(LOG_TAG, info);
    }
  }

  @Override
  public final void logError(String info, Throwable e) {
    if (info != null) {
      info += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
    } else {
      info = "";
    }
    Log.e(LOG_TAG, info, e);
  }

  @Override
  public final void logWarning(String info) {
    if (info != null) {
      info += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
    } else {
      info = "";
    }
    Log.e(LOG_TAG, info);
  }
}
