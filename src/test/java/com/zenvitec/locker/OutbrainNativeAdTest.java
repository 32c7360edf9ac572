/*
 * Robolectric tests of OutbrainNativeAd, which fills one native ad from an Outbrain
 * recommendations fetch and handles its clicks, adchoice view and viewability view.
 * Outbrain.answerNext and failNext set how the next fetch ends, and Outbrain's static fields keep
 * the last publisher id and request for checks. BuzzLocker.init runs first; the unpaid click's
 * ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK and the adchoice drawable match what its
 * landing() and getImageResourceOnAdchoice() give. Each event the listener gets is recorded as a
 * string in events.
 */
package com.zenvitec.locker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.outbrain.OBSDK.Entities.OBDisclosure;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.Viewability.OBTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutbrainNativeAdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NativeAdAuth auth = new NativeAdAuth("PUB", "https://site.test/page", "SDK_1");
    private final List<String> events = new ArrayList<>();
    private OutbrainNativeAd ad;

    @Before
    public void setUp() {
        BuzzLocker.init(app);
        ad = new OutbrainNativeAd(app);
        ad.setListener(new NativeAdBase.Listener() {
            public void onLoadSuccess(NativeAdBase a, String advertiser, String content) {
                events.add("success " + advertiser + "|" + content);
            }

            public void onLoadError(NativeAdBase a) {
                events.add("error");
            }
        });
    }

    /**
     * The name goes into the title and both URLs, so a check can tell which recommendation the ad
     * used; the content carries markup to show where it is stripped.
     */
    private static OBRecommendation rec(String name, boolean paid, OBDisclosure disclosure) {
        return new OBRecommendation(name, "Some <i>news</i>", "https://img.test/" + name, "https://go.test/" + name, paid, disclosure);
    }

    /**
     * The fetch result arrives on the main looper, so the load only ends after idle().
     */
    private void load(OBRecommendation... recs) {
        Outbrain.answerNext(new OBRecommendationsResponse(Arrays.asList(recs)));
        ad.load(auth);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loadFillsTheAdFromTheFirstRecommendation() {
        // Only the first of the two recommendations is used: the listener gets the raw name and
        // content with their tags, the getters give them with tags stripped, and the cover URL
        // keeps the raw name.
        load(rec("<b>acme</b>", false, null), rec("other", true, null));
        assertEquals("PUB", Outbrain.publisherId);
        assertEquals("https://site.test/page", Outbrain.lastRequest.url);
        assertEquals("SDK_1", Outbrain.lastRequest.widgetId);
        assertEquals(Arrays.asList("success <b>acme</b>|Some <i>news</i>"), events);
        assertEquals("acme", ad.getTitle());
        assertEquals("Some news", ad.getDescription());
        // The icon URL is not taken from any of the recommendation's fields.
        assertEquals("ticon://A", ad.getIconUrl());
        assertEquals("https://img.test/<b>acme</b>", ad.getCoverUrl());
    }

    @Test
    public void noRecommendationOrAThrowingRegisterGivesLoadError() {
        // An empty response ends in a load error; an empty publisher id fails at once, since its
        // error is recorded without idling the looper.
        load();
        assertFalse(ad.loaded);
        ad.load(new NativeAdAuth("", "https://site.test/page", "SDK_1"));
        assertEquals(Arrays.asList("error", "error"), events);
        assertFalse(ad.loaded);
    }

    @Test
    public void fetchFailureLeavesItUnloadedWithLoadError() {
        // A failed fetch after a good one clears the earlier ad: not loaded, an empty title rather
        // than "acme", and no adchoice view.
        load(rec("acme", false, null));
        Outbrain.failNext(new Exception("offline"));
        ad.load(auth);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.loaded);
        assertEquals("", ad.getTitle());
        assertNull(ad.getAdchoiceView());
        assertEquals("error", events.get(1));
    }

    @Test
    public void paidClickOpensACustomTabUnpaidLands() {
        // A paid recommendation opens a Custom Tab intent carrying EXTRA_SESSION; an unpaid one
        // gets a plain ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK.
        load(rec("paid", true, null));
        ad.click();
        Intent tab = started();
        assertEquals("https://go.test/paid", tab.getDataString());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        load(rec("free", false, null));
        ad.click();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://go.test/free", view.getDataString());
        assertFalse(view.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void paidRtbAdchoiceOpensItsDisclosureOthersTheAboutPage() {
        // Before any load there is no adchoice view; a paid recommendation with a disclosure opens
        // the disclosure's click URL.
        assertNull(ad.getAdchoiceView());
        load(rec("rtb", true, new OBDisclosure("drawable://" + R.drawable.buzz_adchoice, "https://disclose.test")));
        ad.getAdchoiceView().performClick();
        assertEquals("https://disclose.test", started().getDataString());
        // A paid recommendation without a disclosure shows the buzz_adchoice image, which opens
        // Outbrain.ABOUT_URL.
        load(rec("plain", true, null));
        View about = ad.getAdchoiceView();
        assertEquals(R.drawable.buzz_adchoice, shadowOf(((ImageView) about).getDrawable()).getCreatedFromResId());
        about.performClick();
        assertEquals(Outbrain.ABOUT_URL, started().getDataString());
    }

    @Test
    public void registerViewAddsTheViewabilityViewAndUnregisterRemovesIt() {
        FrameLayout container = new FrameLayout(app);
        // Registering fails before a load; after one, the container gets an OBTextView as its
        // first child with the auth's placement id and referrer URL, and unregistering removes it
        // again.
        assertFalse(ad.registerView(container));
        load(rec("acme", false, null));
        assertTrue(ad.registerView(container));
        OBTextView view = (OBTextView) container.getChildAt(0);
        assertEquals("SDK_1", view.widgetId);
        assertEquals("https://site.test/page", view.url);
        ad.unregisterView();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void sponsoredIconIdIsFound() {
        // The id must be the R id of buzz_outbrain_sponsored_logo.
        assertEquals(R.drawable.buzz_outbrain_sponsored_logo, ad.getSponsoredIconResourceId());
    }
}
