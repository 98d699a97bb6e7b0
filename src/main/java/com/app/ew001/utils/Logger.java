/*
 * Forwards messages to android.util.Log: the forms without a tag use the fixed tag "ew001", the
 * others the caller's; log goes out at info level, debug and d at debug, w at warning.
 */
package com.app.ew001.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log with the app's default tag.
 */
public class Logger {
    private static final String TAG = "ew001";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
