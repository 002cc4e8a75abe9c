/*
 * Wraps android.util.Log and prefixes each tag as APS[tag]. With DEBUG_ENABLED false, v, d and log
 * write nothing, while i, w and e always write.
 */
package com.zebra.channelaps.utils;

public class Log {
    private static final boolean DEBUG_ENABLED = false;
    public static final String LOG_TAG = "APS";

    private Log() {
    }

    public static void v(String tag, String msg) {
        if (DEBUG_ENABLED) {
            android.util.Log.v(getTag(tag), msg);
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(getTag(tag), msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG_ENABLED) {
            android.util.Log.d(getTag(tag), msg);
        }
    }

    /**
     * Ignores the APS prefix and logs under the literal tag "TAG"; String.valueOf turns a null
     * message into the text null.
     */
    public static void log(Object message) {
        if (DEBUG_ENABLED) {
            android.util.Log.i("TAG", String.valueOf(message));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(getTag(tag), msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(getTag(tag), msg);
    }

    public static void e(String tag, String msg, Exception e) {
        android.util.Log.e(getTag(tag), msg, e);
    }

    /**
     * For example, the tag Scanner becomes APS[Scanner].
     */
    private static String getTag(String tag) {
        return LOG_TAG + "[" + tag + "]";
    }
}
