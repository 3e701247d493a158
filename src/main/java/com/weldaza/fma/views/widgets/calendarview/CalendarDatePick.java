/*
 * Callback through which a month page reports the tapped day.
 */
package com.weldaza.fma.views.widgets.calendarview;

import java.util.Calendar;

/**
 * Observer of the day cells of a {@link CalendarMonthView}: told which day was tapped.
 */
interface CalendarDatePick {
    void onDatePicked(Calendar day);
}
