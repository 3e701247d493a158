/*
 * GETs the options one client can buy, keyed by client id.
 */
package com.weldaza.fma.data.api.requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetServicesResponse;

/**
 * Loads every pricing option the client can buy online, with its type group, category and location.
 */
public class GetServicesQuery extends PendingRequest<GetServicesResponse> {

    public GetServicesQuery(String clientId, Response.ErrorListener errorListener, Response.Listener<GetServicesResponse> listener) {
        // The id is URL-encoded, so characters such as "&" or spaces cannot break the query.
        super(Request.Method.GET, studioUrl("services/for-client?clientId=" + Uri.encode(clientId)), null,
                GetServicesResponse.class, listener, errorListener);
    }
}
