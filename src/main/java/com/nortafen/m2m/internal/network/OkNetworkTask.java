/*
 * Sends one JSON POST to the API scheme, the host and the path. The host comes from the "host" key
 * of the default preferences, falling back to the build's API host, and the body gets
 * application_uuid added. On a 2xx answer the JSON is parsed, handleResponse runs, the "actions"
 * array goes to M2MServiceUtil and the success listener fires. Any other outcome goes to the error
 * listener. One OkHttp client serves every task.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;
import android.preference.PreferenceManager;

import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.utils.M2MError;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One POST of JSON to the API host. Run it off the main thread (ExecutorUtil or a worker); the
 * answer's actions run, then the success listener is called, or the error listener with the HTTP
 * code (-1 when no answer could be read).
 */
public class OkNetworkTask implements Runnable {

    private static final String TAG = "inmarket." + OkNetworkTask.class.getSimpleName();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Sharing one OkHttpClient lets all tasks reuse its connection and thread pools.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface SuccessListener {
        void onSuccess();
    }

    public interface ErrorListener {
        void onError(M2MError error);
    }

    private final String path;
    protected final JSONObject request;
    /**
     * Set only when a 2xx body parses as JSON; otherwise it stays null.
     */
    public JSONObject response;
    private SuccessListener successListener;
    private ErrorListener errorListener;

    public OkNetworkTask(String path, JSONObject request) {
        this.path = path;
        this.request = request;
    }

    public void setSuccessListener(SuccessListener successListener) {
        this.successListener = successListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Reads what a subclass needs from the answer.
     */
    protected void handleResponse(JSONObject response) throws JSONException {
    }

    @Override
    public void run() {
        // State's context must be set before run, since the preferences are read from it first.
        Context context = State.singleton().getContext();
        String host = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("host", Constants_BuildGenerated.API_HOST);
        M2MError error;
        try {
            // Changes the caller's JSONObject itself. A null UUID removes the key, so the body
            // then goes without it.
            request.put("application_uuid", M2MSvcConfig.instance(context).getApplicationUuid());
            Request httpRequest = new Request.Builder()
                    .url(Constants_BuildGenerated.API_SCHEME + host + path)
                    .post(RequestBody.create(JSON, request.toString()))
                    .build();
            // try-with-resources closes the response and its body on every path.
            try (Response httpResponse = client.newCall(httpRequest).execute()) {
                if (httpResponse.isSuccessful()) {
                    // A 2xx answer whose body is not JSON throws JSONException and is reported as
                    // error -1.
                    response = new JSONObject(httpResponse.body().string());
                    // handleResponse runs before the actions, so subclass fields are filled before
                    // the listener runs. A JSONException here skips the actions and the success
                    // listener.
                    handleResponse(response);
                    M2MServiceUtil.handleActions(context, response.optJSONArray("actions"));
                    if (successListener != null) {
                        successListener.onSuccess();
                    }
                    // Returning skips the error listener.
                    return;
                }
                // A non-2xx answer such as 404 gives M2MError(404, path plus the HTTP message),
                // and no actions run.
                error = new M2MError(httpResponse.code(), path + ": " + httpResponse.message());
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Request " + path + " failed", e);
            // -1 marks failures with no usable answer: I/O errors or unreadable JSON.
            error = new M2MError(-1, path + ": " + e.getMessage());
        }
        // With no listener set, I/O and JSON failures are only logged, and HTTP status errors are
        // not reported at all.
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }
}
