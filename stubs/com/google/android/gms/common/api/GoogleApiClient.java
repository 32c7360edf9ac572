/*
 * Stand-in for Play services' GoogleApiClient, the app's connection to the Play services app.
 * connect() completes asynchronously, as the real one: posted to the main looper, then every
 * registered callback gets onConnected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        /** The stand-in has one API (LocationServices.API), always available. */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.registerConnectionCallbacks(callbacks);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Always succeeds, handing a null hint to every callback; the real client can fail through its
     * connection-failed listener and later call onConnectionSuspended, which this stub never does.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks cb : callbacks) {
                cb.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks cb) {
        return callbacks.contains(cb);
    }

    public void registerConnectionCallbacks(ConnectionCallbacks cb) {
        if (!callbacks.contains(cb)) {
            callbacks.add(cb);
        }
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks cb) {
        callbacks.remove(cb);
    }
}
