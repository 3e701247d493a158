/*
 * GETs the signed-in user's own client record. Two flags in the query control whether the record
 * may be created.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetClientsResponse;

/**
 * Loads the signed-in user's client record at the studio. With acceptToS, a user who has none yet
 * gets one made from the account (accepting the studio's terms); onlyNew is passed along.
 */
public class ClientRequest extends PendingRequest<GetClientsResponse> {

    public ClientRequest(Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener, boolean onlyNew) {
        // Defaults acceptToS to false, so this form never asks the server to create a client.
        this(errorListener, listener, onlyNew, false);
    }

    public ClientRequest(Response.ErrorListener errorListener, Response.Listener<GetClientsResponse> listener, boolean onlyNew, boolean acceptToS) {
        // Both flags are sent as "true" or "false" on every call.
        super(Request.Method.GET, studioUrl("clients/me?onlyNew=" + onlyNew + "&acceptToS=" + acceptToS), null,
                GetClientsResponse.class, listener, errorListener);
    }
}
