/*
 * GETs programs with a single boolean filter.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetProgramsResponse;

/**
 * Loads the studio's programs (only those bookable online when onlineOnly).
 */
public class GetProgramsRequest extends PendingRequest<GetProgramsResponse> {

    public GetProgramsRequest(boolean onlineOnly, Response.ErrorListener errorListener, Response.Listener<GetProgramsResponse> listener) {
        // onlineOnly is always sent, as "true" or "false".
        super(Request.Method.GET, studioUrl("programs?onlineOnly=" + onlineOnly), null, GetProgramsResponse.class,
                listener, errorListener);
    }
}
