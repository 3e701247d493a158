// Stand-in: Google Maps BitmapDescriptor, as ContactFragment uses it: holds the marker bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    /**
     * Unlike Google Maps' BitmapDescriptor, this one keeps its bitmap and exposes it through
     * getBitmap.
     */
    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
