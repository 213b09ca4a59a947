package com.norteto.dask.cloud2ecr;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under one tag, prefixed with the POS id
 * of the transaction being handled. The Object argument is logged with its stack trace when it is
 * a Throwable, else as its text.
 */
public class AppLogger {
    private static final String TAG = "Cloud2Ecr";
    private static int posId;

    public static void setPosId(int value) {
        posId = value;
    }

    public static void debug(String message) {
        Log.d(TAG, prefix(message));
    }

    public static void debug(String message, Object data) {
        log(Log.DEBUG, message, data);
    }

    public static void debug(String context, String message, Object data) {
        log(Log.DEBUG, context + ": " + message, data);
    }

    public static void info(String message) {
        Log.i(TAG, prefix(message));
    }

    public static void info(String message, Object data) {
        log(Log.INFO, message, data);
    }

    public static void error(String message) {
        Log.e(TAG, prefix(message));
    }

    public static void error(String message, Object data) {
        log(Log.ERROR, message, data);
    }

    private static void log(int priority, String message, Object data) {
        String text = prefix(message);
        if (data instanceof Throwable) {
            text += "\n" + Log.getStackTraceString((Throwable) data);
        } else {
            text += " " + data;
        }
        Log.println(priority, TAG, text);
    }

    private static String prefix(String message) {
        return "[POS " + posId + "] " + message;
    }
}
