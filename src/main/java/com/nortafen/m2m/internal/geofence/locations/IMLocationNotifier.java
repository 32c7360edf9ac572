package com.nortafen.m2m.internal.geofence.locations;

import android.content.Context;

import com.nortafen.m2m.internal.State;

/**
 * Takes the fixes LocationFixService receives: each becomes the latest location and asks the API
 * host for the places around it.
 */
public class IMLocationNotifier {

    private final Context context;
    private final LocationFixService service;

    public IMLocationNotifier(Context context, LocationFixService service) {
        this.context = context;
        this.service = service;
    }

    public void onLocationChange(IMLocation location) {
        State.singleton().setLatestLocation(location.toLocation());
        service.initiateLocationsFetch(context, location);
    }
}
