/*
 * A comparator for staff lists with a two-level key.
 */
package com.weldaza.fma.model.helpers;

import com.weldaza.fma.model.Staff;

import java.util.Comparator;

/**
 * Orders staff by the studio's sort order, then by name (ignoring case).
 */
public class StaffSortOrderComparator implements Comparator<Staff> {

    @Override
    public int compare(Staff lhs, Staff rhs) {
        // Integer.compare avoids the overflow that subtracting two sort orders could hit.
        int bySortOrder = Integer.compare(lhs.getSortOrder(), rhs.getSortOrder());
        if (bySortOrder != 0) {
            return bySortOrder;
        }
        // Null names compare as empty text, so they go before named staff with the same sort
        // order.
        String l = lhs.getName() != null ? lhs.getName() : "";
        String r = rhs.getName() != null ? rhs.getName() : "";
        return l.compareToIgnoreCase(r);
    }
}
