/*
 * Answers request messages by looking up the Responder registered for the message's what code. It
 * replies to msg.replyTo with the same code and the responder's Bundle. Responders live in a
 * static map shared by all instances, with one responder per code.
 */
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class MsgRequestHandler extends Handler {
    private static final String TAG = MsgRequestHandler.class.getSimpleName();

    public interface Responder {
        Bundle respond(Bundle request);
    }

    private static final Map<Integer, Responder> responders = new HashMap<Integer, Responder>();

    public MsgRequestHandler() {
    }

    public static void addResponder(int requestCode, Responder listener) {
        responders.put(requestCode, listener);
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.d(TAG, "handleMessage");
        int requestCode = msg.what;
        boolean unknownRequest = false;

        // respond with message
        Message reply = Message.obtain(null, requestCode);
        // The reply keeps the request code as what, so MsgSender can match it to its pending
        // request.
        Responder responder = responders.get(requestCode);
        if (responder != null) {
            Bundle data = responder.respond(msg.getData());
            reply.setData(data);
        }
        else {
            unknownRequest = true;
        }

        // Bit 0 of arg1 marks a code with no responder, and MsgSender's ReplyHandler reports that
        // as UNKNOWN_REQUEST.
        if (unknownRequest) {
            reply.arg1 |= 1;
        }

        try {
            // The sender must set replyTo, and MsgSender sets it to its own reply messenger.
            msg.replyTo.send(reply);
        }
        catch (RemoteException e) {
            Logger.e(TAG, "RemoteException");
            e.printStackTrace();
        }
    }
}
