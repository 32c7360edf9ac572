package com.nortafen.m2m.internal.log;

/**
 * Logging to android.util.Log. PUB_INFO marks what the publisher should see and GEO the location
 * tracking; calls through them reach the same static methods.
 */
public class Log {

    public static final Log PUB_INFO = new Log();
    public static final Log GEO = new Log();

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
