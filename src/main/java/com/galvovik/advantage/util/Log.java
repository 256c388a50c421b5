/*
 * Writes every message to android.util.Log under one tag, and a static switch turns the l level on
 * or off for the whole process.
 */
package com.galvovik.advantage.util;

/**
 * Logging of the SDK. All messages may be null. {@link #l(String)} writes only while debug
 * logging is enabled; the other levels always write.
 */
public final class Log {
    private static final String TAG = "ADvantage";
    /**
     * false by default, so l writes nothing until setDebugEnable(true) is called.
     */
    private static boolean debugEnabled = false;

    private Log() {
    }

    public static void setDebugEnable(boolean enable) {
        debugEnabled = enable;
    }

    /**
     * Debug log, written only while debug logging is enabled.
     */
    public static void l(String msg) {
        if (debugEnabled) {
            // String.valueOf turns a null message into the text "null", so android.util.Log never
            // receives null.
            android.util.Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
