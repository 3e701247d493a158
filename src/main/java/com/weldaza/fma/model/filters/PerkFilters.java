/*
 * Holds static predicates that drop perks without a title or points and find the refer-a-friend
 * perk.
 */
package com.weldaza.fma.model.filters;

import com.weldaza.fma.model.Perk;

import java.util.Locale;

/**
 * Tests on perks for the loyalty screens.
 */
public class PerkFilters {

    /** True for a perk the screens leave out: one without a title or without a point value. */
    public static boolean filterValues(Perk perk) {
        return perk.getTitle() == null || perk.getTitle().trim().isEmpty() || perk.getPoints() <= 0;
    }

    /** True for the perk that earns points by referring a friend. */
    public static boolean filterByTitleReferAFriend(Perk perk) {
        String title = perk.getTitle() == null ? "" : perk.getTitle().toLowerCase(Locale.US);
        // The title is lower-cased in Locale.US first, so both words match in any case and any
        // order.
        return title.contains("refer") && title.contains("friend");
    }
}
