/*
 * Bound service that exposes a Messenger backed by MsgRequestHandler, so that MsgSender in another
 * app can send request messages and get replies through msg.replyTo. onCreate creates the handler
 * and messenger once, and every bind returns that same binder.
 */
package com.zenvitec.buzzscreen.bridge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

public class MessengerService extends Service {
    private static final String TAG = MessengerService.class.getSimpleName();
    private MsgRequestHandler requestHandler;
    private Messenger messenger;

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        requestHandler = new MsgRequestHandler();
        messenger = new Messenger(requestHandler);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }
}
