/* Stand-in for Play services' GeofencingEvent: reads a geofence transition from the fired intent. */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "standin.geofencing.transition";
    static final String EXTRA_GEOFENCES = "standin.geofencing.geofences";
    static final String EXTRA_LOCATION = "standin.geofencing.location";

    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Wraps any intent as it is; unlike Play services' event, this one has no hasError or
     * getErrorCode.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    /** -1 when the intent carries no transition. */
    public int getGeofenceTransition() {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    @SuppressWarnings("unchecked")
    public List<Geofence> getTriggeringGeofences() {
        return (List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES);
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }
}
