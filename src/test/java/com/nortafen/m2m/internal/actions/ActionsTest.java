/*
 * Runs action handlers built from JSON and checks their effects on the "M2MSvcConfig" preferences,
 * on the shared M2MWebView and on the activities they start. The web view's page lifecycle is
 * driven by hand: pageLoaded calls the shadow's WebViewClient.onPageFinished and flushes the main
 * looper, so each test decides when a load ends or fails. Display happens off the test thread, so
 * startedActivity polls for the activity a handler starts. Listener events are recorded as
 * strings.
 */
package com.nortafen.m2m.internal.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MListenerInterface;
import com.nortafen.m2m.R;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebView;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.geofence.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    private static final String AD = "https://ads.test/i";
    /**
     * A thread-safe list, since handlers also run on the executor thread described at
     * startedActivity.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final M2MListenerInterface listener = new M2MListenerInterface() {
        public void engagementDismissed() { events.add("dismissed"); }
        public void onError(JSONObject error) { events.add("error " + error); }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static singleton, so each test builds a fresh view with no state or parent
        // left by an earlier test.
        Field instance = M2MWebView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        State.singleton().setContext(app);
        // Tests start in the foreground; queue(false) switches to the background where needed.
        State.singleton().setForeground(app, true);
        // No handler may be left waiting for the foreground from an earlier test.
        State.singleton().setInterstitialActionHandler(null);
        // The library gets the listener through a WeakReference, so it must cope with it being
        // cleared, as collectedListenerIsSkippedOnErrorAndDismiss checks.
        M2MServiceUtil.setAdStatusListener(new WeakReference<>(listener));
    }

    /**
     * The handler class is chosen by the JSON type field; org.json accepts the unquoted keys and
     * single quotes used in the tests' action strings. Idling the main looper afterwards runs
     * whatever the handler posted there.
     */
    private void run(String json) throws Exception {
        ActionHandler handler = ActionHandler.Type.factoryObject(new JSONObject(json));
        handler.setContext(new ActionHandlerContext(app));
        handler.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the offset the config action stores; it is 0 if the offset was never set.
     */
    private int serverOffset() {
        return app.getSharedPreferences("M2MSvcConfig", Context.MODE_PRIVATE).getInt("server_time_offset", 0);
    }

    private M2MWebView web() {
        // Returns the singleton, creating it after setUp cleared it.
        return M2MWebView.instance(app);
    }

    private void config(String url) throws Exception {
        run("{type:'config',interstitial_url:'" + url + "'}");
    }

    /**
     * The ad URL is committed before the queue action runs, so the handler loads AD exactly as
     * saved. The foreground flag decides whether the interstitial is displayed at once or parked.
     */
    private void queue(boolean foreground) throws Exception {
        State.singleton().setForeground(app, foreground);
        M2MSvcConfig config = M2MSvcConfig.instance(app);
        config.setAdUrl(AD);
        config.commit(app);
        run("{type:'queue_interstitial',sniffandtell:true,range_time_before_survey:5}");
    }

    /**
     * Reports the page as finished with the given URL; the handlers treat about:blank differently
     * from the ad URL.
     */
    private void pageLoaded(String url) {
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pageLoaded() {
        // Finishes whatever URL the view last loaded.
        pageLoaded(web().getUrl());
    }

    /** The display handler runs on ExecutorUtil's thread: waits for the activity it starts. */
    private Intent startedActivity(int tries) throws InterruptedException {
        // Polls up to tries times, 10 ms apart, idling the main looper each round because the
        // start is posted there; 200 tries wait about two seconds, and 1 try checks only once.
        for (int i = 0; i < tries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * A config with server_offset 30, debug_log 1 and a URL without a query saves all three, and
     * the URL gains "?os_type=android&relsno=251".
     */
    @Test
    public void configActionAppliedSavedAndWebViewReloaded() throws Exception {
        run("{type:'config',server_offset:30,debug_log:1,interstitial_url:'" + AD + "'}");
        M2MSvcConfig saved = M2MSvcConfig.instance(app);
        assertEquals(30, serverOffset());
        assertTrue(saved.isEnableDebugLog());
        assertEquals(AD + "?os_type=android&relsno=251", saved.getAdUrl());
        // The saved URL is loaded at once, and the view stays LOADING until that page finishes,
        // when it becomes SETUPCOMPLETE.
        assertEquals(saved.getAdUrl(), shadowOf(web()).getLastLoadedUrl());
        assertEquals(M2MWebView.State.LOADING, web().getState());
        pageLoaded();
        assertEquals(M2MWebView.State.SETUPCOMPLETE, web().getState());
    }

    @Test
    public void queuedInterstitialShownWhenForegroundAndDismissed() throws Exception {
        // The activity reads its animation ids from these static fields, which the test sets
        // itself.
        M2MWebViewActivity.slideUpId = R.anim.slide_up;
        M2MWebViewActivity.slideDownId = R.anim.slide_down;
        queue(true);
        // range_time_before_survey from the queue action is stored as the sniff-and-tell survey
        // range.
        assertEquals(5, Config.load(app).getSniffAndTellConfig().range_for_survey);
        assertEquals(AD, shadowOf(web()).getLastLoadedUrl());
        // Nothing is displayed while the page is still loading.
        assertNull(startedActivity(1));
        pageLoaded();
        Intent intent = startedActivity(200);
        assertEquals(M2MWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<M2MWebViewActivity> shown =
                Robolectric.buildActivity(M2MWebViewActivity.class, intent).setup();
        // The activity enters with slide-up and holds the web view. Pressing back detaches the
        // view, exits with slide-down and reports exactly one dismissal.
        assertEquals(R.anim.slide_up, shadowOf(shown.get()).getPendingTransitionEnterAnimationResourceId());
        assertNotNull(web().getParent());
        shown.get().onBackPressed();
        assertNull(web().getParent());
        assertEquals(R.anim.slide_down, shadowOf(shown.get()).getPendingTransitionExitAnimationResourceId());
        assertEquals("[dismissed]", events.toString());
    }

    @Test
    public void displayInBackgroundWaitsInStateUntilForeground() throws Exception {
        // In the background, the loaded interstitial's handler is parked in State instead of being
        // displayed.
        queue(false);
        pageLoaded();
        assertNotNull(State.singleton().getInterstitialActionHandler());
        // A display_interstitial action run in the background parks itself the same way.
        State.singleton().setInterstitialActionHandler(null);
        run("{type:'display_interstitial'}");
        assertNotNull(State.singleton().getInterstitialActionHandler());
        assertNull(startedActivity(20));
        // Coming to the foreground starts the parked display and clears State's handler.
        M2MServiceUtil.onForeground(app);
        assertNotNull(startedActivity(200));
        assertNull(State.singleton().getInterstitialActionHandler());
    }

    @Test
    public void urlQueryJoinedWithAmpersandAndUnchangedOrAbsentUrlNotReloaded() throws Exception {
        // A URL that already has a query gets os_type and relsno joined with '&'.
        config(AD + "?a=1");
        assertEquals(AD + "?a=1&os_type=android&relsno=251", M2MSvcConfig.instance(app).getAdUrl());
        pageLoaded();
        // Repeating the same URL, or running a config with no URL, keeps the saved URL and leaves
        // the view SETUPCOMPLETE, so the page was not reloaded.
        config(AD + "?a=1");
        run("{type:'config',server_offset:5}");
        assertEquals(AD + "?a=1&os_type=android&relsno=251", M2MSvcConfig.instance(app).getAdUrl());
        assertEquals(M2MWebView.State.SETUPCOMPLETE, web().getState());
    }

    @Test
    public void collectedListenerIsSkippedOnErrorAndDismiss() throws Exception {
        // A WeakReference to null acts like a collected listener; the error and the dismissal
        // below must then record nothing and throw nothing.
        M2MServiceUtil.setAdStatusListener(new WeakReference<>(null));
        queue(false);
        shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "net down", AD);
        assertEquals(M2MWebView.State.ERROR, web().getState());
        // After the error, requeuing reloads: the blank page's finish does not display, the ad
        // page's finish does, and back then detaches the view.
        queue(true);
        pageLoaded("about:blank");
        pageLoaded();
        Robolectric.buildActivity(M2MWebViewActivity.class, startedActivity(200)).setup().get().onBackPressed();
        assertNull(web().getParent());
        assertTrue(events.isEmpty());
    }

    @Test
    public void atMostOneDisplayPerQueueHandler() throws Exception {
        queue(true);
        pageLoaded();
        assertNotNull(startedActivity(200));
        config(AD + "2");
        pageLoaded();
        assertNull(startedActivity(20));
    }

    @Test
    public void pageErrorReachesOnErrorThenRequeueIgnoresBlankPageOfReset() throws Exception {
        queue(true);
        shadowOf(web()).getWebViewClient().onReceivedError(web(), -2, "net down", AD);
        pageLoaded();
        assertEquals("[error {\"code\":-2,\"message\":\"net down\"}]", events.toString());
        assertEquals(M2MWebView.State.ERROR, web().getState());
        assertNull(startedActivity(20));
        // Requeuing passes through about:blank, whose finish keeps the view LOADING without
        // display; only the ad page's finish shows the interstitial.
        queue(true);
        pageLoaded("about:blank");
        assertEquals(M2MWebView.State.LOADING, web().getState());
        assertNull(startedActivity(20));
        pageLoaded();
        assertNotNull(startedActivity(200));
    }

    @Test
    public void pushRunsItsActionsSkippingAnUnknownOne() throws Exception {
        String push = "{actions:[{type:'launch_rocket'},{type:'config',server_offset:45}]}";
        assertFalse(M2MBeaconMonitor.handlePushMessage(new Intent()));
        assertTrue(M2MBeaconMonitor.handlePushMessage(new Intent().putExtra("m2m", push)));
        for (int i = 0; i < 200 && serverOffset() != 45; i++) {
            Thread.sleep(10);
        }
        assertEquals(45, serverOffset());
    }
}
