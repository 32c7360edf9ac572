/*
 * Passes each tag and message unchanged to android.util.Log, at debug, warning or error level.
 */
package com.zenvitec.buzzscreen.bridge;

import android.util.Log;

class Logger {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
