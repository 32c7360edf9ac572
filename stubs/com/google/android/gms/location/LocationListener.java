/* Stand-in for Play services' LocationListener: receives fixes on the main looper. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
