/*
 * Handles the register broadcast in one of three ways. If nobody is signed in or geofencing is
 * off, it removes all fences at once. Otherwise it goes async and fetches the visits from now to
 * the same time the next day. It passes them to setGeofences only when the answer is a success.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.network.requests.GetVisitsRequest;
import com.weldaza.fma.model.GetVisitsResponse;
import com.mindbodyonline.data.services.UserSession;

import java.util.Date;

/**
 * Sets up the geofences of the signed-in client's visits of the next day. Geofencing off (the
 * setting or the gym's) or nobody signed in removes them instead.
 */
public class GeofenceRegistrationReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTER = "com.weldaza.fma.geofence.ACTION_REGISTER";

    /** Visits starting within this time from now get a geofence. */
    static final long WINDOW = 24 * 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_REGISTER.equals(intent.getAction())) {
            return;
        }
        final GeofenceManager geofences = GeofenceManager.getInstance(context);
        if (!UserSession.isLoggedIn() || !SessionManager.getInstance(context.getApplicationContext()).isGeofenceEnabled()) {
            geofences.removeAllGeofences();
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns. Both listeners call finish,
        // and any new path must do the same.
        final PendingResult result = goAsync();
        Date now = new Date();
        // GetVisitsRequest takes the error listener before the success listener. At 18:00, for
        // example, the range ends at 18:00 the next day.
        new GetVisitsRequest(now, new Date(now.getTime() + WINDOW), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                result.finish();
            }
        }, new Response.Listener<GetVisitsResponse>() {
            @Override
            public void onResponse(GetVisitsResponse response) {
                // A failed status, like a network error, leaves the fences from the last
                // registration in place.
                if (response.isSuccess()) {
                    geofences.setGeofences(response.getVisits());
                }
                result.finish();
            }
        }).execute();
    }
}
