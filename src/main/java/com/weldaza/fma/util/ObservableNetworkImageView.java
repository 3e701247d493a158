/*
 * Extends Volley's NetworkImageView so that one listener hears about each load. A non-null bitmap
 * counts as success. The view's own error drawable, installed in the constructor, counts as
 * failure.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that reports the outcome of its load. A loaded bitmap arrives through
 * setImageBitmap; a failed load shows the marker error drawable, which is reported as a failure.
 */
public class ObservableNetworkImageView extends NetworkImageView {

    /**
     * A transparent ColorDrawable used only as a marker. Failure is detected by identity, so no
     * other drawable can be mistaken for it.
     */
    private final Drawable errorMarker = new ColorDrawable(0);
    private ImageDownloadListener listener;

    public ObservableNetworkImageView(Context context) {
        this(context, null);
    }

    public ObservableNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setErrorImageDrawable(errorMarker);
    }

    /**
     * Holds one listener; a later call replaces it, and null stops the reports.
     */
    public void setResponseListener(ImageDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null && listener != null) {
            listener.onImageLoaded();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable == errorMarker && listener != null) {
            listener.onImageFailed();
        }
    }
}
