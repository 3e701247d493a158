// Stand-in: Google Maps MarkerOptions, as ContactFragment calls it (including its obfuscated a).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String a;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        // A null position is kept here, while Google Maps throws IllegalArgumentException for it.
        this.position = position;
        return this;
    }

    public MarkerOptions a(String value) {
        this.a = value;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
