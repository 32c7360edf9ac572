/*
 * Stores the QA host list in the private preferences file "m2m_urls" as a single string under
 * "urls", joined with newlines, and splits it again on load.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the QA list of API hosts in the app's private preferences, one host a line.
 */
public class IoUtil {

    private static final String PREFS_NAME = "m2m_urls";

    public static ArrayList<String> loadUrlArray(Context context) {
        String urls = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("urls", "");
        ArrayList<String> list = new ArrayList<>();
        // Splitting an empty string would give a list holding one empty host; this check makes a
        // missing or empty value load as an empty list.
        if (!urls.isEmpty()) {
            list.addAll(Arrays.asList(urls.split("\n")));
        }
        return list;
    }

    /**
     * apply() writes in the background, so a load right after this reads the in-memory
     * preferences.
     */
    public static void saveUrlArray(Context context, ArrayList<String> urls) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("urls", TextUtils.join("\n", urls)).apply();
    }
}
