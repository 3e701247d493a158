/*
 * Stand-in: the sales SDK's handle of a catalog feed the server built: its id and lifetime.
 */
package com.mindbodyonline.android.api.sales.model.pos.packages;

public class CatalogFeedReference {
    private String catalogFeedId;
    private int expiresIn;

    public String getCatalogFeedId() {
        return catalogFeedId;
    }

    /** Seconds until the feed expires. */
    public int getExpiresIn() {
        return expiresIn;
    }
}
