/*
 * Gives ascending and descending point comparators from one body.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Perk;

import java.util.Comparator;

/**
 * Orders of a perk list by points.
 */
public enum PerkSortOrder {
    POINT_ASC(1), POINT_DESC(-1);

    private final int sign;

    PerkSortOrder(int sign) {
        this.sign = sign;
    }

    public Comparator<Perk> getComparator() {
        return new Comparator<Perk>() {
            @Override
            public int compare(Perk a, Perk b) {
                // The sign flips the result: POINT_DESC with points 10 and 20 gives -1 × -1 = 1,
                // so 20 comes first.
                return sign * Integer.compare(a.getPoints(), b.getPoints());
            }
        };
    }
}
