/*
 * Holds one process-wide SharedPreferences opened in private mode by init, and reads and writes
 * strings through it. Only the first init takes effect, so a later call with another name is
 * ignored. getPrefs throws until init has run, which is why DataProvider calls init in onCreate.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class Prefs {
    private static SharedPreferences prefs;

    public static void init(Context context, String name) {
        if (prefs == null) {
            if (name == null) {
                throw new NullPointerException("Prefs name may not be null");
            }
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            throw new RuntimeException("Prefs class not correctly instantiated " +
                    "please call Prefs.init(context, name) first");
        }
        return prefs;
    }

    public static String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        // commit writes synchronously, while apply, available from Gingerbread on, writes to disk
        // in the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            editor.commit();
        }
        else {
            editor.apply();
        }
    }
}
