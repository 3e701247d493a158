/*
 * Callbacks for a network image view's load outcome.
 */
package com.weldaza.fma.util;

/**
 * Told when an {@link ObservableNetworkImageView} has shown its image or failed to load it.
 */
public interface ImageDownloadListener {
    void onImageLoaded();

    void onImageFailed();
}
