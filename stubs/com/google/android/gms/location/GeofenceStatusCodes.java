/* Stand-in for Play services' GeofenceStatusCodes: the geofencing API's error codes. */
package com.google.android.gms.location;

public class GeofenceStatusCodes {
    public static final int GEOFENCE_NOT_AVAILABLE = 1;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 2;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 3;
}
