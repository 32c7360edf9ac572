/* Stand-in for Play services' Geofence: a circular region and the transitions it reports. */
package com.google.android.gms.location;

import android.location.Location;

import java.io.Serializable;

/**
 * A concrete Serializable class here, whereas Play services' Geofence is an interface.
 */
public class Geofence implements Serializable {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        transitionTypes = b.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    boolean asksFor(int transition) {
        return (transitionTypes & transition) != 0;
    }

    boolean contains(Location location) {
        float[] metres = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), metres);
        return metres[0] <= radius;
    }

    public static class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Expiry is not played by the stand-in. */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Dwell is not played by the stand-in. */
        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        /**
         * Builds from whatever was set, while Play services' build throws IllegalArgumentException
         * if the request id, region, transition types or expiration duration is unset.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
