// Stand-in: Google Maps OnMapReadyCallback, as ContactFragment implements it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
