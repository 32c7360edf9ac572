/*
 * Drives LocationFixService, the geofence transition service and the GCM keep-alive under
 * Robolectric, with a local server serving places. Services are started by hand: a static call
 * queues an intent, the test takes it from Robolectric's started-service list and passes it to
 * onStartCommand. Fixes are injected as mock locations through the fused API on the service's
 * static client. setUp resets the service's static fields and lists, since they outlive any one
 * service instance. Waits for background work go through await, which polls for about five
 * seconds.
 */
package com.nortafen.m2m.internal.geofence.locations;

import static com.nortafen.m2m.data.Constants_BuildGenerated.*;
import static com.nortafen.m2m.internal.geofence.locations.LocationFixService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.internal.M2MGcmTaskService;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.Util;
import com.nortafen.m2m.stub.ApiServerStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocationFixServiceTest {

    private static final double LAT = 40.7128, LON = -74.006;
    private Application app;
    private ApiServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        State.singleton().setContext(app);
        State.singleton().setLatestLocation(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = ApiServerStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", server.hostAndPort()).commit();
        // registered is reset to false, and the notifier and client are reset to null.
        for (String name : new String[] {"registered", "notifier", "mGoogleApiClient"}) {
            Field f = LocationFixService.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("registered") ? false : null);
        }
        lastNetworkRequestedBatch.clear();
        enteredGeofenceList.clear();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void trackingFetchesPlacesAndAddsGeofences() throws Exception {
        server.addPlace(1, "A", LAT, LON, 100);
        // Place 2 is 0.00126 degrees of latitude north, about 140 m, with radius 0; both places
        // still yield ENTER transitions, in the order the server lists them.
        server.addPlace(2, "B", LAT + 0.00126, LON, 0);
        LocationFixService service = track(at(LAT, LON, 20));
        // The places fetch carries the fix's latitude.
        assertEquals(LAT, server.awaitRequest(GEOFENCE_GETLOCATIONS_PATH, 5000).getDouble("latitude"), 1e-9);
        assertEquals("1 ENTER", transition(awaitStart(LocationStateIntentService.class)));
        assertEquals("2 ENTER", transition(awaitStart(LocationStateIntentService.class)));
        assertEquals(List.of(1L, 2L), ids(lastNetworkRequestedBatch));
        assertEquals(LAT, State.singleton().getLatestLocation().getLatitude(), 1e-9);
        // Recording notes the fetch thread, which must differ from the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), Recording.fetchThread);

        // The interval is given in seconds, so 120 becomes a 120000 ms request interval once the
        // looper runs.
        setCurrentInterval(app, 120);
        idle();
        assertEquals(120000, requests().values().iterator().next().getInterval());
        // stopService only queues an intent; handing it to onStartCommand removes every location
        // request.
        stopService(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertTrue(requests().isEmpty());
    }

    @Test
    public void firstFixUnder50mOrLastLocation() throws Exception {
        List<Location> got = new CopyOnWriteArrayList<>();
        getLocationUpdate(app, 5, got::add);
        idle();
        mock(at(LAT, LON, 80));
        mock(at(LAT, LON, 10));
        idle();
        getLocationUpdate(app, 0, got::add);
        assertEquals(List.of(10f, 10f), List.of(got.get(0).getAccuracy(), got.get(1).getAccuracy()));
    }

    @Test
    public void lastFixAfterTimeoutWithoutOneUnder50mElseNull() throws Exception {
        List<Location> got = new CopyOnWriteArrayList<>();
        getLocationUpdate(app, 1, got::add);
        idle();
        assertTrue(await(() -> got.size() == 1));
        assertNull(got.get(0));
        getLocationUpdate(app, 3, got::add);
        idle();
        mock(at(LAT, LON, 80));
        idle();
        assertEquals(1, got.size());
        assertTrue(await(() -> got.size() == 2));
        assertEquals(80f, got.get(1).getAccuracy(), 0);
    }

    @Test
    public void transitionsReportedAndAnswerActionsRun() throws Exception {
        server.addPlace(1, "A", LAT, LON, 100);
        // The places are 0.01 degrees of latitude apart, about 1.1 km, each with radius 100, so a
        // fix can lie inside only one of them.
        server.addPlace(2, "B", LAT + 0.01, LON, 100);
        // The notify endpoint answers with a config action, which is seen to run when
        // server_time_offset becomes 42.
        server.addActions(LOCATION_NOTIFY_PATH, new JSONArray("[{\"type\":\"config\",\"server_offset\":42}]"));
        track(at(LAT, LON, 20));
        Intent enterA = awaitStart(LocationStateIntentService.class);
        // Handling the same ENTER twice sends a single notify for place 1.
        handle(enterA);
        handle(enterA);
        // Moving to place 2 yields two transitions, one exiting place 1 and one entering place 2.
        mock(at(LAT + 0.01, LON, 20));
        handle(awaitStart(LocationStateIntentService.class));
        handle(awaitStart(LocationStateIntentService.class));
        assertEquals("[1, 2]", locationIds(LOCATION_NOTIFY_PATH));
        assertEquals("[1]", locationIds(LOCATION_NOTIFYEXIT_PATH));
        assertEquals("[2]", enteredGeofenceList.stream().map(g -> g.getRequestId()).toList().toString());
        assertTrue(await(() -> prefs().getInt("server_time_offset", 0) == 42));
        // With stopped set, leaving place 2 is not reported, so the exit list stays [1].
        prefs().edit().putBoolean("stopped", true).commit();
        mock(at(LAT + 0.03, LON, 20));
        handle(awaitStart(LocationStateIntentService.class));
        assertEquals("[1]", locationIds(LOCATION_NOTIFYEXIT_PATH));
    }

    @Test
    public void keepAliveKeepsOnePeriodicTask() {
        GcmNetworkManager gcm = GcmNetworkManager.getInstance(app);
        M2MGcmTaskService.scheduleService(app);
        // Scheduling a second time still leaves one periodic task.
        M2MGcmTaskService.scheduleService(app);
        assertEquals(1, gcm.getScheduledTasks().size());
        String tag = gcm.getScheduledTasks().get(0).getTag();
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        config.setOptInForGeofencing(true);
        config.commit(app);
        // With keep-alive disabled, initialize reschedules nothing, yet a ready task still
        // requests a location for the opted-in user.
        prefs().edit().putBoolean("gcmKeepAliveEnabled", false).commit();
        gcm.cancelTask(tag, M2MGcmTaskService.class);
        gcm(new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE));
        assertTrue(gcm.getScheduledTasks().isEmpty());
        gcm(new Intent(GcmTaskService.ACTION_TASK_READY));
        assertEquals(LOCATION_REQUEST_ACTION, shadowOf(app).getNextStartedService().getAction());
        prefs().edit().putBoolean("gcmKeepAliveEnabled", true).commit();
        // Once keep-alive is re-enabled, initialize schedules the periodic task again with a
        // 3600-second period.
        gcm(new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE));
        assertEquals(3600, gcm.getScheduledTasks().get(0).getPeriod());
    }

    @Test
    public void withoutGeofenceApiBatchIsPurgedAndRebuiltMerged() throws Exception {
        Config config = Config.load(app);
        config.useGeoFenceApi = false;
        config.save();
        server.addPlace(1, "A", LAT, LON, 10);
        server.addPlace(2, "B", LAT + 0.01, LON, 10);
        server.addPlace(1, "A2", LAT + 0.02, LON, 50);
        Files.write(new File(app.getCacheDir(), "IMLocationNotifier.Batch.ser").toPath(), "junk".getBytes());
        track(at(LAT, LON, 20));
        assertTrue(await(() -> ids(lastNetworkRequestedBatch).equals(List.of(2L, 1L))));
        assertEquals(50f, lastNetworkRequestedBatch.get(1).radius, 0);
        assertEquals(List.of(2L, 1L), reload());
    }

    @Test
    public void unsignedOrTamperedIntentsAreRefused() {
        Intent intent = new Intent(LOCATION_REQUEST_ACTION).setClass(app, LocationFixService.class)
                .setPackage(app.getPackageName());
        Intent tampered = new Intent(intent);
        Util.addIntentSignature(app, tampered);
        tampered.setAction(LOCATION_STOP_SERVICE);
        drive(intent);
        drive(tampered);
        assertNull(mGoogleApiClient);
        Util.addIntentSignature(app, intent);
        drive(intent);
        assertNotNull(mGoogleApiClient);
    }

    @Test
    public void intervalAndStopBeforeConnection() {
        setCurrentInterval(app, 60);
        assertEquals(60, getCurrentInterval(app));
        startService(app);
        stopService(app);
        LocationFixService service = Robolectric.buildService(LocationFixService.class).create().get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle();
        assertTrue(mGoogleApiClient.isConnected());
        assertTrue(requests().isEmpty());
    }

    @Test
    public void withoutPermissionNothingIsTracked() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startService(app);
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildService(LocationFixService.class).create().get().onStartCommand(null, 0, 1);
        assertNull(mGoogleApiClient);
    }

    /** Notes the thread that the notifier's fetch runs on. */
    public static class Recording extends LocationFixService {
        /**
         * Volatile because it is written on the fetch thread and read on the test thread.
         */
        static volatile Thread fetchThread;

        @Override
        public void initiateLocationsFetch(Context appContext, IMLocation imLocation) {
            fetchThread = Thread.currentThread();
            super.initiateLocationsFetch(appContext, imLocation);
        }
    }

    /**
     * Feeds the queued start intent to Recording, idles so the client connects, mocks the fix, and
     * then passes the follow-up LocationFixService intent back as the second start.
     */
    private LocationFixService track(Location location) throws Exception {
        startService(app);
        LocationFixService service = Robolectric.buildService(Recording.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        idle();
        mock(location);
        service.onStartCommand(awaitStart(LocationFixService.class), 0, 2);
        return service;
    }

    private LocationFixService drive(Intent intent) {
        LocationFixService service = Robolectric.buildService(LocationFixService.class, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private void handle(Intent intent) {
        Robolectric.buildService(LocationStateIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private void gcm(Intent intent) {
        Robolectric.buildService(M2MGcmTaskService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Consumes started intents, dropping those for other classes, until one for cls appears; it
     * returns null if await times out.
     */
    private Intent awaitStart(Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app).getNextStartedService()) != null) {
                found[0] = i.getComponent().getClassName().equals(cls.getName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Polls up to 250 times, 20 ms apart, which is about five seconds, then checks once more, so
     * the result reflects the final state.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /**
     * Clears the in-memory batch so that only what loadLastBatch reads back is returned.
     */
    private List<Long> reload() {
        lastNetworkRequestedBatch.clear();
        loadLastBatch(app);
        return ids(lastNetworkRequestedBatch);
    }

    /**
     * Ids the server received on that path, in arrival order; a request without location_id gives
     * 0.
     */
    private String locationIds(String path) {
        return server.received(path).stream().map(r -> r.optLong("location_id")).toList().toString();
    }

    private static String transition(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Transition code 1 is the geofence enter transition; any other code is shown as EXIT.
        return event.getTriggeringGeofences().get(0).getRequestId() + (event.getGeofenceTransition() == 1 ? " ENTER" : " EXIT");
    }

    private static List<Long> ids(List<IMLocation> locations) {
        // Copies the ids while holding the list's lock.
        synchronized (locations) {
            return locations.stream().map(l -> l.locationId).toList();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("M2MSvcConfig", Context.MODE_PRIVATE);
    }

    private static Location at(double lat, double lon, float accuracy) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }

    private static Map<Object, LocationRequest> requests() {
        return LocationServices.FusedLocationApi.getRequests(mGoogleApiClient);
    }

    private static void mock(Location location) {
        LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient, location);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
