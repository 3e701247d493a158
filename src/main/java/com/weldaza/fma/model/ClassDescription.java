/*
 * Describes a class or workshop. It is stored inside ClassData and ClassSchedule, and their
 * parcelling serializes it along with them, which is why it implements Serializable.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * What a class or workshop is: its name, description and prerequisites.
 */
public class ClassDescription implements Serializable {

    private Integer id;
    private String name;
    private String description;
    private String prereq;
    private Integer programId;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrereq() {
        return prereq;
    }

    public Integer getProgramId() {
        return programId;
    }
}
