/*
 * Cuts each free appointment window into fixed-length slots, either at given start times or back
 * to back, and gathers the slots of all windows into one list. slot builds each piece as a new
 * item copying the window's session type, staff and location.
 */
package com.weldaza.fma.model.helpers;

import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Cuts free appointment windows into bookable slots of the session type's length.
 */
public final class ScheduleItemHelper {

    private ScheduleItemHelper() {
    }

    /**
     * With isBookTimeStart the slots start at the active session times (their time of day, on the
     * window's day); otherwise they follow each other from the window's start. A slot must end
     * within its window; each keeps the window's end as its bookable end. Windows whose session
     * type has no length are kept whole.
     */
    public static List<ScheduleItem> splitScheduleItemsByTimeLength(List<ScheduleItem> items, List<Time> activeTimes,
                                                                   boolean isBookTimeStart) {
        List<ScheduleItem> slots = new ArrayList<ScheduleItem>();
        // A null list gives an empty list rather than null.
        if (items == null) {
            return slots;
        }
        for (ScheduleItem item : items) {
            Integer length = item.getSessionType() != null ? item.getSessionType().getDefaultTimeLength() : null;
            // Without a positive length there is nothing to cut, so the window goes into the
            // result unchanged.
            if (length == null || length <= 0) {
                slots.add(item);
                continue;
            }
            // Minutes to milliseconds in long arithmetic; 45 minutes gives 2,700,000.
            long lengthMs = length * 60000L;
            long windowStart = item.getStartDateTime().getTime();
            long windowEnd = item.getEndDateTime().getTime();
            if (isBookTimeStart && activeTimes != null && !activeTimes.isEmpty()) {
                Calendar day = Calendar.getInstance();
                Calendar time = Calendar.getInstance();
                for (Time activeTime : activeTimes) {
                    // The day is reset from the window's start on each pass, because the set calls
                    // below change it.
                    day.setTime(item.getStartDateTime());
                    time.setTime(activeTime.getDateTime());
                    day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
                    day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
                    day.set(Calendar.SECOND, 0);
                    day.set(Calendar.MILLISECOND, 0);
                    long start = day.getTimeInMillis();
                    // A time is used only if the whole slot fits: in a 9:00–10:00 window with
                    // 45-minute slots, 9:00 passes and 9:30 is dropped since it would end at
                    // 10:15.
                    if (start >= windowStart && start + lengthMs <= windowEnd) {
                        slots.add(slot(item, start, lengthMs));
                    }
                }
            } else {
                // Slots follow each other until the next would overrun; a 9:00–10:00 window with
                // 25-minute slots gives 9:00 and 9:25, and the last 10 minutes stay unused.
                for (long start = windowStart; start + lengthMs <= windowEnd; start += lengthMs) {
                    slots.add(slot(item, start, lengthMs));
                }
            }
        }
        return slots;
    }

    private static ScheduleItem slot(ScheduleItem window, long start, long lengthMs) {
        ScheduleItem slot = new ScheduleItem();
        slot.setSessionType(window.getSessionType());
        slot.setStaff(window.getStaff());
        slot.setLocation(window.getLocation());
        slot.setStartDateTime(new Date(start));
        slot.setEndDateTime(new Date(start + lengthMs));
        // The window's own bookable end wins when set; only otherwise is its end used.
        slot.setBookableEndDateTime(window.getBookableEndDateTime() != null
                ? window.getBookableEndDateTime() : window.getEndDateTime());
        return slot;
    }
}
