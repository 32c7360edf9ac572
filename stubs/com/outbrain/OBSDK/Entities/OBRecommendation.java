// Stand-in for the Outbrain SDK's recommendation: one item, paid or organic; a paid RTB item carries
// its own disclosure.
package com.outbrain.OBSDK.Entities;

public class OBRecommendation {
    private final String sourceName;
    private final String content;
    private final OBThumbnail thumbnail;
    public final String clickUrl;
    private final boolean paid;
    private final OBDisclosure disclosure;

    public OBRecommendation(String sourceName, String content, String thumbnailUrl, String clickUrl,
                            boolean paid, OBDisclosure disclosure) {
        this.sourceName = sourceName;
        this.content = content;
        this.thumbnail = new OBThumbnail(thumbnailUrl);
        this.clickUrl = clickUrl;
        this.paid = paid;
        this.disclosure = disclosure;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** The source is who advertises. */
    public String getAdvertiserName() {
        return sourceName;
    }

    public String getContent() {
        return content;
    }

    public OBThumbnail getThumbnail() {
        return thumbnail;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isRTB() {
        return disclosure != null;
    }

    public OBDisclosure getDisclosure() {
        return disclosure;
    }
}
