/*
 * Wraps the Android context a handler runs with; handlers reach it through androidContext().
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

/**
 * What an action handler runs with.
 */
public class ActionHandlerContext {

    private final Context context;

    public ActionHandlerContext(Context context) {
        this.context = context;
    }

    public Context androidContext() {
        return context;
    }
}
