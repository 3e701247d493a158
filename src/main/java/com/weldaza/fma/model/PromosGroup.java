/*
 * Holds a group's id and display name. The id is a primitive, so a missing one reads as 0.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A named group of promos, listed in the navigation drawer.
 */
public class PromosGroup implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
