package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * Callbacks from the library to the host app about engagements.
 */
public interface M2MListenerInterface {

    /** The interstitial shown to the user was closed. */
    void engagementDismissed();

    /** An engagement or a request failed; the error as M2MError.toJson(). */
    void onError(JSONObject error);
}
