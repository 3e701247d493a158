/*
 * Each overload takes a display name and start time from its model, looks up the gym name, and
 * passes them to create. create fills the share_event_text template and wraps an ACTION_SEND
 * plain-text intent in a chooser.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.realfc.R;
import com.mindbodyonline.domain.ClassTypeObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * Builds the chooser that shares a class, workshop or appointment as plain text:
 * what, where and when.
 */
public final class ShareHelper {

    private ShareHelper() {
    }

    public static Intent createShareIntent(Activity activity, ScheduleItem scheduleItem) {
        // A missing session type gives an empty name.
        String name = scheduleItem.getSessionType() != null ? scheduleItem.getSessionType().getName() : "";
        return create(activity, name, gymName(activity, SessionManager.getInstance(activity)), scheduleItem.getStartDateTime());
    }

    public static Intent createShareIntent(Activity activity, ClassSchedule schedule) {
        String name = schedule.getClassDescription() != null ? schedule.getClassDescription().getName() : "";
        return create(activity, name, gymName(activity, SessionManager.getInstance(activity)), schedule.getStartDate());
    }

    public static Intent createShareIntent(Activity activity, SessionManager session, ClassTypeObject classObject) {
        return create(activity, classObject.getName(), gymName(activity, session), classObject.getStartDate());
    }

    private static String gymName(Activity activity, SessionManager session) {
        GymInfo info = session != null ? session.getGymInfo() : null;
        // With no session, no gym info or no gym name, the app's name stands in.
        return info != null && info.getName() != null ? info.getName() : activity.getString(R.string.app_name);
    }

    private static Intent create(Activity activity, String name, String gymName, Date start) {
        // A medium date followed by the space-separated short time; a null start gives empty text.
        String when = start != null
                ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(start) + " " + DateFormats.getDateFormat().format(start)
                : "";
        // Html.fromHtml turns markup and entities in the name into plain text. The template takes
        // the name, the gym and the time, in that order.
        String text = activity.getString(R.string.share_event_text, Html.fromHtml(name != null ? name : "").toString(), gymName, when);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The gym name doubles as the subject for apps that use one.
        send.putExtra(Intent.EXTRA_SUBJECT, gymName);
        send.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser makes the system show the app picker every time instead of a remembered
        // default.
        return Intent.createChooser(send, activity.getString(R.string.share_event_title));
    }
}
