/*
 * Static helpers that bring java.util dates to local midnight through Calendar.getInstance, so the
 * default time zone and locale apply, letting grid cells, today and picked days compare equal when
 * they fall on the same day.
 */
package com.weldaza.fma.views.widgets.calendarview;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the month calendar. Days are compared as calendars at local midnight.
 */
final class CalendarDates {

    private CalendarDates() {
    }

    /** Today at midnight, so it equals the grid cell of today. */
    static Calendar now() {
        return toCalendar(stripTime(new Date()));
    }

    static boolean isWeekend(Calendar day) {
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    static boolean isSameDay(Date first, Date second) {
        // Both sides go through stripTime, so 09:15 and 23:40 on one day compare equal.
        return stripTime(first).equals(stripTime(second));
    }

    static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    static Date stripTime(Date date) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Whether weeks start on Monday in the default locale. */
    static boolean isMondayFirst() {
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY;
    }

    static void nextDay(Calendar day) {
        // Changes the given calendar in place, rolling over month and year ends.
        day.add(Calendar.DATE, 1);
    }
}
