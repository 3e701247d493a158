/*
 * Dispatches two broadcast actions. A review alarm carries a serialized ReviewEvent, which is
 * rebuilt and shown as a notification. A location broadcast carries a fix, which goes to the
 * GeofenceManager singleton. Any other action is ignored.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.weldaza.fma.model.views.ReviewEvent;
import com.mindbodyonline.android.util.EventSerializer;

/**
 * Raises the app's local notifications when their moment comes: a review request when a booked
 * visit has ended (an alarm set by CalendarHelper), and the quick check-in offer when the device
 * is near the studio before a booked visit (location updates requested by GeofenceManager).
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These must match the actions on the intents that schedule the alarm and request location
     * updates, or those broadcasts fall through both branches.
     */
    public static final String ACTION_REVIEW = "com.weldaza.fma.geofence.ACTION_REVIEW";
    public static final String ACTION_LOCATION_UPDATE = "com.weldaza.fma.geofence.ACTION_LOCATION_UPDATE";
    public static final String EXTRA_REVIEW_EVENT = "ReviewEvent";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REVIEW.equals(intent.getAction())) {
            ReviewEvent event = EventSerializer.deserialize(intent.getStringExtra(EXTRA_REVIEW_EVENT), ReviewEvent.class);
            // A null event, whatever the extra held, raises nothing.
            if (event != null) {
                GeofenceNotifier.notifyReviewRequest(context, event);
            }
        } else if (ACTION_LOCATION_UPDATE.equals(intent.getAction())) {
            // Location update broadcasts put the fix under KEY_LOCATION_CHANGED. A broadcast
            // without it, such as a provider status change, is ignored.
            Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            if (location != null) {
                GeofenceManager.getInstance(context).onLocationChanged(location);
            }
        }
    }
}
