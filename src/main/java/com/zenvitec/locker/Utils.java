/*
 * Converts dp to pixels by the display density, rounded; for example, 10 dp at density 1.5 gives
 * 15 px.
 */
package com.zenvitec.locker;

import android.content.Context;

class Utils {
    static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
