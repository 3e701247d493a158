/*
 * Static checks on a Visit's ids and flags. Checks are independent, so one visit can match
 * several.
 */
package com.weldaza.fma.data.network.requests.filters;

import com.weldaza.fma.model.Visit;

/**
 * What a visit is: a class or an appointment, a waitlist place, late-cancelled, or missed.
 */
public final class VisitStatus {

    /**
     * Private, because the class only holds static methods.
     */
    private VisitStatus() {
    }

    public static boolean isClass(Visit visit) {
        // Both null and 0 mean no class, so a visit with classID 0 is not a class. The two
        // appointment and waitlist checks below use the same rule.
        return visit.getClassID() != null && visit.getClassID() != 0;
    }

    public static boolean isAppointment(Visit visit) {
        return visit.getAppointmentID() != null && visit.getAppointmentID() != 0;
    }

    public static boolean isOnWaitlist(Visit visit) {
        return visit.getWaitlistID() != null && visit.getWaitlistID() != 0;
    }

    /** Late-cancelled (an early cancel removes the visit). */
    public static boolean isCancelled(Visit visit) {
        return visit.isLateCancelled();
    }

    /** Not signed in: a missed visit once it is over. */
    public static boolean isNotAttended(Visit visit) {
        // Also true for a visit still to come, because only the signed-in flag is read.
        return !visit.isSignedIn();
    }
}
