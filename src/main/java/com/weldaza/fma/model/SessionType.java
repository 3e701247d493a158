/*
 * Read-only holder apart from setName, which lets a caller replace the shown name.
 * defaultTimeLength is boxed, so an absent length stays null and must be checked before any minute
 * arithmetic.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * An appointment type: what is booked with a staff member and for how long (minutes).
 */
public class SessionType implements Serializable {

    private Integer id;
    private String name;
    private String programName;
    private Integer defaultTimeLength;
    private String description;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProgramName() {
        return programName;
    }

    public Integer getDefaultTimeLength() {
        return defaultTimeLength;
    }

    public String getDescription() {
        return description;
    }
}
