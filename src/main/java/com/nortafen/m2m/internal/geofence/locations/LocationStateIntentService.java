/*
 * Handles each triggering geofence of an event in turn. It first updates the entered list shared
 * with LocationFixService; only a change of state is posted, sending location_id and any
 * triggering coordinates through OkNetworkTask. The request runs synchronously on this service's
 * worker thread. The context is put in State beforehand, because OkNetworkTask reads it from
 * there.
 */
package com.nortafen.m2m.internal.geofence.locations;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Target of the geofence PendingIntent: reports an entry (once until the exit) or an exit of a
 * place to the API host, whose answer's actions then run; nothing while the service is stopped.
 */
public class LocationStateIntentService extends IntentService {

    private static final String TAG = "inmarket." + LocationStateIntentService.class.getSimpleName();

    public LocationStateIntentService() {
        super(LocationStateIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        List<Geofence> geofences = event.getTriggeringGeofences();
        // An intent without geofencing data yields no list and is dropped.
        if (geofences == null) {
            Log.GEO.w(TAG, "Not a geofence transition");
            return;
        }
        // The stop flag is read fresh from preferences for each intent.
        if (M2MSvcConfig.instance(this).isStopped()) {
            Log.GEO.d(TAG, "Service stopped: transition not reported");
            return;
        }
        if (State.singleton().getContext() == null) {
            // OkNetworkTask.run reads the context from State, and in a process where nothing has
            // set it yet the requests would have none.
            State.singleton().setContext(this);
        }
        // Any transition other than exit, dwell included, counts as an entry.
        boolean enter = event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_EXIT;
        for (Geofence geofence : geofences) {
            // setEntered returns the previous state, so equality means a repeat. For id 42, a
            // first entry returns false and is reported; a second entry returns true and is
            // skipped; an exit without an entry returns false and is skipped.
            if (setEntered(geofence, enter) == enter) {
                Log.GEO.d(TAG, "Already " + (enter ? "entered " : "left ") + geofence.getRequestId());
                continue;
            }
            try {
                // The request id has to be a decimal location id. Otherwise NumberFormatException
                // is logged, that geofence is skipped and the loop continues with the next.
                JSONObject body = new JSONObject().put("location_id", Long.parseLong(geofence.getRequestId()));
                Location location = event.getTriggeringLocation();
                if (location != null) {
                    body.put("latitude", location.getLatitude()).put("longitude", location.getLongitude());
                }
                // Calling run directly blocks this worker until the request finishes;
                // IntentService handles its intents one at a time.
                new OkNetworkTask(enter ? Constants_BuildGenerated.LOCATION_NOTIFY_PATH
                        : Constants_BuildGenerated.LOCATION_NOTIFYEXIT_PATH, body).run();
            } catch (JSONException | NumberFormatException e) {
                Log.GEO.e(TAG, "Bad geofence " + geofence.getRequestId(), e);
            }
        }
    }

    /**
     * Marks the geofence entered or left in LocationFixService.enteredGeofenceList; gives whether
     * it was entered before.
     */
    private static boolean setEntered(Geofence geofence, boolean enter) {
        List<Geofence> list = LocationFixService.enteredGeofenceList;
        // The lock is the static list itself, which guards it against other code that locks the
        // same list object.
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                // Entries are matched by request id, not by Geofence equality; an exit removes the
                // first match.
                if (list.get(i).getRequestId().equals(geofence.getRequestId())) {
                    if (!enter) {
                        list.remove(i);
                    }
                    return true;
                }
            }
            if (enter) {
                list.add(geofence);
            }
            return false;
        }
    }
}
