package com.nortafen.m2m;

import org.json.JSONObject;

/**
 * Gets the answer of getAvailableOpps() and checkInToOpp(), or their error through onError().
 */
public interface M2MListener extends M2MListenerInterface {

    void onSuccess(JSONObject response);
}
