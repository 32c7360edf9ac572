/*
 * Stand-in for Play services' fused location provider (LocationServices.FusedLocationApi), playing
 * the device's location. A run moves the device with setMockLocation: the fix reaches every request
 * registered on the client (a LocationListener on the main looper; a PendingIntent sent with a
 * LocationResult filled in, as the Play services app does), each request ending after its
 * setNumUpdates count, and then crosses the geofences added through GeofencingApi.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderApi {

    private static class Registration {
        final LocationRequest request;
        int delivered;

        Registration(LocationRequest request) {
            this.request = request;
        }
    }

    private final Map<GoogleApiClient, Map<Object, Registration>> requests = new WeakHashMap<>();
    private final Map<GoogleApiClient, Location> lastLocations = new WeakHashMap<>();

    static void check(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission");
        }
    }

    /** Sends the PendingIntent as the Play services app does; drop runs when it was cancelled. */
    static void send(GoogleApiClient client, PendingIntent intent, Intent fillIn, Runnable drop) {
        try {
            intent.send(client.getContext(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            drop.run();
        }
    }

    /** A request on the same PendingIntent replaces the earlier one. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        add(client, intent, request);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        add(client, listener, request);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        remove(client, intent);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(client, listener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        check(client);
        synchronized (this) {
            return lastLocations.get(client);
        }
    }

    /** For a run: the requests now registered on the client, by PendingIntent or listener. */
    public synchronized Map<Object, LocationRequest> getRequests(GoogleApiClient client) {
        Map<Object, LocationRequest> copy = new HashMap<>();
        for (Map.Entry<Object, Registration> e : registrations(client).entrySet()) {
            copy.put(e.getKey(), e.getValue().request);
        }
        return copy;
    }

    /** The device's input: it is now at location. */
    public void setMockLocation(GoogleApiClient client, Location location) {
        ArrayList<Object> targets;
        synchronized (this) {
            lastLocations.put(client, location);
            targets = new ArrayList<>(registrations(client).keySet());
        }
        for (Object target : targets) {
            if (target instanceof LocationListener) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (count(client, target)) {
                        ((LocationListener) target).onLocationChanged(location);
                    }
                });
            } else if (count(client, target)) {
                Intent fillIn = new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS,
                        new ArrayList<>(Collections.singletonList(location)));
                send(client, (PendingIntent) target, fillIn, () -> remove(client, target));
            }
        }
        LocationServices.GeofencingApi.cross(client, location);
    }

    /** Counts a delivery to a still registered target; false when it is no longer registered. */
    private synchronized boolean count(GoogleApiClient client, Object target) {
        Registration r = registrations(client).get(target);
        if (r == null) {
            return false;
        }
        if (++r.delivered >= r.request.getNumUpdates()) {
            registrations(client).remove(target);
        }
        return true;
    }

    private synchronized void add(GoogleApiClient client, Object target, LocationRequest request) {
        check(client);
        registrations(client).remove(target);
        registrations(client).put(target, new Registration(request));
    }

    private synchronized void remove(GoogleApiClient client, Object target) {
        registrations(client).remove(target);
    }

    private Map<Object, Registration> registrations(GoogleApiClient client) {
        return requests.computeIfAbsent(client, c -> new LinkedHashMap<>());
    }
}
