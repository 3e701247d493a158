/*
 * Runs one gym-info load at a time and routes its result to the view. The ready flag chosen by the
 * caller decides whether a success is reported as loaded or as ready. Both paths share the single
 * gymInfoRequest field, which each new load clears, and so do pause and destroy through
 * cancelPending.
 */
package com.weldaza.fma.domain.view;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.api.request.GymInfoRequest;
import com.mindbodyonline.data.services.UserSession;

/**
 * The gym session of the app. loadGym brings in a gym's info, settings, schedule tabs and location
 * settings (GymInfoRequest keeps them in the SessionManager) and reports onSessionLoaded; the host
 * then restores or changes the sign-in and calls refresh, which settles the session for the
 * current user (a guest keeps no client) and reloads the gym's session, reporting onSessionReady.
 */
public class SessionPresenter extends ViewDomain {

    public interface SessionPresenterView {
        /** The selected gym's session is loaded; the sign-in comes next. */
        void onSessionLoaded(SessionManager sessionManager);

        /** The session is complete for the current user. */
        void onSessionReady(SessionManager sessionManager);

        void onError(Exception e);
    }

    private final SessionManager sessionManager;
    private final SessionPresenterView view;
    /**
     * Non-null only while a load is in flight; the listeners clear it before they report.
     */
    private GymInfoRequest gymInfoRequest;

    public SessionPresenter(SessionManager sessionManager, SessionPresenterView view) {
        this.sessionManager = sessionManager;
        this.view = view;
    }

    public void loadGym(String gymId) {
        load(gymId, false);
    }

    public void refresh() {
        // A signed-out user must not keep the client of an earlier sign-in, so that client is
        // dropped before the session is settled.
        if (!UserSession.isLoggedIn() && sessionManager.hasClient()) {
            sessionManager.setClient(null);
        }
        String gymId = sessionManager.getGymId();
        // With no gym chosen there is nothing to reload, so the session is reported ready at once
        // and no request is made.
        if (gymId == null) {
            view.onSessionReady(sessionManager);
        } else {
            load(gymId, true);
        }
    }

    private void load(String gymId, final boolean ready) {
        // Asks any earlier load to cancel, so the field only ever holds the newest one, e.g. when
        // refresh follows loadGym before its answer.
        cancelPending();
        gymInfoRequest = new GymInfoRequest(gymId, sessionManager, new Response.Listener<GymInfo>() {
            @Override
            public void onResponse(GymInfo info) {
                gymInfoRequest = null;
                if (ready) {
                    view.onSessionReady(sessionManager);
                } else {
                    view.onSessionLoaded(sessionManager);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                gymInfoRequest = null;
                // An error is reported the same way for both flags, so the view cannot tell a
                // failed loadGym from a failed refresh.
                view.onError(error);
            }
        });
        gymInfoRequest.execute();
    }

    @Override
    public void cancelPending() {
        super.cancelPending();
        if (gymInfoRequest != null) {
            gymInfoRequest.cancel();
            gymInfoRequest = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load cut short by a pause is not restarted here. The host must call loadGym or refresh
        // again after resuming.
        cancelPending();
    }
}
