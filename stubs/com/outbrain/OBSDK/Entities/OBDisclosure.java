// Stand-in for the Outbrain SDK's disclosure of a paid RTB item: its icon and the page it opens.
package com.outbrain.OBSDK.Entities;

public class OBDisclosure {
    private final String iconUrl;
    private final String clickUrl;

    public OBDisclosure(String iconUrl, String clickUrl) {
        this.iconUrl = iconUrl;
        this.clickUrl = clickUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
