package com.nortafen.m2m;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationServices;
import com.nortafen.m2m.data.Constants_BuildGenerated;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part for the M2M SDK: points the SDK at the API host stand-in, initialises,
 * starts, changes settings, lists places and checks in, printing what each call gave.
 */
@RunWith(RobolectricTestRunner.class)
public class M2MExample {

    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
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

    private static void locationStep(Application app, ApiServerStandIn server) throws Exception {
        shadowOf(app).clearStartedServices();
        M2MBeaconMonitor.setOptInForGeofencing(true);
        LocationFixService service = Robolectric.buildService(LocationFixService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Location here = new Location("fused");
        here.setLatitude(40.7128);
        here.setLongitude(-74.0060);
        LocationServices.FusedLocationApi.setMockLocation(LocationFixService.mGoogleApiClient, here);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        print("places asked for: " + server.awaitRequest(Constants_BuildGenerated.GEOFENCE_GETLOCATIONS_PATH, 5000));
        Intent entry = null;
        for (int i = 0; entry == null && i < 250; i++) {
            Thread.sleep(20);
            entry = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(LocationStateIntentService.class, entry).create().startCommand(0, 1);
        print("geofence entry reported: " + server.awaitRequest(Constants_BuildGenerated.LOCATION_NOTIFY_PATH, 5000));
    }

    private static void print(String line) {
        System.out.println("[M2M example] " + line);
    }

    private static void pushActions(Application app) throws Exception {
        String config = "{\"actions\":[{\"type\":\"config\",\"interstitial_url\":\"https://ads.test/i\"},{\"type\":\"no_such\"}]}";
        print("config push handled: " + M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("m2m", config)));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        M2MWebView ad = M2MWebView.instance(app);
        print("ad url saved: " + M2MSvcConfig.instance(app).getAdUrl() + ", web view " + ad.getState());
        String queue = "{\"actions\":[{\"type\":\"queue_interstitial\"}]}";
        print("interstitial push handled: " + M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("m2m", queue)));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ad).getWebViewClient().onPageFinished(ad, ad.getUrl());
        Thread.sleep(500);
        Intent shown = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(M2MWebViewActivity.class, shown).setup().get();
        print("interstitial shown: " + activity.getClass().getSimpleName() + ", web view " + ad.getState());
        activity.onBackPressed();
        print("closed: " + answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServerStandIn server = ApiServerStandIn.start();
        server.addPlace(1, "Corner Store", 40.7128, -74.0060, 100);
        server.addPlace(2, "Market Hall", 40.7306, -73.9352, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("host", server.hostAndPort()).commit();

        try {
            M2MBeaconMonitor.getConfig();
        } catch (RuntimeException e) {
            print("getConfig before initApplication: " + e.getMessage());
        }
        print("version: " + M2MBeaconMonitor.getVersion());
        M2MBeaconMonitor.initApplication(app, "example-app-uuid", listener);
        print("device init sent: " + server.awaitRequest(Constants_BuildGenerated.DEVICE_INIT_PATH, 5000));
        print("permission before grant: " + M2MBeaconMonitor.checkLocationPermission());
        print("startService without permission: " + M2MBeaconMonitor.startService());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        print("startService with permission: " + M2MBeaconMonitor.startService());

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
        print("publisher init sent: " + server.awaitRequests(Constants_BuildGenerated.PUBLISHER_INIT_PATH, 4, 5000));

        M2MBeaconMonitor.getAvailableOpps(listener);
        print("available opps: " + answers.poll(5, TimeUnit.SECONDS));
        M2MBeaconMonitor.checkInToOpp("2", listener);
        print("check in to place 2: " + answers.poll(5, TimeUnit.SECONDS));
        M2MBeaconMonitor.checkInToOpp("99", listener);
        print("check in to unknown place 99: " + answers.poll(5, TimeUnit.SECONDS));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        M2MBeaconMonitor.onActivityStart(activity);
        print("own intent: " + M2MBeaconMonitor.isM2MIntent(activity.getIntent().putExtra("m2m_entry", true)));
        // location step
        locationStep(app, server);
        // push step
        pushActions(app);
        M2MBeaconMonitor.onActivityStop(activity);
        M2MBeaconMonitor.stopService(app);
        print("stopped: " + M2MBeaconMonitor.getConfig().isStopped());
        server.stop();
    }
}
