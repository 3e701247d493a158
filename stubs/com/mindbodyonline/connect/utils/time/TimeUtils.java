/*
 * Stand-in: the SDK's time helpers (outside SDK, not available).
 */
package com.mindbodyonline.connect.utils.time;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {
    private TimeUtils() {
    }

    /** Medium date in the device locale, "" for null. */
    public static String formatDate(Date date) {
        return date == null ? "" : DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
