/*
 * Adds the perk list to the inherited success and errors fields; perks stays null unless filled.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The perks of a business: those that earn points and those points are redeemed for.
 */
public class PKVGetPerksResponse extends PKVGenericResponse {
    private List<Perk> perks;

    public List<Perk> getPerks() {
        return perks;
    }
}
