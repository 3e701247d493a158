/*
 * Read-only gym contact card that implements SiteComponent through its site and location ids, so
 * it can be passed wherever a site-scoped item is expected. Opening hours are one free-text string
 * per weekday, kept as given; nothing here parses them.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.core.SiteComponent;

import java.io.Serializable;
import java.util.List;

/**
 * A gym's contact card: its studio site and location, address and position, opening hours per
 * day, and the ways to reach it.
 */
public class Contact implements SiteComponent, Serializable {
    /**
     * Both ids are strings here, unlike the numeric ids in Gym, so compare them as text or convert
     * them first.
     */
    private String siteid;
    private String locationid;
    private String title;
    private String address;
    private String address2;
    /**
     * Boxed, so latitude and longitude may each be null; check both before unboxing into a double
     * or building a map position, or a NullPointerException follows.
     */
    private Double latitude;
    private Double longitude;
    private String monday;
    private String tuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    private String comments;
    private String phone;
    private String email;
    private String website;
    /**
     * Like every object field here it may be null; check before iterating.
     */
    private List<ExtraLink> extraLinks;

    @Override
    public String getSiteid() {
        return siteid;
    }

    @Override
    public String getLocationid() {
        return locationid;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getMonday() {
        return monday;
    }

    public String getTuesday() {
        return tuesday;
    }

    public String getWednesday() {
        return wednesday;
    }

    public String getThursday() {
        return thursday;
    }

    public String getFriday() {
        return friday;
    }

    public String getSaturday() {
        return saturday;
    }

    public String getSunday() {
        return sunday;
    }

    public String getComments() {
        return comments;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public List<ExtraLink> getExtraLinks() {
        return extraLinks;
    }
}
