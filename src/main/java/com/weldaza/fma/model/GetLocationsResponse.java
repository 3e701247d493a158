/*
 * Reply wrapping the location list; the list itself may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The studio's locations.
 */
public class GetLocationsResponse extends BaseMindBodyResponse {

    private List<Location> locations;

    public List<Location> getLocations() {
        return locations;
    }
}
