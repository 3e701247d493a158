/*
 * Reply holding free schedule items, plus two comparators for sorting them by time or by staff;
 * each call returns a new comparator.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.List;

/**
 * Free appointment windows of the staff for a session type.
 */
public class GetBookableItemsResponse extends BaseMindBodyResponse {

    private List<ScheduleItem> scheduleItems;

    public List<ScheduleItem> getScheduleItems() {
        return scheduleItems;
    }

    /** By start time, then by staff name. */
    public static Comparator<ScheduleItem> getItemComparatorByDateThenStaffName() {
        return new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                int byDate = lhs.getStartDateTime().compareTo(rhs.getStartDateTime());
                // Ties on start time fall to the staff-name order. Example: items at 8:00 Zed,
                // 9:00 Bob and 9:00 alice sort as Zed, alice, Bob, since case is ignored. A null
                // start time throws a NullPointerException.
                return byDate != 0 ? byDate : getItemComparatorByStaffName().compare(lhs, rhs);
            }
        };
    }

    /** By staff name (ignoring case), then by start time; items without staff go last. */
    public static Comparator<ScheduleItem> getItemComparatorByStaffName() {
        return new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                String l = lhs.getStaff() != null ? lhs.getStaff().getName() : null;
                String r = rhs.getStaff() != null ? rhs.getStaff().getName() : null;
                // A null staff or null name sorts after any name: l null with r set gives 1, so
                // lhs goes after; both null gives 0, leaving the start time to decide.
                int byName = l == null || r == null ? (l == null ? (r == null ? 0 : 1) : -1) : l.compareToIgnoreCase(r);
                return byName != 0 ? byName : lhs.getStartDateTime().compareTo(rhs.getStartDateTime());
            }
        };
    }
}
