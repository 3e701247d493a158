/*
 * Reply with a client's visits and a comparator ordering them by start time.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A client's visits.
 */
public class GetVisitsResponse extends BaseMindBodyResponse {

    private List<Visit> visits;

    public List<Visit> getVisits() {
        return visits;
    }

    /** By start time, earliest first; visits without a start go last. */
    public static Comparator<Visit> getVisitComparatorByDate() {
        return new Comparator<Visit>() {
            @Override
            public int compare(Visit lhs, Visit rhs) {
                Date l = lhs.getStartDateTime();
                Date r = rhs.getStartDateTime();
                if (l == null || r == null) {
                    // A visit with no start goes after any that has one, and two such visits
                    // compare equal, so a stable sort such as Collections.sort keeps their order.
                    return l == null ? (r == null ? 0 : 1) : -1;
                }
                return l.compareTo(r);
            }
        };
    }
}
