/*
 * Sends and receives simple broadcast events between this app and a partner package. post
 * addresses the partner's EventReceiver by explicit component name. Incoming broadcasts reach
 * dispatchEvent, which looks up a listener by action in a process-wide static map. Only one
 * listener is kept per action, and adding another replaces it.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class EventHandler {
    /**
     * This map is static so that EventReceiver, which holds no EventHandler instance, can reach
     * registrations made through any instance.
     */
    private static final Map<String, OnEventListener> listeners = new HashMap<String, OnEventListener>();

    public interface OnEventListener {
        void onEvent(Bundle data);
    }

    private static final String TAG = EventHandler.class.getSimpleName();

    private Context context;
    private String partnerPackage;

    public EventHandler(Context context, String partnerPackage) {
        this.context = context;
        this.partnerPackage = partnerPackage;
        Logger.d(TAG, "event handler to package: " + partnerPackage);
    }

    public void post(String action) {
        post(action, null);
    }

    public void post(String action, Bundle extra) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(partnerPackage, EventReceiver.class.getName()));
        if (extra != null) {
            intent.putExtras(extra);
        }
        context.sendBroadcast(intent);
        Logger.d(TAG, "post " + action);
    }

    public static void addOnEventListener(String action, OnEventListener listener) {
        listeners.put(action, listener);
    }

    public static void removeOnEventListener(String action) {
        listeners.remove(action);
    }

    static void dispatchEvent(Intent intent) {
        OnEventListener listener = listeners.get(intent.getAction());
        if (listener != null) {
            Bundle extras = intent.getExtras();
            // Listeners always receive a non-null Bundle, which is empty when the intent carried
            // no extras.
            if (extras == null) {
                extras = new Bundle();
            }
            listener.onEvent(extras);
        }
    }
}
