/*
 * Formats times of day and names weekdays. The two time wrappers turn a null date into an empty
 * string instead of throwing.
 */
package com.weldaza.fma.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display formats for times of day. Callers split the formatted time on a space to show the hour
 * and the AM/PM marker apart, so the marker is always separated by a plain space.
 */
public final class DateFormats {

    private DateFormats() {
    }

    /** The locale's short time-of-day format, e.g. "7:30 PM" or "19:30". */
    public static DateFormat getDateFormat() {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        if (format instanceof SimpleDateFormat) {
            SimpleDateFormat simple = (SimpleDateFormat) format;
            // Some locale data puts a narrow no-break space (U+202F) or a no-break space (U+00A0)
            // before the marker. A split on a plain space would then give one piece, so both
            // become plain spaces.
            simple.applyPattern(simple.toPattern().replace('\u202F', ' ').replace('\u00A0', ' '));
        }
        return format;
    }

    /** Name of a day of the week, by Calendar constant (Calendar.SUNDAY = 1 ... SATURDAY = 7). */
    public static String getDayOfWeekName(int calendarDay) {
        // getWeekdays() is indexed by the Calendar constants, so calendarDay must be 1 to 7;
        // negative or larger values throw.
        return new DateFormatSymbols().getWeekdays()[calendarDay];
    }

    public static String formatStartTime(Date start) {
        return start != null ? getDateFormat().format(start) : "";
    }

    public static String formatEndTime(Date end) {
        return end != null ? getDateFormat().format(end) : "";
    }
}
