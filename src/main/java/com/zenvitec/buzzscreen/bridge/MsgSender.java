/*
 * Sends request messages to a partner's MessengerService and gives each request's listener either
 * the reply Bundle or a failure reason. send stores the request in pendingRequests by its code and
 * binds on first use, and the connection callback then sends every pending request. ReplyHandler
 * matches replies by code, and once the map is empty the service is unbound. Each send restarts a
 * five-second timer that unbinds and fails anything still pending with REQUEST_TIMEOUT. send, the
 * connection callbacks and both handlers share this state without locks.
 */
package com.zenvitec.buzzscreen.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MsgSender {
    private static final String TAG = MsgSender.class.getSimpleName();

    private interface Callback {
        void onConnected();
        void onFailed(Request.FailReason failReason);
    }

    /**
     * Runs on the thread that constructed MsgSender, because its Handler is created there with
     * that thread's looper.
     */
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "handleMessage");
            int requestCode = msg.what;

            // A reply whose code is no longer pending, for example after a timeout, is dropped,
            // but the unbind check below still runs.
            Request request = pendingRequests.get(requestCode);
            if (request != null) {
                boolean unknownRequest = false;
                if ((msg.arg1 & 1) != 0) {
                    unknownRequest = true;
                }

                if (unknownRequest) {
                    notifyFailure(request, Request.FailReason.UNKNOWN_REQUEST);
                }
                else {
                    notifyResponse(request, msg.getData());
                }
            }

            if (pendingRequests.isEmpty()) {
                unbindService();
            }
        }
    }

    private ServiceConnection connection;
    /**
     * Keyed by request code, so a second outstanding request with the same code replaces the
     * first, and only the later one gets notified.
     */
    private Map<Integer, Request> pendingRequests = new HashMap<Integer, Request>();
    private Messenger replyMessenger = new Messenger(new ReplyHandler());
    private Messenger remote;
    /**
     * bound means bindService returned true, and connected means onServiceConnected has run.
     * remote is null before connection and after a disconnect.
     */
    private boolean bound;
    private boolean connected;
    private Context context;
    private String packageName;
    private Handler timeoutHandler;

    public MsgSender(Context context, String packageName) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
    }

    /**
     * Resets all connection state and cancels any pending timeout. An IllegalArgumentException
     * from unbinding a connection that is not registered is printed and ignored.
     */
    private void unbindService() {
        Logger.d(TAG, "unBindService");
        if (connection != null) {
            try {
                context.unbindService(connection);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            connection = null;
        }
        bound = false;
        connected = false;
        remote = null;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * Creates a new ServiceConnection for each bind. If binding is refused or throws
     * SecurityException, the callback gets SERVICE_NOT_CONNECTED and the state is reset.
     */
    private void bindService(final Callback callback) {
        Logger.d(TAG, "bindService");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.d(TAG, "onServiceConnected");
                remote = new Messenger(service);
                connected = true;
                if (callback != null) {
                    callback.onConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.d(TAG, "onServiceDisconnected");
                remote = null;
            }
        };

        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, MessengerService.class.getName()));

        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                if (callback != null) {
                    callback.onFailed(Request.FailReason.SERVICE_NOT_CONNECTED);
                }
                unbindService();
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(Request.FailReason.SERVICE_NOT_CONNECTED);
            }
            unbindService();
        }
    }

    /**
     * When bound, a live remote means the message is sent now, connected but remote lost means it
     * fails at once with TEMPORARILY_DISCONNECTED, and not yet connected means it stays queued.
     * When not bound, binding starts, and a bind failure fails this request.
     */
    public void send(final Request request) {
        Logger.d(TAG, "send");
        pendingRequests.put(request.getCode(), request);

        if (bound) {
            if (remote != null) {
                try {
                    sendMessage(request);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    notifyFailure(request, Request.FailReason.SERVICE_NOT_CONNECTED);
                }
            }
            else if (connected) {
                notifyFailure(request, Request.FailReason.TEMPORARILY_DISCONNECTED);
            }
            // Not connected yet: the request waits in pendingRequests, which sendPending sends.
        }
        else {
            bindService(new Callback() {
                @Override
                public void onConnected() {
                    sendPending();
                }

                @Override
                public void onFailed(Request.FailReason failReason) {
                    notifyFailure(request, failReason);
                }
            });
        }
        // Each send restarts the timer, so the deadline counts from the latest send. Requests sent
        // at 0 s and 4 s both fail at 9 s if no reply has come.
        startTimeout(5000);
    }

    private void sendPending() {
        // iterate over a copy, since failures remove entries from the map
        Iterator<Map.Entry<Integer, Request>> it = new HashMap<Integer, Request>(pendingRequests).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Request> pair = it.next();
            Request request = pair.getValue();
            try {
                sendMessage(request);
            }
            catch (RemoteException e) {
                e.printStackTrace();
                notifyFailure(request, Request.FailReason.SERVICE_NOT_CONNECTED);
            }
        }
        if (pendingRequests.isEmpty()) {
            unbindService();
        }
    }

    /**
     * remote must be non-null here. replyTo lets MsgRequestHandler answer back to ReplyHandler.
     */
    private void sendMessage(Request request) throws RemoteException {
        Message msg = Message.obtain(null, request.getCode());
        if (request.getData() != null) {
            msg.setData(request.getData());
        }
        msg.replyTo = replyMessenger;
        remote.send(msg);
    }

    /**
     * new Handler() uses the calling thread's looper, so the timeout runs on the thread that
     * called send.
     */
    private void startTimeout(int timeout) {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        else {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unbinds first, so listeners get REQUEST_TIMEOUT after the connection has already
                // been released.
                if (bound) {
                    unbindService();
                }

                // iterate over a copy, since notifyFailure removes entries from the map
                Iterator<Map.Entry<Integer, Request>> it = new HashMap<Integer, Request>(pendingRequests).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Request> pair = it.next();
                    Request request = pair.getValue();
                    notifyFailure(request, Request.FailReason.REQUEST_TIMEOUT);
                }

            }
        }, timeout);
    }

    /**
     * Removes the request after its listener runs, and callers then check pendingRequests.isEmpty
     * to decide whether to unbind.
     */
    private void notifyFailure(Request request, Request.FailReason failReason) {
        if (request.getListener() != null) {
            request.getListener().onFail(failReason);
        }
        pendingRequests.remove(request.getCode());
    }

    private void notifyResponse(Request request, Bundle data) {
        if (request.getListener() != null) {
            request.getListener().onResponse(data);
        }
        pendingRequests.remove(request.getCode());
    }
}
