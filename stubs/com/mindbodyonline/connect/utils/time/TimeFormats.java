/*
 * Stand-in: the SDK's shared date formats (outside SDK, not available).
 */
package com.mindbodyonline.connect.utils.time;

import com.mindbodyonline.android.util.time.FastDateFormat;

public final class TimeFormats {
    /** The date-time format of the SDK's APIs (local time, no zone). */
    public static final FastDateFormat API_DATE_TIME = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss");

    private TimeFormats() {
    }
}
