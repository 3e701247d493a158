/*
 * Carries only a boxed id, which stays null unless filled.
 */
package com.weldaza.fma.model;

/**
 * A room or piece of equipment an appointment occupies.
 */
public class Resource {

    private Integer id;

    public Integer getId() {
        return id;
    }
}
