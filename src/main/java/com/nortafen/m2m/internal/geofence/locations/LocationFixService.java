/*
 * Keeps fused location updates from Google Play services registered through a PendingIntent that
 * restarts this service with IM_LFP_ACTION, and passes each delivered fix on a new thread to a
 * shared IMLocationNotifier. Locations fetched by GetLocationsNetTask are either turned into Play
 * services geofences or kept as a batch that is serialized to a file in the cache directory. Most
 * state is static and shared by the instance methods, the static helpers and the LocationUpdates
 * receiver: the GoogleApiClient, the registered flag, the sleep interval and the batch list, which
 * is also the lock for the batch. Connecting is asynchronous, so registration happens either at
 * once when the client is already connected or later in onConnected. A stop request that arrives
 * before the connection is deferred to onConnected. getLocationUpdate offers a separate one-shot
 * fix with a timed fallback to the last known location.
 */
package com.nortafen.m2m.internal.geofence.locations;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.CP_Location;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.internal.geofence.utils.InternalStorageUtility;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.network.GetLocationsNetTask;
import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A started service. Its state is mostly static so that static helpers such as setCurrentInterval
 * and the LocationUpdates receiver reach the same client and flags as the running instance.
 */
public class LocationFixService extends Service implements GoogleApiClient.ConnectionCallbacks {

    static String LOG_TAG = "inmarket."+LocationFixService.class.getSimpleName();
    /**
     * onStartCommand accepts this action, IM_LFP_ACTION and LOCATION_STOP_SERVICE; an intent with
     * any other action is logged and otherwise ignored.
     */
    public static final String LOCATION_REQUEST_ACTION = LocationFixService.class.getCanonicalName() + ".LOCATION_REQUEST_ACTION";
    public static final String LOCATION_STOP_SERVICE = LocationFixService.class.getCanonicalName() + ".LOCATION_STOP_SERVICE";
    public static final String LOCATION_UPDATE_ACTION = LocationFixService.class.getCanonicalName() + ".LOCATION_UPDATE_ACTION";
    /**
     * Name of the cache-directory file that holds the serialized lastNetworkRequestedBatch.
     */
    private  static String LAST_BATCH_FILE = "IMLocationNotifier.Batch.ser";

    /**
     * Set true just before register requests fused updates and false in unregister, so a second
     * register call goes to its re-check branch instead of requesting twice.
     */
    private static boolean registered = false;
    private static IMLocationNotifier notifier;
    /**
     * Foreground or background state recorded at the last registration; reRegisterIfStateChanged
     * compares the current state against it.
     */
    private static APP_STATUS appStatus;

    /**
     * Seconds between fused updates, converted to milliseconds when used (30 becomes 30000).
     * register overwrites it with config.sleepSeconds, and setCurrentInterval overwrites it with
     * its argument.
     */
    public static int currentSleepInterval = 30;
    /**
     * In-memory copy of the cached batch. Every read and write of the batch synchronizes on this
     * list, and the 300 only sets its initial capacity.
     */
    public static ArrayList<IMLocation> lastNetworkRequestedBatch = new ArrayList<>(300);
    public static ArrayList<Geofence> enteredGeofenceList=new ArrayList<Geofence>();

    /**
     * Rebuilt by buildGeofenceList and read by getGeofencingRequest, so a list must be built
     * before a request is created.
     */
    protected static ArrayList<Geofence> mGeofenceList;
    /**
     * Set by initiateLocationsFetch; updateGeofences, buildGeofenceList and resultCallback read
     * it.
     */
    private static Context mContext = null;
    /**
     * When non-null, getGeofencePendingIntent returns it instead of building a new PendingIntent.
     */
    private static PendingIntent mGeofencePendingIntent;
    /**
     * The single client shared by registration, geofencing, the LocationUpdates receiver and
     * getLocationUpdate.
     */
    public static GoogleApiClient mGoogleApiClient;

    /**
     * mGeofenceList is static, so each new instance of the service resets it.
     */
    public LocationFixService() {
        mGeofenceList = new ArrayList<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, so binding yields no interface.
        return null;
    }

    /**
     * Records the context in State only when none is set yet. Without location permission it does
     * nothing; otherwise it signs the intent so that onStartCommand's signature check accepts it.
     */
    public static void startService(Context context){
        if(State.singleton().getContext() == null){
            State.singleton().setContext(context);
        }
        if(M2MBeaconMonitor.checkLocationPermission()) {
            Intent intent = new Intent(context, LocationFixService.class);
            intent.setPackage(context.getPackageName());
            intent.setAction(LOCATION_REQUEST_ACTION);
            intent.putExtra("fromStartService", true);
            Util.addIntentSignature(context, intent);
            context.startService(intent);
        }
    }

    /**
     * Action of the intent that fused updates deliver. onStartCommand exempts it from the
     * signature check because the intent built in register carries no signature.
     */
    public static final String IM_LFP_ACTION = LocationFixService.class.getCanonicalName() + ".IM_LFP_ACTION";

    private void requestLog(String msg) {
    }

    /**
     * Delivered through startService, so the running instance handles it in onStartCommand. That
     * removes the fused registration but does not stop the service itself.
     */
    public static void stopService(Context context) {
        if(M2MBeaconMonitor.checkLocationPermission()) {
            Intent i = new Intent(context, LocationFixService.class);
            i.setPackage(context.getPackageName());
            i.setAction(LOCATION_STOP_SERVICE);
            Util.addIntentSignature(context, i);
            context.startService(i);
        }
    }

    /**
     * A null intent, which the system sends when it restarts a sticky service, re-registers
     * directly. An intent with an unknown action, or an unsigned intent with an action other than
     * IM_LFP_ACTION, is dropped. Otherwise the intent is passed to registerForLocation, and an
     * IM_LFP_ACTION intent additionally has its last location handed to the notifier.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            requestLog("Start, null intent");
            // registerForLocation accepts null and skips the stop check, going straight to
            // register.
            registerForLocation(intent);
        } else if (intent.getAction() == null ||
                !(intent.getAction().equals(LOCATION_REQUEST_ACTION)||
                        intent.getAction().equals(IM_LFP_ACTION) ||
                        intent.getAction().equals(LOCATION_STOP_SERVICE))) {
            Log.GEO.d(LOG_TAG, "Wrong action intent");
            requestLog("Start, wrong intent");
        } else if (!Util.validateIntentSignature(this, intent) && !intent.getAction().equals(IM_LFP_ACTION)) {
            Log.GEO.e(LOG_TAG, "Unable to validate intent signature");
            requestLog("Failed to validate intent");
        } else {
            // This also runs for each IM_LFP_ACTION delivery. Because registered is then true,
            // register falls through to reRegisterIfStateChanged, so every fix re-checks the
            // foreground state.
            registerForLocation(intent);

            Context context = getApplicationContext();
            // Created once and kept in a static field together with the service instance that
            // created it.
            if(notifier == null) {
                notifier = new IMLocationNotifier(context, this);
            }
            if(intent.getAction().equals(IM_LFP_ACTION)) {
                Log.GEO.v(LOG_TAG, "LOCATION INTENT");
                requestLog("Location Update");
                try {
                    if (LocationResult.hasResult(intent)) {
                        LocationResult locationResult = LocationResult.extractResult(intent);
                        final Location location = locationResult.getLastLocation();
                        Log.GEO.v(LOG_TAG, "location lat=" +location.getLatitude() + " long=" + location.getLongitude());
                        if(location != null) {
                            // onStartCommand runs on the main thread, so the notifier's work is
                            // moved to its own thread.
                            new Thread(() -> {
                                Log.GEO.v(LOG_TAG, "calling notifier onLocationChange " + notifier);
                                notifier.onLocationChange(new IMLocation(location));
                            }).start();
                        }
                    }
                }catch(Exception ex){
                    Log.e(LOG_TAG, "Exception extracting location result", ex);
                }
            }
        }
        // START_STICKY makes the system restart the service after it is killed, delivering a null
        // intent, which re-registers updates.
        return Service.START_STICKY;
    }
    /**
     * Builds the client once and makes sure this service's callbacks are registered and a
     * connection has started. connect is asynchronous, so register(false) here only succeeds when
     * the client was already connected; otherwise onConnected calls register later. A stop request
     * unregisters at once if connected, or sets unregisterOnConnect so that onConnected
     * unregisters instead of registering.
     */
    public void registerForLocation(Intent i) {
        if(!M2MBeaconMonitor.checkLocationPermission(this)) {
            Log.GEO.d(LOG_TAG, "No Location Permissions, Hence No Intents registered for Location Updates");
        }else {
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .build();
            }
            if (!mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
                mGoogleApiClient.registerConnectionCallbacks(this);
            }
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
            if(i != null) {
                // getAction is non-null here because onStartCommand passes on only intents with
                // one of the accepted actions.
                if (i.getAction().equals(LOCATION_STOP_SERVICE)) {
                    if(mGoogleApiClient.isConnected())
                        unregister();
                    else
                        unregisterOnConnect = true;
                    return;
                }
            }
            register(false);
        }
    }

    /**
     * A pending stop that was received before the client connected. It is an instance field, so a
     * new service instance starts without it.
     */
    private boolean unregisterOnConnect = false;
    @Override
    public void onConnected(Bundle bundle) {
        if(unregisterOnConnect) {
            unregisterOnConnect = false;
            unregister();
        }
        else
            register(false);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }


    /**
     * Rebuilds an intent with the same action, package, class and request code 1 as register, so
     * that the PendingIntent matches the registered one, and removes the updates tied to it. When
     * the client is not connected, nothing happens and registered stays as it was.
     */
    private void unregister() {
        if(mGoogleApiClient.isConnected()) {
            registered = false;
            Intent i = new Intent(IM_LFP_ACTION);
            i.setPackage(this.getPackageName());
            i.setClass(this, LocationFixService.class);
            Log.GEO.d(LOG_TAG, "unregister with intent "+ i.getExtras());
            PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 1, i, 0);
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, pendingIntent);
        }
    }

    /**
     * fromReRegister is true only when the call comes from reRegisterIfStateChanged. In that case
     * the already-registered branch is skipped, which stops reRegisterIfStateChanged and register
     * from calling each other endlessly.
     */
    private void register(boolean fromReRegister) {
        if(!M2MBeaconMonitor.checkLocationPermission(this)) {
            Log.GEO.d(LOG_TAG, "No Location Permissions, Hence No Intents registered for Location Updates");
        } else if (!registered && mGoogleApiClient.isConnected()) {
            Context context = getApplicationContext();
            Config config = Config.load(context);
            // Set before the request is sent, so any overlapping call sees a registration in
            // place.
            registered = true;
            // Snapshot of the app state that reRegisterIfStateChanged later compares against.
            appStatus = (State.singleton().isForeground(this))? APP_STATUS.FOREGROUND : APP_STATUS.BACKGROUND;
            currentSleepInterval = config.sleepSeconds;
            Log.GEO.d(LOG_TAG, "New sleep interval " + currentSleepInterval);

            Intent i = new Intent(IM_LFP_ACTION);
            i.setPackage(context.getPackageName());
            i.setClass(context, LocationFixService.class);
            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this intent and request
            // code 1 with a new one.
            PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 1, i, PendingIntent.FLAG_CANCEL_CURRENT);

            LocationRequest request = new LocationRequest();
            // Interval and fastest interval are equal, so updates come at most once per interval;
            // with config.sleepSeconds = 60, both are 60000 ms.
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(currentSleepInterval * 1000)
                    .setFastestInterval(currentSleepInterval * 1000);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, pendingIntent);
            Log.GEO.d(LOG_TAG, "Register with intent "+ i.getExtras()+ " sleep interval "+currentSleepInterval);
        } else {
            if(!fromReRegister) {
                if(registered) {
                    Log.GEO.d(LOG_TAG, "Already Registered, so re-register");
                    reRegisterIfStateChanged();
                }else{
                    Log.GEO.d(LOG_TAG, "mGoogleApiClient, is Not connected and no Intents registered for Location Updates");
                }
            }
        }
    }


    /**
     * Only a change between foreground and background triggers a re-registration. unregister
     * clears registered, so register(true) then requests again, reloading the config and recording
     * the new appStatus. If the client is disconnected, unregister does nothing and register(true)
     * returns without a request.
     */
    public void reRegisterIfStateChanged() {

        // Null before any registration has recorded a state; it is then initialised from the
        // current state, so this call sees no change.
        if(appStatus == null) {
            appStatus = (State.singleton().isForeground(this))? APP_STATUS.FOREGROUND : APP_STATUS.BACKGROUND;
        }

        if(State.singleton().isForeground(this)) {
            Log.GEO.d(LOG_TAG, "isForeGround and status = " + appStatus.toString());
            if(appStatus == APP_STATUS.FOREGROUND) {
                Log.GEO.d(LOG_TAG,"Nothing to do, No State Change");
            }else {
                unregister();
                register(true);
            }
        }else {
            Log.GEO.d(LOG_TAG, "background and status = " + appStatus.toString());
            if(appStatus == APP_STATUS.FOREGROUND) {
                unregister();
                register(true);
            }else {
                Log.GEO.d(LOG_TAG,"Nothing to do, No State Change");
            }
        }
    }


    /**
     * Stored in the preferences file named by LOG_TAG and defaults to BALANCED. Mode.valueOf
     * throws IllegalArgumentException if the stored string names no Mode.
     */
    public static Mode getCurrentMode(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        return Mode.valueOf(sharedPreferences.getString("currentMode", Mode.BALANCED.name()));
    }

    public static void setCurrentMode(Context context, Mode mode) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("currentMode", mode.name()).apply();
    }

    /**
     * Defaults to 300 seconds (5 minutes), which differs from the 30-second starting value of
     * currentSleepInterval.
     */
    public static int getCurrentInterval(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("currentInterval", (int) TimeUnit.MINUTES.toSeconds(5));
    }

    /**
     * The static value lasts only until the next register call, which resets it from
     * config.sleepSeconds. The stored preference is kept.
     */
    public static void setCurrentInterval(Context context, int interval) {
        currentSleepInterval = interval;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("currentInterval", interval).apply();
        // While updates are registered, LocationUpdates requests them again at this interval.
        if (registered && mGoogleApiClient.isConnected()) {
            // The receiver is registered just before the broadcast that it handles and unregisters
            // itself when that broadcast arrives.
            context.getApplicationContext().registerReceiver(locationUpdates, new IntentFilter(LOCATION_UPDATE_ACTION));
            context.sendBroadcast(new Intent(LOCATION_UPDATE_ACTION).setPackage(context.getPackageName()));
        }
    }

    /**
     * Recorded by register and compared by reRegisterIfStateChanged.
     */
    enum APP_STATUS{
        FOREGROUND, BACKGROUND;
    }
    /**
     * Read and written only through getCurrentMode and setCurrentMode.
     */
    enum Mode {
        HIGH_ACCURACY, BALANCED
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each call. That
     * lets removeGeofences match the PendingIntent that addGeofences registered.
     */
    private PendingIntent getGeofencePendingIntent(Context context) {
        Log.GEO.d(LOG_TAG, "context is " +this);
        PendingIntent geofencePendingIntent;
        if (mGeofencePendingIntent != null) {
            geofencePendingIntent = mGeofencePendingIntent;
        }else {
            Intent intent = new Intent(this, LocationStateIntentService.class);
            geofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    /**
     * INITIAL_TRIGGER_ENTER makes fences that the device is already inside report an enter as soon
     * as they are added.
     */
    private static GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Shared by the add and remove calls. A failure status code is turned into a message by
     * Util.getErrorString and logged.
     */
    public ResultCallback<Status> resultCallback = new ResultCallback<Status>() {
        @Override
        public void onResult(@NonNull Status status) {
            if(status.isSuccess()) {
                Util.toast(mContext, "geofence Added");
                Log.GEO.d(LOG_TAG, "Success on ResultCallback, geofence added");
            }else {
                String errorMessage = Util.getErrorString(mContext, status.getStatusCode());
                Log.GEO.e(LOG_TAG, errorMessage);
            }
        }
    };

    /**
     * Removes every fence tied to the shared PendingIntent. When the client is not connected, it
     * only logs, and a SecurityException from a missing permission is logged as well.
     */
    public void removeAllGeofences(){
        if(mGoogleApiClient.isConnected()) {
            try {
                LocationServices.GeofencingApi.removeGeofences(
                        mGoogleApiClient,
                        getGeofencePendingIntent(this)
                ).setResultCallback(resultCallback);
            } catch (SecurityException securityException) {
                logSecurityException(securityException);
            }
        }else {
            Log.GEO.d(LOG_TAG, " Cannot Remove ALl Geofences as  mGoogleApiClient is not connected");
        }
    }
    /**
     * config.useGeoFenceApi chooses between two paths. With geofences, old fences are removed, the
     * list is rebuilt and the new fences are added through the same PendingIntent. Without them,
     * the locations are stored as the cached batch, replacing its previous contents.
     */
    public void updateGeofences(List<CP_Location> top_locations) {
        Config config = Config.load(mContext);
        if(config.useGeoFenceApi) {
            removeAllGeofences();
            buildGeofenceList(top_locations);

            try {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        getGeofencingRequest(),
                        getGeofencePendingIntent(this)
                ).setResultCallback(resultCallback);

                Log.GEO.d(LOG_TAG, "Geofence for  " + mGeofenceList.size() + " created");
            } catch (SecurityException securityException) {
                logSecurityException(securityException);
            }
        }else {
            ArrayList<IMLocation> newListImLocations = new ArrayList<>();
            // Purging first writes an empty file, so addLocations loads an empty list and the
            // batch ends up holding only these locations instead of merging with older ones.
            purgeLocations(mContext);
            for(CP_Location location: top_locations) {
                // Each IMLocation carries the serialized CP_Location along with its coordinates
                // and radius.
                IMLocation imlocation = new IMLocation(location.latitude, location.longitude, location.radius, InternalStorageUtility.serializeObject(location));
                imlocation.locationId = location.id;
                newListImLocations.add(imlocation);
            }
            addLocations(mContext, newListImLocations);
        }
    }

    /**
     * mGeofenceList is cleared first, so the result holds only the given locations.
     */
    private void buildGeofenceList(List<CP_Location> top_locations) {
        mGeofenceList.clear();

        Context context = mContext;

        if(mContext == null)
            State.singleton().getContext().getApplicationContext();

        Config config = Config.load(mContext);
        for(CP_Location location: top_locations) {
            // A radius of 0 is replaced by config.topOppRange converted from feet and truncated by
            // the int cast. The CP_Location itself is changed, so later users of it see the new
            // radius.
            if (location.radius == 0) {
                location.radius = (int)Util.convertFeetToMeters(config.topOppRange);
            }
            Log.GEO.d(LOG_TAG, "geofence for " + location.name + "latitude " + location.latitude + "longitude "+
            location.longitude +" radius"+ location.radius + "location id "+ location.id);
            // The request id is the location id as a string. Fences expire after 3600000 ms, which
            // is one hour. The loitering delay turns seconds into milliseconds, so 120 gives
            // 120000 ms before a dwell transition fires.
            mGeofenceList.add(new Geofence.Builder().setRequestId(Long.toString(location.id))
                    .setCircularRegion(location.latitude, location.longitude, location.radius)
                    .setExpirationDuration(3600000L)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(config.minDwellTimeForValidEntry * 1000)
                    .build());
        }
    }

    /**
     * Uses the platform log directly rather than the GEO logger.
     */
    private static void logSecurityException(SecurityException securityException) {
        android.util.Log.e(LOG_TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", securityException);
    }


    /**
     * Loads the cached file first if the in-memory list is empty. Each incoming location replaces
     * an equal entry, found through indexOf and so through IMLocation.equals, by removing it and
     * appending the new one. For example, [A, B] plus [B2, C], where B2 equals B, gives [A, B2,
     * C]. The whole list is then written back to the file.
     */
    public static void addLocations(Context context, List<IMLocation> locations) {
        synchronized (lastNetworkRequestedBatch) {
            loadLastBatch(context);

            // Add or update all the new locations
            for (IMLocation loc: locations) {
                int idx = lastNetworkRequestedBatch.indexOf(loc);
                if (idx != -1) {
                    lastNetworkRequestedBatch.remove(idx);
                }

                lastNetworkRequestedBatch.add(loc);
            }

            // Save off the new list of locations
            Util.serializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
        }
    }


    /**
     * Clears memory and writes an empty list to the file, so a later load finds no old data.
     */
    public static void purgeLocations(Context context) {
        synchronized (lastNetworkRequestedBatch) {
            lastNetworkRequestedBatch.clear();
            Util.serializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
        }
    }

    /**
     * Reads the file only when the in-memory list is empty, so a non-empty list is treated as
     * current. A missing, unreadable or non-ArrayList result is replaced by an empty file. The
     * cast does not check element types, and the nested synchronized blocks are reentrant, so
     * purgeLocations can run inside.
     */
    public static void loadLastBatch(Context context) {
        synchronized (lastNetworkRequestedBatch) {
            if (lastNetworkRequestedBatch.size() == 0) {
                Object newBatch = Util.deserializeObject(new File(context.getCacheDir(), LAST_BATCH_FILE));
                if (newBatch == null || !(newBatch instanceof ArrayList)) {
                    // couldn't load the data -- delete our old data
                    purgeLocations(context);
                } else {
                    ArrayList<IMLocation> locs = (ArrayList<IMLocation>) newBatch;
                    if(locs != null)
                        lastNetworkRequestedBatch.addAll(locs);
                }
            }
        }
    }
    /**
     * Wall-clock time in milliseconds of the most recent successful fetch, set in onSuccess.
     */
    private static long lastSuccessfulLocationsRequest = 0L;


    /**
     * Stores the context for later use by updateGeofences and the success listener, then runs the
     * network task through ExecutorUtil. When the task succeeds, the retry counter is reset to -1,
     * the time is recorded and any returned locations are cached and turned into geofences.
     * Finally, the service is started if the user has opted in and updates are not registered.
     */
    public void initiateLocationsFetch(Context appContext, IMLocation imLocation) {
        mContext = appContext;
        final GetLocationsNetTask request = new GetLocationsNetTask(imLocation);
        request.setSuccessListener(new OkNetworkTask.SuccessListener() {
            @Override
            public void onSuccess() {

                // we need a context to proceed further
                Context context = mContext;
                // Without a context, nothing is recorded: the retry counter and the timestamp stay
                // unchanged.
                if (context == null) {
                    return;
                }
                State.singleton().setGeofence_loc_refresh_retries_current(-1);
                lastSuccessfulLocationsRequest = System.currentTimeMillis();

                if(request.top_locations != null && request.top_locations.size() > 0) {
                    ArrayList<IMLocation> broadcastData = new ArrayList<>();
                    for(CP_Location location: request.top_locations) {
                        IMLocation imlocation = new IMLocation(location.latitude, location.longitude, location.radius, InternalStorageUtility.serializeObject(location));
                        imlocation.locationId = location.id;
                        broadcastData.add(imlocation);
                    }

                    // store data to file
                    InternalStorageUtility.serializeObject(broadcastData);
                    synchronized (lastNetworkRequestedBatch) {
                        // Loading before clearing makes no difference to the result: the batch is
                        // replaced outright by the new locations, unlike addLocations, which
                        // merges.
                        loadLastBatch(mContext);
                        lastNetworkRequestedBatch.clear();
                        lastNetworkRequestedBatch.addAll(broadcastData);
                        Util.serializeObject(new File(mContext.getCacheDir(), LAST_BATCH_FILE), lastNetworkRequestedBatch);
                    }

                    // When the client is not connected, the cached batch is still refreshed but
                    // the geofences are not.
                    if (mGoogleApiClient.isConnected()) {
                        updateGeofences(request.top_locations);
                    } else {
                        Log.GEO.d(LOG_TAG, "Geofence Not updated yet, because mGoogleApiClient is not connected");
                    }
                }

                // geofence locations received.  If we aren't currently tracking geofences, do it now.
                M2MSvcConfig m2mSvcConfig = M2MSvcConfig.instance(context.getApplicationContext());
                // The start runs even when no locations were returned.
                if (m2mSvcConfig.isOptedInForGeofencing() && !registered) {
                    android.util.Log.v(LOG_TAG, ":STARTING LOCATION SERVICE FROM RECEIVER");
                    LocationFixService.startService(context.getApplicationContext());
                }
            }
        });
        ExecutorUtil.executeTask(request, 0);
    }

    /**
     * Requests fused updates again at the current currentSleepInterval. The intent matches
     * register's intent in action, package, class and request code 1, so the same PendingIntent is
     * used and the new request replaces the old one.
     */
    public static class LocationUpdates extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself on its first broadcast, so it acts once per
            // registration. unregisterReceiver throws IllegalArgumentException if locationUpdates
            // is not registered at that point.
            context.unregisterReceiver(locationUpdates);

            if (intent.getAction().equalsIgnoreCase(LOCATION_UPDATE_ACTION)) {
                Intent updateIntent = new Intent(IM_LFP_ACTION);

                updateIntent.setPackage(context.getPackageName());
                Util.addIntentSignature(context, updateIntent);
                Log.GEO.d(LOG_TAG, "Register with intent " + updateIntent.getExtras());
                Log.GEO.d(LOG_TAG, "current Sleep Interval from StartLocationUpdates " + currentSleepInterval);
                updateIntent.setClass(context, LocationFixService.class);
                // Flags 0 returns the existing PendingIntent when one matches; PendingIntent
                // matching ignores extras such as the signature.
                PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), 1, updateIntent, 0);
                LocationRequest request = new LocationRequest();
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(currentSleepInterval * 1000)
                        .setFastestInterval(currentSleepInterval * 1000);
                // The request is made only with location permission and is not wrapped in a try
                // block.
                if(M2MBeaconMonitor.checkLocationPermission())
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, pendingIntent);
            } else {
                Log.GEO.d(LOG_TAG, "action " + intent.getAction());
            }
        }
    }
    /**
     * A single static instance, so registerReceiver in setCurrentInterval and unregisterReceiver
     * in onReceive refer to the same object.
     */
    private static final LocationUpdates locationUpdates = new LocationUpdates();

    /**
     * Called once the shared client is connected, either at once or from onConnected.
     */
    interface GAPIClientListener {
        void onClient(GoogleApiClient gAPIClient);
    }

    /**
     * The location passed may be null when no fix is known at all.
     */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /**
     * A timeout of 0 returns the last known location, or State's latest one, right away. Otherwise
     * high-accuracy updates are requested, at most three of them and at most one per second. The
     * first fix more accurate than 50 m that arrives within timeout seconds goes to the callback.
     * A task scheduled with the timeout falls back to the last known location if no such fix
     * arrived. For example, with timeout 5, a 20 m fix after 2 s is delivered; with only 80 m
     * fixes, the fallback delivers the last location instead.
     */
    public static void getLocationUpdate(Context appContext, final int timeout, final LocationCallback callback) {
        Log.v(LOG_TAG,"location update for side service");
        getApiClient(appContext, new GAPIClientListener() {
            @Override
            public void onClient(final GoogleApiClient client) {
                if (timeout == 0) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (location == null) {
                        location = State.singleton().getLatestLocation();
                    }
                    Log.v(LOG_TAG,"location update :Using Last Location");
                    callback.onLocation(location);
                } else {
                    Log.v(LOG_TAG,"timeout in Secs: " + timeout);
                    final LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setFastestInterval(1000);
                    locationRequest.setNumUpdates(3);

                    final AtomicBoolean gotLocation = new AtomicBoolean(false);
                    final long startLocationRequestTime = System.currentTimeMillis();

                    // A LocationListener receives updates on the looper of the thread that
                    // registers it. onClient may run on a thread without a looper, so registration
                    // is posted to the main thread.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            final LocationListener locationListener = new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    Log.v(LOG_TAG, "location update :onLocationChanged");
                                    // Every fix, however accurate, becomes State's latest
                                    // location, which the fallback can then use.
                                    State.singleton().setLatestLocation(location);

                                    // getAccuracy is a radius in meters, so only fixes tighter
                                    // than 50 m are accepted.
                                    if (location.getAccuracy() < 50) {
                                        // Updates stop after the first accurate fix even when it
                                        // came too late to be delivered.
                                        LocationServices.FusedLocationApi.removeLocationUpdates(client, this);
                                        Log.PUB_INFO.i("inmarket.M2M", "onLocationChanged:Accuracy is " + location.getAccuracy());
                                        // The timeout is in seconds; a timeout of 10 allows 10000
                                        // ms from the start of the request.
                                        if (System.currentTimeMillis() - startLocationRequestTime < (timeout * 1000)) {
                                            Log.PUB_INFO.i("inmarket.M2M", "callback.onLocation - got desired accuracy");
                                            gotLocation.set(true);
                                            callback.onLocation(location);
                                        } else {
                                            Log.PUB_INFO.i("inmarket.M2M", "Fetch Location is taking longer than a second.");
                                        }
                                    } else {
                                        // An inaccurate fix leaves the fallback armed.
                                        gotLocation.set(false);
                                        Log.PUB_INFO.i("inmarket.M2M", "Accuracy is " + location.getAccuracy());
                                    }
                                }
                            };

                            try {
                                LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, locationListener);
                            } catch (SecurityException se) {
                                Log.PUB_INFO.w("inmarket.M2M", "Location service security exception", se);
                            }

                            // fall back to the last known location if no accurate fix arrived before the timeout
                            ExecutorUtil.executeTask(() -> {
                                // gotLocation is atomic because it is written on the main thread
                                // and read on the executor's thread.
                                if (!gotLocation.get()) {
                                    Location location = null;
                                    try {
                                        location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    } catch (SecurityException se) {
                                        Log.PUB_INFO.w("inmarket.M2M", "Location service security exception", se);
                                    }

                                    if (location == null) {
                                        Log.PUB_INFO.d("inmarket.M2M", "accuracy not achieved.  falling back to State.singleton().getLatestLocation");
                                        location = State.singleton().getLatestLocation();
                                    }

                                    // With no location known at all, the callback gets null, as with timeout 0.
                                    if (location != null) {
                                        Log.v(LOG_TAG, "using Last Location, accuracy:" + location.getAccuracy());
                                        Log.PUB_INFO.i("inmarket.M2M", "callback.onLocation - Using last location with acc " + location.getAccuracy());
                                    }
                                    callback.onLocation(location);
                                } else {
                                    Log.PUB_INFO.i("inmarket.M2M", "No Callback.Check if we just fired one");
                                }
                            }, timeout);
                        }
                    });
                }
            }
        });
    }
    /**
     * Reuses the shared client, or creates it if absent. When not connected, the listener runs
     * from onConnected, so the returned client may not be connected yet. Each such call adds
     * callbacks that remove themselves once they have run.
     */
    private static GoogleApiClient getApiClient(Context context, final GAPIClientListener listener) {
        GoogleApiClient gapiClient = mGoogleApiClient;
        if(gapiClient == null) {
            // A client built here has no callbacks from the service; registerForLocation adds them
            // later if the service runs.
            gapiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient = gapiClient;
        }
        if(!gapiClient.isConnected()) {
            gapiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    Log.v(LOG_TAG, "GAPI Client Connected");
                    mGoogleApiClient.unregisterConnectionCallbacks(this);
                    listener.onClient(mGoogleApiClient);
                }
                @Override
                public void onConnectionSuspended(int i) {
                    Log.v(LOG_TAG, "GAPI Connection Suspended");
                }
            });
            gapiClient.connect();
        } else {
            // Already connected, so the listener runs on the caller's thread before this method
            // returns.
            listener.onClient(gapiClient);
        }
        return gapiClient;
    }
}
