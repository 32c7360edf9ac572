/*
 * Exercises the monitor's public entry points under Robolectric against a local HTTP server that
 * records the requests it receives and serves two places. Before each test, setUp waits for the
 * shared executor and resets the started flag, the activity count and the State context by
 * reflection, then points the "host" preference at the server. Effects are observed through three
 * channels: requests the server received, services Robolectric recorded as started, and the
 * "M2MSvcConfig" preferences. Listener callbacks become strings in a blocking queue, so a test can
 * wait on each one with a timeout.
 */
package com.nortafen.m2m;

import static com.nortafen.m2m.data.Constants_BuildGenerated.CHECKIN_LOCATIONS_AVAILABLE_PATH;
import static com.nortafen.m2m.data.Constants_BuildGenerated.CHECKIN_PATH;
import static com.nortafen.m2m.data.Constants_BuildGenerated.DEVICE_INIT_PATH;
import static com.nortafen.m2m.data.Constants_BuildGenerated.PUBLISHER_INIT_PATH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.stub.ApiServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class M2MBeaconMonitorTest {

    private Application app;
    private ApiServerStandIn server;
    /**
     * Callbacks can arrive after the call that caused them returns, so tests poll this queue with
     * a timeout instead of reading it directly.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Turns each callback into a comparable string: the response JSON text, "dismissed", or "error
     * " plus the code, where optInt gives 0 if the error has no code.
     */
    private final M2MListener listener = new M2MListener() {
        public void onSuccess(JSONObject response) { answers.add(response.toString()); }
        public void engagementDismissed() { answers.add("dismissed"); }
        public void onError(JSONObject error) { answers.add("error " + error.optInt("code")); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lets work queued on the executor by the previous test finish before the static state
        // below is reset.
        drainExecutor();
        // These static fields are reset by reflection, since a static field keeps its value from
        // the earlier test that set it.
        setStatic(M2MBeaconMonitor.class, "started", false);
        setStatic(M2MBeaconMonitor.class, "startedActivities", 0);
        // Nulls the context held by the State singleton, so no test inherits the application set
        // by an earlier one.
        Field context = State.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(State.singleton(), null);
        server = ApiServerStandIn.start();
        // Place 1 sits at (10, 10) and place 2 at (11, 11), each with radius 50;
        // placesAndCheckInReachTheListener stands at (11, 11) and expects place 2 to be listed
        // first.
        server.addPlace(1, "Near", 10.0, 10.0, 50);
        server.addPlace(2, "Far", 11.0, 11.0, 50);
        // commit writes synchronously, so the host is in place before any test calls into the
        // library.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", server.hostAndPort()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Lets queued requests finish before the server goes away, so they cannot fail into the
        // next test.
        drainExecutor();
        server.stop();
    }

    /** The executor runs one task at a time: once this one ran, every earlier request is done. */
    private static void drainExecutor() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ExecutorUtil.executeTask(done::countDown);
        // The 20-second bound keeps a stuck task from hanging the suite; the await result is
        // ignored, so a timeout just lets the test continue.
        done.await(20, TimeUnit.SECONDS);
    }

    /**
     * Reads the persisted flag that records a successful start; it is false when it was never
     * written.
     */
    private boolean didEverStart() {
        return app.getSharedPreferences("M2MSvcConfig", 0).getBoolean("didEverStart", false);
    }

    /**
     * Writes a static field by reflection; passing null as the target works only because the field
     * is static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Fine location is the only permission granted; tests call this just after the point where its
     * absence must still be observed.
     */
    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Consumes started-service intents in order and returns the first one aimed at
     * LocationFixService, or null once the queue is empty; intents for other services are
     * discarded and not seen by later calls.
     */
    private Intent nextLocationIntent() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (LocationFixService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void initApplicationStoresUuidAndSendsDeviceInit() throws Exception {
        // getConfig must throw while the library is uninitialized.
        try {
            M2MBeaconMonitor.getConfig();
            fail("a call before initApplication throws");
        } catch (RuntimeException expected) {
        }
        M2MBeaconMonitor.initApplication(app, "uuid-1", listener);
        assertEquals("uuid-1", M2MBeaconMonitor.getConfig().getApplicationUuid());
        // Device init is sent in the background, so the test waits up to five seconds for the
        // server to receive it with the UUID.
        assertEquals("uuid-1", server.awaitRequest(DEVICE_INIT_PATH, 5000).getString("application_uuid"));
        try {
            // The older init(context, publisher) entry point must throw instead of initializing.
            M2MBeaconMonitor.init(app, "publisher");
            fail("deprecated init throws");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void versionAndOwnIntent() {
        // Compared verbatim, so this assertion changes whenever the library's version string does.
        assertEquals("v2.51.225(2017-09-13T19:33+0000)", M2MBeaconMonitor.getVersion());
        // An intent counts as the library's own when it carries the boolean extra "m2m_entry" set
        // to true; a plain intent does not.
        assertTrue(M2MBeaconMonitor.isM2MIntent(new Intent().putExtra("m2m_entry", true)));
        assertFalse(M2MBeaconMonitor.isM2MIntent(new Intent()));
    }

    @Test
    public void permissionIsRequestedThenGrantStartsService() throws Exception {
        M2MBeaconMonitor.initApplication(app, "uuid-1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        M2MBeaconMonitor.requestLocationPermission(activity);
        // The permission prompt uses request code 107, and the results below are reported with
        // that same code.
        assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Both empty arrays and an explicit denial return false, and neither marks the service as
        // started.
        assertFalse(M2MBeaconMonitor.onRequestPermissionResult(107, new String[0], new int[0], listener));
        assertFalse(M2MBeaconMonitor.onRequestPermissionResult(107, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED}, listener));
        assertFalse(didEverStart());
        grant();
        // Once the permission is granted, a granted result returns true and the started flag is
        // persisted.
        assertTrue(M2MBeaconMonitor.onRequestPermissionResult(107, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED}, listener));
        assertTrue(didEverStart());
    }

    @Test
    public void startNeedsPermissionThenSavesConfigAndSendsPublisherInit() throws Exception {
        M2MBeaconMonitor.initApplication(app, "uuid-2");
        // Without the location permission, startService refuses and returns false.
        assertFalse(M2MBeaconMonitor.startService());
        grant();
        // Opting in while permitted requests a location at once, before startService is called.
        M2MBeaconMonitor.setOptInForGeofencing(true);
        assertEquals(LocationFixService.LOCATION_REQUEST_ACTION, nextLocationIntent().getAction());
        // A successful start persists the flag, clears stopped, sets the slide-up animation id,
        // requests a location again, schedules exactly one GCM task and sends publisher init
        // carrying the geofencing opt-in.
        assertTrue(M2MBeaconMonitor.startService());
        assertTrue(didEverStart());
        assertFalse(M2MBeaconMonitor.getConfig().isStopped());
        assertEquals(R.anim.slide_up, M2MWebViewActivity.slideUpId);
        assertEquals(LocationFixService.LOCATION_REQUEST_ACTION, nextLocationIntent().getAction());
        assertEquals(1, GcmNetworkManager.getInstance(app).getScheduledTasks().size());
        assertTrue(server.awaitRequest(PUBLISHER_INIT_PATH, 5000).getBoolean("opt_in_geofencing"));
    }

    @Test
    public void stopStopsTrackingAndSendsNothingUntilRestarted() throws Exception {
        M2MBeaconMonitor.initApplication(app, "uuid-3");
        grant();
        M2MBeaconMonitor.startService();
        // Waits for the first publisher-init request and keeps the count, so the later checks are
        // relative to it.
        int sent = server.awaitRequests(PUBLISHER_INIT_PATH, 1, 5000).size();
        M2MBeaconMonitor.stopService(app);
        assertTrue(M2MBeaconMonitor.getConfig().isStopped());
        Intent stop;
        // Skips earlier location intents, such as the start's own request, until the stop action
        // turns up.
        while ((stop = nextLocationIntent()) != null && !LocationFixService.LOCATION_STOP_SERVICE.equals(stop.getAction())) {
        }
        assertEquals(LocationFixService.LOCATION_STOP_SERVICE, stop.getAction());
        // While stopped, a setting change must send nothing: a 500 ms wait for one more request
        // still finds only sent requests.
        M2MBeaconMonitor.setPublisherUserId("ignored");
        assertEquals(sent, server.awaitRequests(PUBLISHER_INIT_PATH, sent + 1, 500).size());

        // Restarting clears stopped, and two further publisher-init requests follow.
        assertTrue(M2MBeaconMonitor.startService());
        assertFalse(M2MBeaconMonitor.getConfig().isStopped());
        assertEquals(sent + 2, server.awaitRequests(PUBLISHER_INIT_PATH, sent + 2, 5000).size());
    }

    @Test
    public void settingsReadBackAndPublisherInitCarriesThem() throws Exception {
        M2MBeaconMonitor.initApplication(app, "uuid-4");
        HashMap<String, String> keywords = new HashMap<>();
        keywords.put("k", "v");
        // Keywords are read back as an equal map.
        M2MBeaconMonitor.setTagKeywords(keywords);
        assertEquals(keywords, M2MBeaconMonitor.getTagKeywords());
        M2MBeaconMonitor.setPublisherUserId("user");
        M2MBeaconMonitor.setNotificationDrawableId(7);
        M2MBeaconMonitor.setOptInForPush(true);
        M2MBeaconMonitor.setPushToken(app, "token");
        M2MConfig config = M2MBeaconMonitor.getConfig();
        assertEquals("user", config.getPublisherUserId());
        assertEquals(7, config.getNotificationDrawableId());
        assertTrue(config.isOptedInForPush());
        assertEquals("token", config.getPushToken());
        // The third publisher-init request the server receives already carries the user id, the
        // push token and the keywords set above.
        JSONObject last = server.awaitRequests(PUBLISHER_INIT_PATH, 3, 5000).get(2);
        assertEquals("user", last.getString("publisher_user_id"));
        assertEquals("token", last.getString("push_token"));
        assertEquals("v", last.getJSONObject("keywords").getString("k"));
    }

    @Test
    public void placesAndCheckInReachTheListener() throws Exception {
        M2MBeaconMonitor.initApplication(app, "uuid-5");
        android.location.Location here = new android.location.Location("test");
        here.setLatitude(11.0);
        here.setLongitude(11.0);
        // The places query uses the location stored in State, here (11, 11), so place 2 comes
        // first.
        State.singleton().setLatestLocation(here);
        M2MBeaconMonitor.getAvailableOpps(listener);
        // This is a check on raw JSON text, so it relies on the server's key order and on there
        // being no whitespace.
        assertTrue(answers.poll(5, TimeUnit.SECONDS).startsWith("{\"locations\":[{\"id\":2"));
        // Checking in to place 1 returns its record, and the server received place_id as the
        // string "1".
        M2MBeaconMonitor.checkInToOpp("1", listener);
        assertTrue(answers.poll(5, TimeUnit.SECONDS).contains("\"name\":\"Near\""));
        assertEquals("1", server.last(CHECKIN_PATH).getString("place_id"));
        // An unknown place id reaches onError with the server's 404 status as its code.
        M2MBeaconMonitor.checkInToOpp("99", listener);
        assertEquals("error 404", answers.poll(5, TimeUnit.SECONDS));
        // A forced 500 on the places path reaches onError with code 500.
        server.failPath(CHECKIN_LOCATIONS_AVAILABLE_PATH, 500);
        M2MBeaconMonitor.getAvailableOpps(listener);
        assertEquals("error 500", answers.poll(5, TimeUnit.SECONDS));
        // With the server stopped there is no HTTP status, so the code is -1; the wait is 15
        // seconds to allow for the connection failure.
        server.stop();
        M2MBeaconMonitor.getAvailableOpps(listener);
        assertEquals("error -1", answers.poll(15, TimeUnit.SECONDS));
    }

    @Test
    public void foregroundFollowsTheFirstStartAndTheLastStop() throws Exception {
        M2MBeaconMonitor.initApplication(app, "uuid-6");
        grant();
        // The opt-in starts services; the loop drops every started intent, so only those caused by
        // the activity calls below remain.
        M2MBeaconMonitor.setOptInForGeofencing(true);
        while (shadowOf(app).getNextStartedService() != null) {
        }
        Activity a = Robolectric.buildActivity(Activity.class).get();
        Activity b = Robolectric.buildActivity(Activity.class).get();
        // Two starts count two activities: the last one started becomes current, and only the
        // first start issues a location request.
        M2MBeaconMonitor.onActivityStart(a);
        M2MBeaconMonitor.onActivityStart(b);
        assertTrue(State.singleton().isForeground(app));
        assertEquals(b, State.singleton().getCurrentActivity());
        assertEquals(LocationFixService.LOCATION_REQUEST_ACTION, nextLocationIntent().getAction());
        assertNull(nextLocationIntent());
        // Stopping a, which is not current, leaves b current and the app in the foreground, since
        // one started activity remains.
        M2MBeaconMonitor.onActivityStop(a);
        assertEquals(b, State.singleton().getCurrentActivity());
        assertTrue(State.singleton().isForeground(app));
        // The last stop clears the current activity, leaves the foreground and issues another
        // location request.
        M2MBeaconMonitor.onActivityStop(b);
        assertNull(State.singleton().getCurrentActivity());
        assertFalse(State.singleton().isForeground(app));
        assertEquals(LocationFixService.LOCATION_REQUEST_ACTION, nextLocationIntent().getAction());
    }
}
