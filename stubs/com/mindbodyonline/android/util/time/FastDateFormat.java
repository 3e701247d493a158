/*
 * Stand-in: the SDK's thread-safe date formatter (outside SDK, not available): one pattern,
 * formatted in the default locale and time zone by a fresh SimpleDateFormat per call.
 */
package com.mindbodyonline.android.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FastDateFormat {
    private final String pattern;

    private FastDateFormat(String pattern) {
        this.pattern = pattern;
    }

    public static FastDateFormat getInstance(String pattern) {
        return new FastDateFormat(pattern);
    }

    public String format(Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public String format(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
