/*
 * Stand-in: a province / state of the SDK's region list (outside SDK, not available); shown by
 * name in spinners.
 */
package com.mindbodyonline.domain;

public class WorldRegionProvince {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
