/*
 * Read-only gym entry except for its favorite flag, the one value that can be changed here.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * One gym of the app's list: the studio site and location it stands for.
 */
public class Gym implements Serializable {
    private String id;
    private String name;
    private String studio;
    /**
     * studioID is a plain int, but locationID is boxed and may be null, so unbox it only after a
     * check.
     */
    private int studioID;
    private Integer locationID;
    private String state;
    private String country;
    /**
     * Primitive, so it reads false unless set.
     */
    private boolean favorite;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStudio() {
        return studio;
    }

    public int getStudioID() {
        return studioID;
    }

    public Integer getLocationID() {
        return locationID;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
