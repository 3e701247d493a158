/*
 * GETs classes in a date range. Two flags and an optional location narrow the result, and
 * everything travels in the query.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetClassesResponse;

import java.util.Date;

/**
 * Loads the classes between the dates (at one location when given), with the signed-in client's
 * bookings. Workshop sessions are included with includeEnrollments; cancelled classes are left out
 * with hideCanceled.
 */
public class GetClassesRequest extends PendingRequest<GetClassesResponse> {

    public GetClassesRequest(boolean includeEnrollments, boolean hideCanceled, Date startDate, Date endDate,
                             Integer locationId, Response.ErrorListener errorListener, Response.Listener<GetClassesResponse> listener) {
        // Both dates must be non-null. A null locationId leaves the parameter out, so no location
        // filter is applied.
        super(Request.Method.GET, studioUrl("classes?start=" + startDate.getTime() + "&end=" + endDate.getTime()
                        + "&includeEnrollments=" + includeEnrollments + "&hideCanceled=" + hideCanceled
                        + (locationId != null ? "&locationId=" + locationId : "")),
                null, GetClassesResponse.class, listener, errorListener);
    }
}
