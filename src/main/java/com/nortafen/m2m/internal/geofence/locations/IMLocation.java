package com.nortafen.m2m.internal.geofence.locations;

import android.location.Location;

import java.io.Serializable;

/**
 * A device fix, or a place of the stored batch with its serialized CP_Location.
 */
public class IMLocation implements Serializable {

    public final double latitude;
    public final double longitude;
    /** Metres: a fix's accuracy or a place's radius. */
    public final float radius;
    public final byte[] data;
    public long locationId;

    public IMLocation(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getAccuracy(), null);
    }

    public IMLocation(double latitude, double longitude, float radius, byte[] data) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.data = data;
    }

    public Location toLocation() {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(radius);
        return location;
    }

    /**
     * The same place: equal location ids.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof IMLocation && ((IMLocation) o).locationId == locationId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(locationId).hashCode();
    }
}
