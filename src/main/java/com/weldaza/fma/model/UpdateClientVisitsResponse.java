/*
 * Adds the visit list to the fields the base response holds; visits stays null unless filled.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The visits a visit update changed.
 */
public class UpdateClientVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits;

    public List<Visit> getVisits() {
        return visits;
    }
}
