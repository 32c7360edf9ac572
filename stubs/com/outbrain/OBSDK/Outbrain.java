// Stand-in for the Outbrain SDK's entry point: a plain ad service whose recommendations come from
// what a run hands it (answerNext / failNext), answered on the main looper as the service would.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Viewability.OBTextView;

public class Outbrain {
    public static final String ABOUT_URL = "https://ads.example/about";
    public static String publisherId;
    public static OBRequest lastRequest;
    private static Object nextAnswer;

    /** The next fetch answers with these recommendations. */
    public static void answerNext(OBRecommendationsResponse response) {
        nextAnswer = response;
    }

    /** The next fetch fails with this exception. */
    public static void failNext(Exception exception) {
        nextAnswer = exception;
    }

    public static void register(Context context, String publisherId) throws OutbrainException {
        if (TextUtils.isEmpty(publisherId))
            throw new OutbrainException("publisher id is empty");
        Outbrain.publisherId = publisherId;
    }

    public static void fetchRecommendations(OBRequest request, final RecommendationsListener listener) {
        lastRequest = request;
        final Object answer = publisherId == null ? new OutbrainException("not registered")
                : nextAnswer != null ? nextAnswer : new OutbrainException("no answer");
        nextAnswer = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer instanceof OBRecommendationsResponse)
                listener.onOutbrainRecommendationsSuccess((OBRecommendationsResponse) answer);
            else
                listener.onOutbrainRecommendationsFailure((Exception) answer);
        });
    }

    public static String getUrl(OBRecommendation recommendation) {
        return recommendation.clickUrl;
    }

    public static String getOutbrainAboutURL(Context context) {
        return ABOUT_URL;
    }

    /** Counts the view for the widget on the page at url. */
    public static void registerOBTextView(OBTextView view, String widgetId, String url) {
        view.widgetId = widgetId;
        view.url = url;
    }
}
