// Stand-in for the Outbrain SDK's viewability view; Outbrain.registerOBTextView sets what it counts for.
package com.outbrain.OBSDK.Viewability;

import android.content.Context;
import android.widget.TextView;

public class OBTextView extends TextView {
    public String widgetId;
    public String url;

    public OBTextView(Context context) {
        super(context);
    }
}
