/*
 * Contract for loading one tab's schedule items over a date range. isLoading() and cancel() track
 * and stop the load in progress, and isPaged() tells whether later ranges are worth loading.
 */
package com.weldaza.fma.views.fragments.adapters.schedule;

import java.util.Date;

/**
 * A view onto the studio's schedule for one tab: it loads the items of type T (classes, workshop
 * schedules or appointment types) that fall in a date range, one load at a time.
 */
public interface ScheduleView<T> {

    /** Loads the items from start (inclusive) to end (exclusive). */
    void load(Date start, Date end);

    boolean isLoading();

    void cancel();

    /** Whether a further range can hold more items (false when one load gives everything). */
    boolean isPaged();
}
