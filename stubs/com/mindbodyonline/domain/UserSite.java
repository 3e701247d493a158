/*
 * Stand-in: a studio site linked to the SDK user (outside SDK, not available).
 */
package com.mindbodyonline.domain;

public class UserSite {
    private int siteId;
    private String clientId;

    public int getSiteId() {
        return siteId;
    }
}
