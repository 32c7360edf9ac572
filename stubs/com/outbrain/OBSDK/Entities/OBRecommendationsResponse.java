// Stand-in for the Outbrain SDK's answer to a fetch: the recommendations in order.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;
import java.util.List;

public class OBRecommendationsResponse {
    private final ArrayList<OBRecommendation> all;

    public OBRecommendationsResponse(List<OBRecommendation> all) {
        this.all = new ArrayList<>(all);
    }

    public ArrayList<OBRecommendation> getAll() {
        return all;
    }
}
