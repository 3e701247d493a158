// Stand-in: Google Maps LatLng (only AndroidX builds of maps are served), as ContactFragment uses it.
package com.google.android.gms.maps.model;

import java.util.Locale;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given here; Google Maps clamps latitude and wraps longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }
}
