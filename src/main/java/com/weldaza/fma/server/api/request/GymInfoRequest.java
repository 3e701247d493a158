/*
 * Fetches a gym's info and wraps the caller's listener so that parts of the answer are copied into
 * the given session before the caller sees it.
 */
package com.weldaza.fma.server.api.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.GymInfo;

/**
 * Loads a gym's info from the app's backend and keeps it in the session (info, schedule tabs,
 * location settings, master location) before the listener sees it.
 */
public class GymInfoRequest extends PendingRequest<GymInfo> {
    public GymInfoRequest(String gymId, SessionManager session, Response.Listener<GymInfo> listener,
                          Response.ErrorListener errorListener) {
        // The wrapper, not the caller's listener, is what super receives, so every successful
        // response passes through store.
        super(Request.Method.GET, AppFlags.baseUrl + "app/gyms/" + gymId + "/info", null, GymInfo.class,
                store(session, listener), errorListener);
    }

    private static Response.Listener<GymInfo> store(final SessionManager session,
                                                    final Response.Listener<GymInfo> listener) {
        return new Response.Listener<GymInfo>() {
            @Override
            public void onResponse(GymInfo info) {
                // The session is updated first so the caller's listener already finds the new
                // values there; calling listener.onResponse earlier would let it read old session
                // data.
                session.setGymInfo(info);
                session.setTabs(info.getTabs());
                session.setLocationSettings(info.getLocationSettings());
                session.setMasterLocationId(info.getMasterLocationId());
                listener.onResponse(info);
            }
        };
    }
}
