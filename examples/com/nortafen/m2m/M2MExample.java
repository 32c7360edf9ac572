/*
 * Drives the M2M SDK end to end under Robolectric and prints each result, in this order: point the
 * SDK at a local server, initialise, go through the location permission flow, change settings,
 * list places and check in, walk the device across two places, then handle pushes. The one
 * listener passes every callback into a shared queue, and each step polls that queue. Robolectric
 * only records the services and activities the SDK starts, so the helpers run them by hand.
 * settle() drains the SDK's single background thread and the main looper before a step reads the
 * state that work leaves behind.
 */
package com.nortafen.m2m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.data.Constants_BuildGenerated;
import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.geofence.locations.LocationStateIntentService;
import com.nortafen.m2m.stub.ApiServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part for the M2M SDK: points the SDK at the API host stand-in, initialises, asks
 * for the permission and starts, changes settings, lists places and checks in, moves the device
 * over two places and hands in pushes, printing what each call gave.
 */
@RunWith(RobolectricTestRunner.class)
public class M2MExample {

    /**
     * Filled only by the listener, in the order callbacks arrive. Each poll takes the oldest
     * entry, so a poll can be attributed to a call only if nothing else answered in between. A
     * poll that times out returns null.
     */
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Passed to initApplication, to each request and to the permission results. Errors are stored
     * with an "error " prefix so the printout tells them apart from success JSON.
     */
    private static final M2MListener listener = new M2MListener() {
        @Override
        public void onSuccess(JSONObject response) {
            answers.add(response.toString());
        }

        @Override
        public void engagementDismissed() {
            answers.add("engagement dismissed");
        }

        @Override
        public void onError(JSONObject error) {
            answers.add("error " + error);
        }
    };

    /** Plays the system: runs each service start that the SDK asked for. */
    private static void runStartedServices(Application app, LocationFixService service) {
        Intent intent;
        // Robolectric does not run startService calls; it queues the intents. This loop runs each
        // one and keeps going until the queue is empty, including services started while handling
        // earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each LocationStateIntentService intent gets a freshly built service.
            // LocationFixService intents go to the single instance passed in, so they all reach
            // the same object. Intents for any other component are dropped.
            if (intent.getComponent().getClassName().equals(LocationStateIntentService.class.getName())) {
                Robolectric.buildService(LocationStateIntentService.class, intent).create().startCommand(0, 1);
            } else if (intent.getComponent().getClassName().equals(LocationFixService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        // Runs whatever the started services posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void locationStep(Application app, ApiServerStandIn server) throws Exception {
        // Discards service starts left over from earlier steps so only those caused here are run.
        shadowOf(app).clearStartedServices();
        LocationFixService service = Robolectric.buildService(LocationFixService.class).create().get();
        // Sends the start directly with a bare action intent; the next line prints whether the
        // static client is still null afterwards.
        service.onStartCommand(new Intent(LocationFixService.LOCATION_REQUEST_ACTION), 0, 1);
        print("unsigned intent refused, no client built: " + (LocationFixService.mGoogleApiClient == null));
        // Geofencing opt-in is what makes the SDK request service starts, which the following
        // runStartedServices then executes.
        M2MBeaconMonitor.setOptInForGeofencing(true);
        runStartedServices(app, service);
        // The same coordinates given to places 1 and 2 in run(), in that order.
        double[][] places = {{40.7128, -74.0060}, {40.7306, -73.9352}};
        for (int i = 0; i < places.length; i++) {
            Location here = new Location("fused");
            here.setLatitude(places[i][0]);
            here.setLongitude(places[i][1]);
            // Uses the static client built while the services ran; if it were still null, there
            // would be no client to feed the mock location to.
            LocationServices.FusedLocationApi.setMockLocation(LocationFixService.mGoogleApiClient, here);
            // Waits for notify request number i+1: up to 250 rounds of 20 ms, about 5 s. For
            // example, with i = 1 it loops while the server holds at most one location-notify
            // request.
            for (int t = 0; t < 250 && server.received(Constants_BuildGenerated.LOCATION_NOTIFY_PATH).size() <= i; t++) {
                runStartedServices(app, service);
                Thread.sleep(20);
            }
            // Waits until at least i+1 get-locations requests exist and prints the one for this
            // place.
            print("places asked for: " + server.awaitRequests(Constants_BuildGenerated.GEOFENCE_GETLOCATIONS_PATH, i + 1, 5000).get(i));
            print("geofence entry reported: " + server.last(Constants_BuildGenerated.LOCATION_NOTIFY_PATH));
        }
        // After both moves, waits for the exit notification the server received.
        print("geofence exit reported: " + server.awaitRequest(Constants_BuildGenerated.LOCATION_NOTIFYEXIT_PATH, 5000));
    }

    /** Lets the SDK's background tasks and what they post to the main thread finish. */
    private static void settle() throws InterruptedException {
        // Three rounds, because a finished task can queue further tasks or post to the main
        // thread, and that posted work can queue more background tasks.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // ExecutorUtil runs one task at a time in submission order, so this latch counts down
            // only after every task queued before it has finished; the await gives up after 10 s.
            ExecutorUtil.executeTask(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String line) {
        System.out.println("[M2M example] " + line);
    }

    private static void pushActions(Application app) throws Exception {
        // This intent has no "m2m" extra, which is the case handlePushMessage reports as not
        // handled.
        print("push without payload handled: " + M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("message", "hi")));
        // A config action followed by an action of an unknown type. Actions are queued one by one,
        // so one that fails to parse is logged and skipped without stopping the other.
        String config = "{\"actions\":[{\"type\":\"config\",\"interstitial_url\":\"https://ads.test/i\"},{\"type\":\"no_such\"}]}";
        print("config push handled: " + M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("m2m", config)));
        // Lets the queued action handlers finish before the saved ad URL is read back.
        settle();
        M2MWebView ad = M2MWebView.instance(app);
        print("ad url saved: " + M2MSvcConfig.instance(app).getAdUrl() + ", web view " + ad.getState());
        String queue = "{\"actions\":[{\"type\":\"queue_interstitial\"}]}";
        print("interstitial push handled: " + M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("m2m", queue)));
        settle();
        // Robolectric loads no pages, so the page end is signalled by hand. The client moves the
        // view from LOADING to SETUPCOMPLETE only if the URL is not about:blank.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, ad.getUrl());
        settle();
        // The activity the SDK started for the interstitial; its intent is used to build that
        // activity.
        Intent shown = shadowOf(app).getNextStartedActivity();
        // Building the activity runs its onCreate, which puts the shared web view on screen and
        // marks it DISPLAYED.
        Activity activity = Robolectric.buildActivity(M2MWebViewActivity.class, shown).setup().get();
        print("interstitial shown: " + activity.getClass().getSimpleName() + ", web view " + ad.getState());
        // Back calls finish(), which detaches the view and tells the web view client's listeners
        // to remove the activity.
        activity.onBackPressed();
        // Prints whatever callback arrived next, or null after 5 s.
        print("closed: " + answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server records every request by path; the await calls below read from that record.
        ApiServerStandIn server = ApiServerStandIn.start();
        // Registers places 1 and 2 with the server; locationStep later moves the device to these
        // same coordinates.
        server.addPlace(1, "Corner Store", 40.7128, -74.0060, 100);
        server.addPlace(2, "Market Hall", 40.7306, -73.9352, 0);
        // commit() writes synchronously, so the host is stored before initApplication runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", server.hostAndPort()).commit();

        try {
            // Shows how getConfig behaves before initialisation; if it throws a RuntimeException,
            // its message is printed.
            M2MBeaconMonitor.getConfig();
        } catch (RuntimeException e) {
            print("getConfig before initApplication: " + e.getMessage());
        }
        print("version: " + M2MBeaconMonitor.getVersion());
        // The listener given here is also the one later tied to the interstitial's close.
        M2MBeaconMonitor.initApplication(app, "example-app-uuid", listener);
        print("device init sent: " + server.awaitRequest(Constants_BuildGenerated.DEVICE_INIT_PATH, 5000));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        print("permission before grant: " + M2MBeaconMonitor.checkLocationPermission());
        M2MBeaconMonitor.requestLocationPermission(activity);
        print("permission asked with code: " + shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Reports a denial with the same request code and permission list the grant uses below.
        print("permission denied gives: " + M2MBeaconMonitor.onRequestPermissionResult(107, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}, listener));
        print("startService without permission: " + M2MBeaconMonitor.startService());
        // Grants the permissions in Robolectric, so the permission checks after this line pass.
        shadowOf(app).grantPermissions(asked);
        print("permission granted gives: " + M2MBeaconMonitor.onRequestPermissionResult(107, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}, listener));
        print("startService after the grant: " + M2MBeaconMonitor.startService());

        HashMap<String, String> keywords = new HashMap<>();
        keywords.put("team", "blue");
        M2MBeaconMonitor.setTagKeywords(keywords);
        M2MBeaconMonitor.setPublisherUserId("user-42");
        M2MBeaconMonitor.setOptInForPush(true);
        M2MBeaconMonitor.setPushToken(app, "push-token-1");
        M2MConfig config = M2MBeaconMonitor.getConfig();
        print("config: uuid=" + config.getApplicationUuid() + " user=" + config.getPublisherUserId()
                + " push=" + config.isOptedInForPush() + " token=" + config.getPushToken()
                + " keywords=" + M2MBeaconMonitor.getTagKeywords());
        // Waits until four publisher-init requests have reached the server, then prints them.
        print("publisher init sent: " + server.awaitRequests(Constants_BuildGenerated.PUBLISHER_INIT_PATH, 4, 5000));

        M2MBeaconMonitor.getAvailableOpps(listener);
        // Each poll follows its call, so each printout belongs to the request just made, provided
        // no other callback arrived in between.
        print("available opps: " + answers.poll(5, TimeUnit.SECONDS));
        M2MBeaconMonitor.checkInToOpp("2", listener);
        print("check in to place 2: " + answers.poll(5, TimeUnit.SECONDS));
        M2MBeaconMonitor.checkInToOpp("99", listener);
        print("check in to unknown place 99: " + answers.poll(5, TimeUnit.SECONDS));

        M2MBeaconMonitor.onActivityStart(activity);
        // Adds the "m2m_entry" extra to the activity's own intent and asks whether the SDK counts
        // it as its own.
        print("own intent: " + M2MBeaconMonitor.isM2MIntent(activity.getIntent().putExtra("m2m_entry", true)));
        locationStep(app, server);
        pushActions(app);
        // Leaves the foreground first, then stops the SDK; the config read afterwards shows the
        // stopped flag.
        M2MBeaconMonitor.onActivityStop(activity);
        M2MBeaconMonitor.stopService(app);
        print("stopped: " + M2MBeaconMonitor.getConfig().isStopped());
        // Stops the server after every request above has finished.
        server.stop();
    }
}
