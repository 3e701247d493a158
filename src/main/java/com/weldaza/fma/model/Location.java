/*
 * Holds a location's boxed id and site id, its name and two address lines. Only the id can be
 * replaced after construction, and every field stays null until filled.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A studio location (site location).
 */
public class Location implements Serializable {

    private Integer id;
    private String name;
    private Integer siteId;
    private String address;
    private String address2;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Integer getSiteId() {
        return siteId;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }
}
