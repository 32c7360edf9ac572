/*
 * Stand-in for Play services' GeofencingApi (LocationServices.GeofencingApi), playing the device's
 * geofence monitoring. Geofences are kept per client with their PendingIntent; when the device
 * (FusedLocationApi.setMockLocation) enters or leaves one that asks for that transition, the
 * PendingIntent is sent with the transition, the geofence and the location, read back by
 * GeofencingEvent.fromIntent. INITIAL_TRIGGER_ENTER fires at add time for the geofences the device
 * is already in. Dwell and expiry are not played.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingApi {

    private static class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Fence(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    private final Map<GoogleApiClient, List<Fence>> fences = new WeakHashMap<>();

    /** A geofence with the request id of an added one replaces it. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        FusedLocationProviderApi.check(client);
        Location here = LocationServices.FusedLocationApi.getLastLocation(client);
        List<Fence> added = new ArrayList<>();
        synchronized (this) {
            List<Fence> list = fences(client);
            for (Geofence g : request.getGeofences()) {
                list.removeIf(f -> f.geofence.getRequestId().equals(g.getRequestId()));
                Fence fence = new Fence(g, intent);
                fence.inside = here != null && g.contains(here);
                added.add(fence);
            }
            list.addAll(added);
        }
        if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
            for (Fence fence : added) {
                if (fence.inside) {
                    fire(client, fence, Geofence.GEOFENCE_TRANSITION_ENTER, here);
                }
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        FusedLocationProviderApi.check(client);
        synchronized (this) {
            fences(client).removeIf(f -> f.intent.equals(intent));
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    void cross(GoogleApiClient client, Location location) {
        List<Fence> crossed = new ArrayList<>();
        synchronized (this) {
            for (Fence fence : fences(client)) {
                if (fence.geofence.contains(location) != fence.inside) {
                    fence.inside = !fence.inside;
                    crossed.add(fence);
                }
            }
        }
        for (Fence fence : crossed) {
            fire(client, fence, fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location);
        }
    }

    private void fire(GoogleApiClient client, Fence fence, int transition, Location location) {
        if (!fence.geofence.asksFor(transition)) {
            return;
        }
        Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCES, new ArrayList<>(Collections.singletonList(fence.geofence)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        FusedLocationProviderApi.send(client, fence.intent, fillIn, () -> {
            synchronized (this) {
                fences(client).remove(fence);
            }
        });
    }

    private List<Fence> fences(GoogleApiClient client) {
        return fences.computeIfAbsent(client, c -> new ArrayList<>());
    }
}
