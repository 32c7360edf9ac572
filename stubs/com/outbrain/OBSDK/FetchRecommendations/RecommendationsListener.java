// Stand-in for the Outbrain SDK's fetch callback.
package com.outbrain.OBSDK.FetchRecommendations;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
    void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendationsResponse);

    void onOutbrainRecommendationsFailure(Exception exception);
}
