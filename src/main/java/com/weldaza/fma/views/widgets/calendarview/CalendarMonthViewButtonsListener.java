/*
 * Callback invoked when a month page's previous or next button is tapped.
 */
package com.weldaza.fma.views.widgets.calendarview;

/**
 * Receives the previous/next month buttons of a {@link CalendarMonthView}.
 */
interface CalendarMonthViewButtonsListener {
    void onPreviousMonth();

    void onNextMonth();
}
