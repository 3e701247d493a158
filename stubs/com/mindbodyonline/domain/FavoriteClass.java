/*
 * Stand-in: a class of a class type the user favours (outside SDK, not available). It is
 * cross-regional when it is held at another site than the one asked from.
 */
package com.mindbodyonline.domain;

public class FavoriteClass extends ClassTypeObject {
    private int classDescriptionId;
    private boolean crossRegional;

    public int getClassDescriptionId() {
        return classDescriptionId;
    }

    public boolean isCrossRegional() {
        return crossRegional;
    }

    /** The status's name, for analytics. */
    public String getStatusEnum() {
        return getStatus().getName();
    }
}
