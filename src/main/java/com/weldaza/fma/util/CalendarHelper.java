/*
 * Puts booked classes and workshops into the device calendar through the CalendarContract
 * provider, and takes them out again by matching title and start time. It also arms and disarms
 * AlarmManager alarms that send a review broadcast to AlarmReceiver when a booked visit ends. On
 * the calendar path, callers turn ClassTypeObject lists (via toEvents) or a ClassSchedule into
 * CalendarEvent values. addEvents then writes them to the first calendar the user may write to,
 * adds a reminder row when the settings ask for one, and shows a dialog. Scheduling and cancelling
 * a review both rebuild the same PendingIntent from the same arguments and the signed-in user.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Html;

import com.weldaza.fma.geofence.AlarmReceiver;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Calendar work: booked classes, workshops and appointments go into (and out of) the device
 * calendar (with the reminder the settings ask for), the review request of a booked visit is
 * scheduled for its end, and date fields are cleared to midnight.
 */
public final class CalendarHelper {

    /** An event for the device calendar. */
    public static class CalendarEvent {
        private String title;
        private Date start;
        /**
         * A null end is allowed; addEvents then stores the start as the end, giving a zero-length
         * event.
         */
        private Date end;
        private String location;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Date getStart() {
            return start;
        }

        public void setStart(Date start) {
            this.start = start;
        }

        public Date getEnd() {
            return end;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }
    }

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private CalendarHelper() {
    }

    /** Sets the time of day to midnight (hour, minute, second and millisecond to 0). */
    public static void clearTime(Calendar calendar) {
        // Only the time-of-day fields change, and HOUR_OF_DAY is used so AM/PM plays no part:
        // 15:42:10.500 becomes 00:00:00.000 on the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // region device calendar

    public static void addToCalendar(Activity activity, List<ClassTypeObject> classes, DialogInterface.OnClickListener listener) {
        // A null list becomes an empty one in toEvents, so nothing is inserted and the user sees
        // the unavailable message.
        addEvents(toEvents(classes), activity, listener);
    }

    /** A workshop goes in as its first session (start date, start to end time). */
    public static void addToCalendar(Activity activity, ClassSchedule schedule, DialogInterface.OnClickListener listener) {
        CalendarEvent event = new CalendarEvent();
        // The name is run through Html.fromHtml so markup stays out of the calendar title; with no
        // description the title is empty.
        event.setTitle(schedule.getClassDescription() != null ? plain(schedule.getClassDescription().getName()) : "");
        // Start and end are both placed on the start date, so only the first session is written:
        // start date D, start 18:00 and end 19:30 give D 18:00 to D 19:30.
        event.setStart(onDay(schedule.getStartDate(), schedule.getStartTime()));
        event.setEnd(onDay(schedule.getStartDate(), schedule.getEndTime()));
        if (schedule.getLocation() != null) {
            event.setLocation(schedule.getLocation().getName());
        }
        List<CalendarEvent> events = new ArrayList<>();
        events.add(event);
        addEvents(events, activity, listener);
    }

    /** Writes the events into the device's first writable calendar, then tells the user. */
    public static void addEvents(List<CalendarEvent> events, Activity activity, DialogInterface.OnClickListener listener) {
        ContentResolver resolver = activity.getContentResolver();
        // Returns -1 when no calendar qualifies; the loop below is then skipped and the
        // unavailable message is shown.
        long calendarId = findCalendar(resolver);
        // the reminder the settings ask for, in minutes before the start ("0" = none)
        int reminder = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.preference_key_calendar_reminder), "0"));
        // Counts only rows the provider accepted; this count alone picks the dialog text.
        int added = 0;
        if (calendarId >= 0) {
            for (CalendarEvent event : events) {
                // An event with no start cannot be placed, so it is skipped and does not count as
                // added.
                if (event.getStart() == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                values.put(CalendarContract.Events.TITLE, event.getTitle());
                values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
                values.put(CalendarContract.Events.DTSTART, event.getStart().getTime());
                values.put(CalendarContract.Events.DTEND, (event.getEnd() != null ? event.getEnd() : event.getStart()).getTime());
                // Times are stored as epoch milliseconds; the Calendar provider requires a time
                // zone for timed events, and the device default is used.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                Uri uri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                // A null URI means the provider refused the row, so no reminder is attached and
                // the count stays the same.
                if (uri != null) {
                    added++;
                    if (reminder > 0) {
                        ContentValues alert = new ContentValues();
                        // The new event's id is the last path segment of the returned URI, and the
                        // reminder row refers to it.
                        alert.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(uri));
                        alert.put(CalendarContract.Reminders.MINUTES, reminder);
                        alert.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                        resolver.insert(CalendarContract.Reminders.CONTENT_URI, alert);
                    }
                }
            }
        }
        // The dialog says the events were added if at least one insert worked, even if others
        // failed; with an empty list or no calendar it reports the calendar as unavailable.
        new DialogHelper(activity).showDialog(activity.getString(added > 0 ? R.string.calendar_events_added
                : R.string.calendar_unavailable), listener);
    }

    public static void removeFromCalendar(Activity activity, List<ClassTypeObject> classes, DialogInterface.OnClickListener listener) {
        removeEvents(toEvents(classes), activity, listener);
    }

    /** Deletes the events (same title and start) from the device calendars, then tells the user. */
    public static void removeEvents(List<CalendarEvent> events, Activity activity, DialogInterface.OnClickListener listener) {
        ContentResolver resolver = activity.getContentResolver();
        for (CalendarEvent event : events) {
            if (event.getStart() != null) {
                // Deletes every matching row in any calendar, matched exactly on title and start
                // millis, so the title must be HTML-stripped the same way as on insert.
                resolver.delete(CalendarContract.Events.CONTENT_URI,
                        CalendarContract.Events.TITLE + " = ? AND " + CalendarContract.Events.DTSTART + " = ?",
                        new String[]{event.getTitle(), String.valueOf(event.getStart().getTime())});
            }
        }
        // The removed message is shown whether or not any row matched.
        new DialogHelper(activity).showDialog(activity.getString(R.string.calendar_events_removed), listener);
    }

    /**
     * Class events carry no location, and their dates are used as given.
     */
    private static List<CalendarEvent> toEvents(List<ClassTypeObject> classes) {
        List<CalendarEvent> events = new ArrayList<>();
        if (classes != null) {
            for (ClassTypeObject classObject : classes) {
                CalendarEvent event = new CalendarEvent();
                event.setTitle(plain(classObject.getName()));
                event.setStart(classObject.getStartDate());
                event.setEnd(classObject.getEndDate());
                events.add(event);
            }
        }
        return events;
    }

    private static long findCalendar(ContentResolver resolver) {
        // CAL_ACCESS_CONTRIBUTOR or higher means events may be written; no sort order is given, so
        // "first" is whatever row the provider returns first.
        Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
                new String[]{String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)}, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // An empty cursor yields -1, and the finally block closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private static Date onDay(Date day, Date time) {
        // If either part is missing, the other is returned unchanged, so the result is null only
        // when both are null.
        if (day == null || time == null) {
            return day != null ? day : time;
        }
        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(day);
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(time);
        // The date comes from day and the hour and minute from time, both read in the default time
        // zone: day D at 00:00 and time 07:45:30 give D 07:45:00.000.
        dayCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        dayCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        dayCal.set(Calendar.SECOND, 0);
        dayCal.set(Calendar.MILLISECOND, 0);
        return dayCal.getTime();
    }

    private static String plain(String html) {
        // fromHtml drops tags and decodes entities, so "Yoga &amp; Core" becomes "Yoga & Core";
        // null gives an empty string.
        return html != null ? Html.fromHtml(html).toString() : "";
    }

    // endregion

    // region review requests (an alarm at the visit's end raises the review notification)

    public static void scheduleReviewNotification(Context context, long classId, int masterLocationId, String gymName, Date endDate) {
        scheduleReview(context, ReviewEvent.ReviewEventType.CLASS, classId, masterLocationId, gymName, endDate);
    }

    public static void cancelReviewNotification(Context context, long classId, int masterLocationId, String gymName, Date endDate) {
        // The end date is not needed to cancel, because the alarm is found from type, id, location
        // and gym name.
        cancelReview(context, ReviewEvent.ReviewEventType.CLASS, classId, masterLocationId, gymName);
    }

    public static void addBookedEvent(Context context, long appointmentId, int masterLocationId, String gymName, Date endDate) {
        scheduleReview(context, ReviewEvent.ReviewEventType.APPOINTMENT, appointmentId, masterLocationId, gymName, endDate);
    }

    public static void addCancelledEvent(Context context, long appointmentId, int masterLocationId, String gymName, Date endDate) {
        cancelReview(context, ReviewEvent.ReviewEventType.APPOINTMENT, appointmentId, masterLocationId, gymName);
    }

    private static void scheduleReview(Context context, ReviewEvent.ReviewEventType type, long id, int masterLocationId,
                                       String gymName, Date endDate) {
        // Nothing is scheduled when there is no signed-in user or when the end is unknown.
        PendingIntent alarm = reviewAlarm(context, type, id, masterLocationId, gymName);
        if (alarm != null && endDate != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts in wall-clock time and can wake the device; an end already in the
            // past makes the alarm fire right away.
            alarmManager.set(AlarmManager.RTC_WAKEUP, endDate.getTime(), alarm);
        }
    }

    private static void cancelReview(Context context, ReviewEvent.ReviewEventType type, long id, int masterLocationId,
                                     String gymName) {
        PendingIntent alarm = reviewAlarm(context, type, id, masterLocationId, gymName);
        if (alarm != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            alarm.cancel();
        }
    }

    /** The alarm of one review event; equal events share it. Null without a signed-in user. */
    private static PendingIntent reviewAlarm(Context context, ReviewEvent.ReviewEventType type, long id,
                                             int masterLocationId, String gymName) {
        User user = UserSession.getUser();
        if (user == null) {
            return null;
        }
        ReviewEvent event = new ReviewEvent(type, user.getId(), masterLocationId, gymName, (int) id);
        // An explicit intent to AlarmReceiver; the serialized ReviewEvent travels as an extra for
        // the receiver to rebuild.
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(AlarmReceiver.ACTION_REVIEW)
                .putExtra(AlarmReceiver.EXTRA_REVIEW_EVENT, EventSerializer.serialize(event));
        // PendingIntents that differ only in extras count as the same, so the event's hashCode is
        // used as the request code to tell events apart. FLAG_UPDATE_CURRENT replaces the stored
        // extras, and FLAG_IMMUTABLE is required on recent Android versions.
        return PendingIntent.getBroadcast(context, event.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // endregion
}
