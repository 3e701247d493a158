/*
 * GETs the possible start times for a session type between two instants.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;

import java.util.Date;

/**
 * Loads the times between the dates at which the session type can start: while one of its staff
 * is available for the whole session and not booked.
 */
public class SessionTimesRequest extends PendingRequest<GetActiveSessionTimesResponse> {

    public SessionTimesRequest(Integer sessionTypeId, Date startDate, Date endDate, Response.ErrorListener errorListener,
                               Response.Listener<GetActiveSessionTimesResponse> listener) {
        // Both dates must be non-null. They are sent as epoch milliseconds, for example
        // start=1700000000000.
        super(Request.Method.GET, studioUrl("session-times?sessionTypeId=" + sessionTypeId + "&start=" + startDate.getTime()
                        + "&end=" + endDate.getTime()),
                null, GetActiveSessionTimesResponse.class, listener, errorListener);
    }
}
