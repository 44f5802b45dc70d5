/*
 * Static helpers that write debug, error and warning messages to the Android log under the shared
 * Settings.APP_LOG_TAG tag.
 */
package com.intel.common;

public class Logger {

    public static void debug(String msg) {
        android.util.Log.d(Settings.APP_LOG_TAG, msg);
    }

    public static void error(String msg) {
        android.util.Log.e(Settings.APP_LOG_TAG, msg);
    }

    public static void warning(String msg) {
        android.util.Log.w(Settings.APP_LOG_TAG, msg);
    }

}
