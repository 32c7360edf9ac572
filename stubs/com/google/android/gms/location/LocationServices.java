/* Stand-in for Play services' LocationServices: the entry points of the location APIs. */
package com.google.android.gms.location;

public class LocationServices {

    /** Passed to GoogleApiClient.Builder.addApi. */
    public static final Object API = "LocationServices.API";
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
