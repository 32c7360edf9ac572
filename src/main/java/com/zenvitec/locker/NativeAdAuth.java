package com.zenvitec.locker;

/** What a native ad network needs to load one ad: publisher id, referrer URL and placement id. */
public class NativeAdAuth {
    private final String publisherId;
    private final String referrerUrl;
    private final String placementId;

    public NativeAdAuth(String publisherId, String referrerUrl, String placementId) {
        this.publisherId = publisherId;
        this.referrerUrl = referrerUrl;
        this.placementId = placementId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getReferrerUrl() {
        return referrerUrl;
    }

    public String getPlacementId() {
        return placementId;
    }
}
