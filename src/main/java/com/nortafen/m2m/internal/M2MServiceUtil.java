/*
 * Connects the public calls to the single background executor. The init methods and the two place
 * requests build JSON bodies and queue network tasks. With reinit, device init chains publisher
 * init on success, and doInit stops instead of sending once the config is stopped. Push payloads
 * and server actions become action handlers that are queued one at a time, so they run in array
 * order. The ad status listener is kept only as a weak reference. An interstitial parked in State
 * is run when the app comes to the foreground.
 */
package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListener;
import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The work behind M2MBeaconMonitor: the requests to the API host, starting what the settings ask
 * for, and running the actions that the API host or a push sends.
 */
public class M2MServiceUtil {

    private static final String TAG = "inmarket." + M2MServiceUtil.class.getSimpleName();
    /**
     * Weak, so the listener can be collected if the app keeps no reference to it. Null until a
     * listener is set; after collection, get() returns null.
     */
    private static WeakReference<M2MListenerInterface> adStatusListener = null;

    public static void setAdStatusListener(WeakReference<M2MListenerInterface> listener) {
        adStatusListener = listener;
    }

    public static WeakReference<M2MListenerInterface> getAdStatusListener() {
        return adStatusListener;
    }

    /**
     * Sends device init. With reinit, as after the API host changed, publisher init follows it.
     */
    public static void initialise(final Context context, boolean reinit) {
        JSONObject body = new JSONObject();
        try {
            body.put("os_type", "android");
            body.put("sdk_version", M2MBeaconMonitor.getVersion());
        } catch (JSONException e) {
            Log.e(TAG, "device init", e);
        }
        OkNetworkTask task = new OkNetworkTask(Constants_BuildGenerated.DEVICE_INIT_PATH, body);
        // Only with reinit does publisher init follow, and only after device init succeeds.
        // Without reinit, only device init is sent.
        if (reinit) {
            task.setSuccessListener(() -> doInit(context));
        }
        // Queued on the single executor, so the request goes out after every task queued before
        // it.
        ExecutorUtil.executeTask(task);
    }

    /**
     * Sends publisher init with the current settings; once stopped, stops location tracking and
     * sends nothing.
     */
    public static void doInit(Context context) {
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        // Once the config is stopped, this stops location tracking and sends nothing, even if
        // called again later.
        if (config.isStopped()) {
            Log.PUB_INFO.i("inmarket.M2M", "Service stopped");
            LocationFixService.stopService(context);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("publisher_user_id", config.getPublisherUserId());
            body.put("opt_in_geofencing", config.isOptedInForGeofencing());
            body.put("opt_in_push", config.isOptedInForPush());
            body.put("push_token", config.getPushToken());
            // The current keyword map becomes a nested JSON object; if the map is empty, the
            // object is empty.
            body.put("keywords", new JSONObject(State.singleton().getM2mKeywords()));
        } catch (JSONException e) {
            Log.e(TAG, "publisher init", e);
        }
        ExecutorUtil.executeTask(new OkNetworkTask(Constants_BuildGenerated.PUBLISHER_INIT_PATH, body));
    }

    public static void startM2MService(Context context, M2MListenerInterface statusListener) {
        // A null listener keeps the one already stored instead of clearing it.
        if (statusListener != null) {
            setAdStatusListener(new WeakReference<>(statusListener));
        }
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        // Location tracking starts only with geofencing opt-in; publisher init is sent in either
        // case.
        if (config.isOptedInForGeofencing()) {
            LocationFixService.startService(context);
        }
        if (config.isGcmKeepAliveEnabled()) {
            M2MGcmTaskService.scheduleService(context);
        }
        doInit(context);
    }

    public static void getAvailableCheckinLocations(M2MListener listener) {
        request(Constants_BuildGenerated.CHECKIN_LOCATIONS_AVAILABLE_PATH, new JSONObject(), listener);
    }

    public static void manualCheckin(String placeId, M2MListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("place_id", placeId);
        } catch (JSONException e) {
            Log.e(TAG, "check-in", e);
        }
        request(Constants_BuildGenerated.CHECKIN_PATH, body, listener);
    }

    /**
     * Sends the request with the latest location; the answer or the error reaches the listener.
     */
    private static void request(String path, JSONObject body, final M2MListener listener) {
        // Without a known location, the body is sent without coordinates.
        Location location = State.singleton().getLatestLocation();
        try {
            if (location != null) {
                body.put("latitude", location.getLatitude());
                body.put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            Log.e(TAG, path, e);
        }
        final OkNetworkTask task = new OkNetworkTask(path, body);
        // The response is read from the task when it succeeds; each error is converted to JSON
        // with toJson before it reaches the listener.
        task.setSuccessListener(() -> listener.onSuccess(task.response));
        task.setErrorListener(error -> listener.onError(error.toJson()));
        ExecutorUtil.executeTask(task);
    }

    /**
     * A push of this library carries the String extra "m2m": a JSON object with the actions to
     * run.
     */
    public static boolean handlePushMessage(Intent intent) {
        // A push without the "m2m" string extra is not handled and returns false.
        String payload = intent.getStringExtra("m2m");
        if (payload == null) {
            return false;
        }
        try {
            // Invalid JSON or a missing "actions" array throws JSONException, so the method
            // returns false. It returns true once the actions are queued, before any of them has
            // run.
            handleActions(State.singleton().getContext(), new JSONObject(payload).getJSONArray("actions"));
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Not an M2M push", e);
            return false;
        }
    }

    public static void handleActions(Context context, JSONArray actions) {
        // A null array runs nothing; an empty array loops zero times.
        if (actions == null) {
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            try {
                // Each action is parsed on its own. If one fails, it is logged with its index and
                // the loop continues; for actions [config, no_such], the config action is still
                // queued even if the second fails.
                ActionHandler handler = ActionHandler.Type.factoryObject(actions.getJSONObject(i));
                handler.setContext(new ActionHandlerContext(context));
                // All handlers go through the same single-thread executor, so they run in the
                // array's order.
                ExecutorUtil.executeTask(handler);
            } catch (JSONException | ActionHandlerFactoryException e) {
                Log.e(TAG, "Skipped action " + i, e);
            }
        }
    }

    /**
     * The app came to the foreground: the service state follows, and an interstitial queued
     * while in background is shown now.
     */
    public static void onForeground(Context context) {
        State state = State.singleton();
        // The foreground flag is set before the service state is updated, so location tracking
        // re-registers with the new state.
        state.setForeground(context, true);
        updateServiceState(context);
        DisplayInterstitialActionHandler handler = state.getInterstitialActionHandler();
        if (handler != null) {
            // Cleared before the handler is queued, so a parked interstitial runs only once, even
            // if the app comes to the foreground again.
            state.setInterstitialActionHandler(null);
            handler.setContext(new ActionHandlerContext(context));
            ExecutorUtil.executeTask(handler);
        }
    }

    /**
     * Location tracking re-registers its updates when the app moved between foreground and
     * background.
     */
    public static void updateServiceState(Context context) {
        M2MSvcConfig config = M2MSvcConfig.instance(context);
        // A stopped config, or one without geofencing opt-in, leaves location tracking as it is.
        if (!config.isStopped() && config.isOptedInForGeofencing()) {
            LocationFixService.startService(context);
        }
    }
}
