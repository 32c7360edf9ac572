// Stand-in for the Outbrain SDK's fetch request: the page URL, the item index and the widget id.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {
    public final String url;
    public final int idx;
    public final String widgetId;

    public OBRequest(String url, int idx, String widgetId) {
        this.url = url;
        this.idx = idx;
        this.widgetId = widgetId;
    }
}
