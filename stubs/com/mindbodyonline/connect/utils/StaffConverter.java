/*
 * Stand-in: the SDK's converters from the studio API's staff and visits to its own (outside
 * SDK, not available).
 */
package com.mindbodyonline.connect.utils;

import com.mindbodyonline.domain.Staff;
import com.mindbodyonline.domain.Visit;

public final class StaffConverter {
    private StaffConverter() {
    }

    public static Staff toDomainStaff(com.weldaza.fma.model.Staff staff) {
        if (staff == null) return null;
        return new Staff(staff.getId() == null ? 0 : staff.getId(), staff.getFirstName(), staff.getLastName(), staff.getImageUrl(), false);
    }

    public static Visit convertVisit(com.weldaza.fma.model.Visit visit) {
        return new Visit(visit.getId(), visit.isSignedIn());
    }
}
