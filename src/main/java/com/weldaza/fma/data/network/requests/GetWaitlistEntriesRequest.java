/*
 * GETs one client's waitlist entries by client id.
 */
package com.weldaza.fma.data.network.requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;

/**
 * Loads the client's waitlist entries for classes still to come.
 */
public class GetWaitlistEntriesRequest extends PendingRequest<GetWaitlistEntriesResponse> {

    public GetWaitlistEntriesRequest(String clientId, Response.ErrorListener errorListener, Response.Listener<GetWaitlistEntriesResponse> listener) {
        // The client id is URL-encoded before being placed in the query.
        super(Request.Method.GET, studioUrl("waitlist?clientId=" + Uri.encode(clientId)), null,
                GetWaitlistEntriesResponse.class, listener, errorListener);
    }
}
