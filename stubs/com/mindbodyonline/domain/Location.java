/*
 * Stand-in: a studio location as the SDK knows it (outside SDK, not available).
 */
package com.mindbodyonline.domain;

public class Location {
    private int id;
    private String name;
    private int siteId;

    public Location(int id, String name, int siteId) {
        this.id = id;
        this.name = name;
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public int getSiteId() {
        return siteId;
    }
}
