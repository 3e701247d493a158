/*
 * GETs the client's visits in a date range, with an optional filter for unpaid visits only.
 */
package com.weldaza.fma.data.network.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.GetVisitsResponse;

import java.util.Date;

/**
 * Loads the signed-in client's visits between the dates (with unpaidsOnly, those no service paid
 * for).
 */
public class GetVisitsRequest extends PendingRequest<GetVisitsResponse> {

    public GetVisitsRequest(Date startDate, Date endDate, Response.ErrorListener errorListener, Response.Listener<GetVisitsResponse> listener) {
        // The short form fixes unpaidsOnly to false, so every visit in the range is returned.
        this(startDate, endDate, false, errorListener, listener);
    }

    public GetVisitsRequest(Date startDate, Date endDate, boolean unpaidsOnly, Response.ErrorListener errorListener,
                            Response.Listener<GetVisitsResponse> listener) {
        // The dates are epoch milliseconds, and the flag is always sent as "true" or "false".
        super(Request.Method.GET, studioUrl("visits?start=" + startDate.getTime() + "&end=" + endDate.getTime()
                        + "&unpaidsOnly=" + unpaidsOnly),
                null, GetVisitsResponse.class, listener, errorListener);
    }
}
