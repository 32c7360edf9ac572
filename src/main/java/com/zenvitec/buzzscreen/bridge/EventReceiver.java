/*
 * Receives broadcasts sent by a partner's EventHandler.post and forwards each intent to the
 * listener registered for its action.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver {
    public EventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("EventReceiver", "onReceive - " + intent.getAction());
        EventHandler.dispatchEvent(intent);
    }
}
