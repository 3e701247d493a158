/*
 * Enrolls the client in a workshop by schedule id, with an optional start date. It POSTs with no
 * body.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;

import java.util.Date;

/**
 * Enrolls the signed-in client in a workshop: every session from the date (the whole workshop when
 * null) to its end.
 */
public class AddClientsToEnrollmentsRequest extends PendingRequest<AddClientsToEnrollmentsResponse> {

    public AddClientsToEnrollmentsRequest(Integer classScheduleId, Date fromDate, boolean sendConfirmationEmail,
                                          Response.ErrorListener errorListener, Response.Listener<AddClientsToEnrollmentsResponse> listener) {
        // The date is sent as epoch milliseconds. When fromDate is null the parameter is left out,
        // so the server applies its whole-workshop default.
        super(Request.Method.POST, studioUrl("enrollments/" + classScheduleId + "/add-client?sendEmail="
                        + sendConfirmationEmail + (fromDate != null ? "&from=" + fromDate.getTime() : "")),
                null, AddClientsToEnrollmentsResponse.class, listener, errorListener);
    }
}
