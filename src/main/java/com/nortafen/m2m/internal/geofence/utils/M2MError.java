package com.nortafen.m2m.internal.geofence.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of a request or of the interstitial, handed to the app listener as JSON.
 */
public class M2MError {

    private final int code;
    private final String message;

    public M2MError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            // put only fails for non-finite numbers
        }
        return json;
    }
}
