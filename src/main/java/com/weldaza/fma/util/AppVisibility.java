/*
 * Keeps this device's push state in a private preferences file: a random device id, made once and
 * reused for every request, and the key the backend returns on registration.
 * updatePushRegistration and unregisterPush send Volley requests with the session's gym id and
 * that device id, and their callbacks update the stored key, which getKey reads back. The unread
 * flag lives only in memory: setPending writes it and hasUnreadNotifications reads it.
 */
package com.weldaza.fma.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.network.api.requests.PushRegistrationRequest;
import com.weldaza.realfc.R;

import java.util.UUID;

import util.log.Logger;

/**
 * Push state of this device: its registration for the selected gym's push messages at the app's
 * backend (which answers with the key the messages are fetched with) and whether a message arrived
 * that the user has not opened yet.
 */
public final class AppVisibility {

    /**
     * A separate preferences file from the default one that holds the notification setting.
     */
    private static final String PREFS = "AppVisibility";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_PUSH_KEY = "pushKey";

    /**
     * Volatile, because push callbacks and UI code may run on different threads. It is not
     * persisted, so it is false again after the process restarts.
     */
    private static volatile boolean pending;

    private AppVisibility() {
    }

    /**
     * Registers the device for the selected gym and user. Without force this happens only while
     * the notification setting is on; force is for the moment the user turns it on (the setting is
     * stored after this call). Before a gym is selected the device is registered without one; the
     * server gives it the gym it then asks messages of.
     */
    public static void updatePushRegistration(Context context, String userId, boolean force) {
        // The application context is used because the callbacks outlive this call and should hold
        // no activity.
        final Context app = context.getApplicationContext();
        // A setting that was never stored counts as on.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.preference_key_notification), true);
        // May be absent before a gym is selected; it is sent as it is.
        String gymId = SessionManager.getInstance(app).getGymId();
        if (!force && !enabled) {
            return;
        }
        // Passes true where unregistration passes false; the string in the answer is the key that
        // getKey later returns.
        new PushRegistrationRequest(gymId, userId, getDeviceId(app), true, new Response.Listener<String>() {
            @Override
            public void onResponse(String key) {
                // Overwrites any earlier key, so the key from the latest successful registration
                // is the one used.
                prefs(app).edit().putString(KEY_PUSH_KEY, key).apply();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(error, "Push registration failed");
            }
        }).execute();
    }

    /** Stops the push messages of this device and forgets its key. */
    public static void unregisterPush(Context context) {
        final Context app = context.getApplicationContext();
        // The key is dropped before the request, so getKey returns "" at once even if the request
        // fails; success removes it a second time.
        prefs(app).edit().remove(KEY_PUSH_KEY).apply();
        // Sends an empty user id and false, where registration passes true.
        new PushRegistrationRequest(SessionManager.getInstance(app).getGymId(), "", getDeviceId(app), false,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String key) {
                        prefs(app).edit().remove(KEY_PUSH_KEY).apply();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error(error, "Push unregistration failed");
                    }
                }).execute();
    }

    /** The key this device's messages are fetched with, "" when it is not registered. */
    public static String getKey(Context context) {
        return prefs(context).getString(KEY_PUSH_KEY, "");
    }

    /** The key's messages are read: the push notification that announced them goes. */
    public static void clearKey(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.app_name);
    }

    /** Whether a push message arrived that the notifications screen has not shown yet. */
    public static boolean hasUnreadNotifications() {
        return pending;
    }

    public static void setPending(boolean hasPending) {
        pending = hasPending;
    }

    /**
     * Generated on first use and stored, so every later registration and unregistration sends the
     * same id until the app's data is cleared.
     */
    private static String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        // Always goes through the application context, so every caller reads the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
