/*
 * Wraps the Outbrain SDK as a native ad. load registers the publisher id and fetches
 * recommendations for the auth's referrer URL and placement, and the inner handler keeps the first
 * recommendation or reports an error. The getters derive text and image URLs from that
 * recommendation and return empty strings until it is loaded. click opens the recommendation's
 * URL, and registerView attaches an OBTextView registered with the stored auth. The fields
 * recommendation, adAuth and obTextView are shared by these methods, and adAuth is only set by
 * load.
 */
package com.zenvitec.locker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.OutbrainException;
import com.outbrain.OBSDK.Viewability.OBTextView;

class OutbrainNativeAd extends NativeAdBase {
    static final String className = OutbrainNativeAd.class.getName();
    OBRecommendation recommendation;
    private Context context;
    private NativeAdAuth adAuth;
    private OBTextView obTextView = null;

    public OutbrainNativeAd(Context context) {
        this.context = context;
    }

    /**
     * Loads the SDK class by name, so this returns false instead of failing when the Outbrain
     * library is not on the classpath.
     */
    public static boolean isSdkAvailable() {
        try {
            Class.forName("com.outbrain.OBSDK.Outbrain");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public String getTitle() {
        // The source name may contain HTML, so it is converted to plain text here.
        if (loaded && recommendation != null)
            return Html.fromHtml(recommendation.getSourceName()).toString();
        else
            return "";
    }

    @Override
    public String getCallToAction() {
        if (loaded && recommendation != null) {
        }
        return "";
    }

    @Override
    public String getDescription() {
        if (loaded && recommendation != null)
            return Html.fromHtml(recommendation.getContent()).toString();
        else
            return "";
    }

    @Override
    public String getIconUrl() {
        return "ticon://" + (!getTitle().isEmpty() ? getTitle().substring(0, 1).toUpperCase() : "OB");
    }

    @Override
    public String getCoverUrl() {
        if (loaded && recommendation != null)
            return recommendation.getThumbnail().getUrl();
        else
            return "";
    }

    @Override
    public String getBackgroundColor() {
        return "#231b33";
    }

    @Override
    public String getCallToActionTextColor() {
        return "#b388ff";
    }

    @Override
    public int getSponsoredIconResourceId() {
        int resId = 0;
        try {
            // Looks the drawable up by name in the host package; getIdentifier gives 0 when it is
            // missing, and any exception also leaves 0.
            resId = context.getResources().getIdentifier("buzz_outbrain_sponsored_logo", "drawable", context.getPackageName());
        } catch (Exception ignore) {
        }
        return resId;
    }

    @Override
    public View getAdchoiceView() {
        ImageView adchoiceView = null;
        String clickUrl;
        if (loaded && recommendation != null) {
            String iconUrl = null;
            // Only paid RTB items carry their own disclosure link and icon; all others link to the
            // Outbrain about page and keep iconUrl null, so the local adchoice image is shown.
            if (recommendation.isPaid() && recommendation.isRTB()) {
                clickUrl = recommendation.getDisclosure().getClickUrl();
                iconUrl = recommendation.getDisclosure().getIconUrl();
            } else {
                clickUrl = Outbrain.getOutbrainAboutURL(context);
            }

            if (!TextUtils.isEmpty(clickUrl)) {
                adchoiceView = new ImageView(context);
                // Makes a 25dp square badge with uneven padding on a white background with alpha
                // 0xB2, about 70% opaque.
                int size = Utils.dpToPx(context, 25);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                adchoiceView.setPadding(Utils.dpToPx(context, 5), Utils.dpToPx(context, 2.5f), Utils.dpToPx(context, 2.5f), Utils.dpToPx(context, 5));
                adchoiceView.setLayoutParams(layoutParams);
                adchoiceView.setBackgroundColor(Color.parseColor("#B2FFFFFF"));
                if (iconUrl == null) {
                    adchoiceView.setImageResource(BuzzLocker.getInstance().getImageResourceOnAdchoice());
                } else {
                    ImageLoader.getInstance().displayImage(iconUrl, adchoiceView);
                }

                // The anonymous listener can only capture a final local, so clickUrl is copied
                // here.
                final String landingUrl = clickUrl;
                adchoiceView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BuzzLocker buzzLocker = BuzzLocker.getInstance();
                        buzzLocker.landing(landingUrl);
                    }
                });
            }
        }

        return adchoiceView;
    }

    @Override
    public int getCoverWidth() {
        return 0;
    }

    @Override
    public int getCoverHeight() {
        return 0;
    }

    @Override
    public void load(NativeAdAuth auth) {
        adAuth = auth;
        // Resets loaded so the getters return empty values until a new fetch succeeds.
        loaded = false;
        try {
            // If registration fails, the error is reported and no fetch is made.
            Outbrain.register(context, auth.getPublisherId());
        } catch (OutbrainException ignore) {
            onLoadError();
            return;
        }
        OBRequest request = new OBRequest(auth.getReferrerUrl(), 0, auth.getPlacementId());
        Outbrain.fetchRecommendations(request, new RecommendationsHandler());
    }

    @Override
    public void click() {
        if (recommendation != null) {
            String landingUrl = null;
            // On any Throwable the catch still calls landing, with a null landingUrl if getUrl
            // itself threw.
            try {
                landingUrl = Outbrain.getUrl(recommendation);
                if (recommendation.isPaid()) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.intent.setData(Uri.parse(landingUrl));
                    // NEW_TASK is needed because context is not required to be an Activity.
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(customTabsIntent.intent);
                } else
                    BuzzLocker.getInstance().landing(landingUrl);
            } catch (Throwable ignore) {
                BuzzLocker.getInstance().landing(landingUrl);
            }
        }
    }

    @Override
    public boolean registerView(ViewGroup adContainer) {
        boolean success = false;
        if (recommendation != null) {
            obTextView = new OBTextView(context);
            // This addView overload takes a child index, and MATCH_PARENT's value -1 appends the
            // view at the end.
            adContainer.addView(obTextView, ViewGroup.LayoutParams.MATCH_PARENT);
            success = true;
            // Uses the adAuth stored by load; the recommendation check means a fetch has already
            // succeeded.
            Outbrain.registerOBTextView(obTextView, adAuth.getPlacementId(), adAuth.getReferrerUrl());
        }
        return success;
    }

    @Override
    public void unregisterView() {
        // Detaches the view only if it still has a parent; the reference is kept, and the next
        // registerView replaces it.
        if (obTextView != null && obTextView.getParent() != null) {
            ((ViewGroup) obTextView.getParent()).removeView(obTextView);
        }
    }

    @Override
    public void onFinish() {

    }

    private class RecommendationsHandler implements RecommendationsListener {
        @Override
        public void onOutbrainRecommendationsSuccess(final OBRecommendationsResponse recommendationsResponse) {
            // A null response, a null list or an empty list all count as a load error.
            if (recommendationsResponse == null || recommendationsResponse.getAll() == null ||
                    recommendationsResponse.getAll().size() == 0) {
                onLoadError();
            } else {
                // Only the first recommendation is used, and it replaces any earlier one.
                recommendation = recommendationsResponse.getAll().get(0);
                onLoadSuccess(recommendation.getAdvertiserName(), recommendation.getContent());
            }
        }

        @Override
        public void onOutbrainRecommendationsFailure(final Exception exception) {
            // Clears loaded before reporting, so the getters fall back to empty values after a
            // failed reload.
            loaded = false;
            onLoadError();
        }
    }
}
