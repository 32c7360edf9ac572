/*
 * Simulates an ad-mediation round using OutbrainNativeAd. A response queued with
 * Outbrain.answerNext serves the next load, and the load's result reaches the listener once the
 * main looper runs. The example then prints the ad's fields and clicks both the adchoice view and
 * the ad, printing each activity started. A second load, served an empty response, shows what the
 * fields hold afterwards.
 */
package com.zenvitec.locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.ImageView;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Outbrain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Plays the mediation: loads an ad for an auth, prints its fields, clicks it. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // Runs before the ad is created, so any setup the ad reads already exists.
        BuzzLocker.init(app);
        OutbrainNativeAd ad = new OutbrainNativeAd(app);
        ad.setListener(new NativeAdBase.Listener() {
            public void onLoadSuccess(NativeAdBase a, String advertiser, String content) {
                p("onLoadSuccess: " + advertiser + " / " + content);
            }

            public void onLoadError(NativeAdBase a) {
                p("onLoadError");
            }
        });
        // The auth passed to load(); the same auth is reused for the second load.
        NativeAdAuth auth = new NativeAdAuth("PUB-1", "https://news.example.com/story", "SDK_1");
        // The first title contains markup and an HTML entity, and the second recommendation
        // differs in its boolean field, so the printed fields show how the ad handles them.
        Outbrain.answerNext(new OBRecommendationsResponse(Arrays.asList(
                new OBRecommendation("<b>Acme</b> Travel", "Ten trips &amp; tips", "https://cdn.example.com/1.jpg",
                        "https://acme.example.com/trips", true, null),
                new OBRecommendation("Daily", "Second story", "https://cdn.example.com/2.jpg",
                        "https://daily.example.com", false, null))));
        ad.load(auth);
        // The load's result is posted to the main looper, so it has to run before the fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        p("title: " + ad.getTitle());
        p("description: " + ad.getDescription());
        p("icon: " + ad.getIconUrl());
        p("cover: " + ad.getCoverUrl());
        View adchoice = ad.getAdchoiceView();
        p("adchoice: " + adchoice.getClass().getSimpleName() + ", buzz_adchoice image: "
                + (shadowOf(((ImageView) adchoice).getDrawable()).getCreatedFromResId() == R.drawable.buzz_adchoice));
        adchoice.performClick();
        printStarted("adchoice click");
        ad.click();
        printStarted("ad click");

        // An empty recommendation list for the second load; the print afterwards shows the title
        // and adchoice view that remain.
        Outbrain.answerNext(new OBRecommendationsResponse(Collections.emptyList()));
        ad.load(auth);
        shadowOf(Looper.getMainLooper()).idle();
        p("empty answer: title '" + ad.getTitle() + "', adchoice " + ad.getAdchoiceView());
    }

    private static void p(String s) {
        System.out.println(s);
    }

    private void printStarted(String what) {
        // Takes the next activity start Robolectric recorded. The EXTRA_SESSION extra is what
        // marks a Custom Tabs intent.
        Intent i = shadowOf(app).getNextStartedActivity();
        p(what + " started: " + i.getAction() + " " + i.getData()
                + (i.hasExtra(CustomTabsIntent.EXTRA_SESSION) ? " (custom tab)" : ""));
    }
}
