/*
 * Read-only bundle of one gym's data as the app's backend returns it; each part is a separate
 * object, and any object field may be null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.List;

/**
 * Everything the app's backend knows of one gym: its studio site, settings, schedule tabs,
 * contact card, promo groups, live-edit page and the studio location's settings.
 */
public class GymInfo implements Serializable {
    /**
     * siteId and masterLocationId are primitives, so a missing value reads 0 rather than null, and
     * nothing here tells it apart from a real 0.
     */
    private int siteId;
    private String name;
    private GymSettings settings;
    private Contact contact;
    private List<MBOTab> tabs;
    private List<PromosGroup> promosGroups;
    private GymLiveEdit liveEdit;
    private LocationMBOSettings locationSettings;
    private int masterLocationId;

    public int getSiteId() {
        return siteId;
    }

    public String getName() {
        return name;
    }

    public GymSettings getSettings() {
        return settings;
    }

    public Contact getContact() {
        return contact;
    }

    public List<MBOTab> getTabs() {
        return tabs;
    }

    public List<PromosGroup> getPromosGroups() {
        return promosGroups;
    }

    public GymLiveEdit getLiveEdit() {
        return liveEdit;
    }

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }
}
