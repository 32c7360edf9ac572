/*
 * Holds one bridge request: an integer code, a Bundle payload and a listener. The request is
 * answered with either a response Bundle through onResponse or a FailReason through onFail. The
 * fields are set only in the constructor and have no setters.
 */
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;

public class Request {
    public enum FailReason {
        UNKNOWN_REQUEST,
        SERVICE_NOT_CONNECTED,
        TEMPORARILY_DISCONNECTED,
        REQUEST_TIMEOUT
    }

    public interface Listener {
        void onResponse(Bundle data);
        void onFail(FailReason failReason);
    }

    private int code;
    private Bundle data;
    private Listener listener;

    public Request(int code, Bundle data, Listener listener) {
        this.code = code;
        this.data = data;
        this.listener = listener;
    }

    public int getCode() {
        return code;
    }

    public Bundle getData() {
        return data;
    }

    public Listener getListener() {
        return listener;
    }
}
