/*
 * Stand-in: the sales SDK's page of a catalog feed: the items and packages from skip on, the
 * feed's total count, and whether the server is still building the feed.
 */
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import java.util.Calendar;
import java.util.List;

public class CatalogFeedResponse {
    private String catalogFeedId;
    private String status;
    private int count;
    private int skip;
    private Integer expiresIn;
    private List<CatalogItemOrPackageContainer> items;
    private transient Calendar expirationDate;

    public String getCatalogFeedId() {
        return catalogFeedId;
    }

    public void setCatalogFeedId(String catalogFeedId) {
        this.catalogFeedId = catalogFeedId;
    }

    public int getCount() {
        return count;
    }

    public int getSkip() {
        return skip;
    }

    public List<CatalogItemOrPackageContainer> getItems() {
        return items;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }

    public boolean requestPending() {
        return "Pending".equals(status);
    }

    /** The feed expires expiresIn seconds from now; marginSeconds earlier is taken as its end. */
    public void setExpirationTime(int expiresIn, int marginSeconds) {
        expirationDate = Calendar.getInstance();
        expirationDate.add(Calendar.SECOND, expiresIn - marginSeconds);
    }

    public Calendar getExpirationDate() {
        return expirationDate;
    }
}
