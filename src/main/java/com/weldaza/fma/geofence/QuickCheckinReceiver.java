/*
 * Signs the client in to the visit carried in the broadcast and updates that visit's notification
 * with the outcome. The receiver goes async so the request can finish after onReceive returns, and
 * both listeners end the broadcast with finish.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.api.requests.SelfSignInRequest;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;

/**
 * The check-in button of a geofence notification: signs the client in to the visit. Success
 * removes the notification; a failure shows it again with a retry button.
 */
public class QuickCheckinReceiver extends BroadcastReceiver {

    public static final String ACTION_QUICK_CHECKIN = "com.weldaza.fma.geofence.ACTION_QUICK_CHECKIN";
    public static final String EXTRA_VISIT = "QuickCheckinReceiver.EXTRA_VISIT";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Visit visit = intent.getParcelableExtra(EXTRA_VISIT);
        if (!ACTION_QUICK_CHECKIN.equals(intent.getAction()) || visit == null) {
            return;
        }
        // The listeners run after onReceive returns, so they use the application context rather
        // than the receiver's.
        final Context app = context.getApplicationContext();
        final PendingResult result = goAsync();
        // SelfSignInRequest takes the error listener first and the success listener second.
        new SelfSignInRequest(visit.getId(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                GeofenceNotifier.notifyVisit(app, visit, GeofenceNotifier.NotificationType.CHECKIN_FAILED);
                result.finish();
            }
        }, new Response.Listener<UpdateClientVisitsResponse>() {
            @Override
            public void onResponse(UpdateClientVisitsResponse response) {
                // A reply whose status is not a success is treated like a network error, so the
                // user gets the same retry notification in both cases.
                GeofenceNotifier.notifyVisit(app, visit, response.isSuccess()
                        ? GeofenceNotifier.NotificationType.CHECKIN_SUCCEED
                        : GeofenceNotifier.NotificationType.CHECKIN_FAILED);
                result.finish();
            }
        }).execute();
    }
}
