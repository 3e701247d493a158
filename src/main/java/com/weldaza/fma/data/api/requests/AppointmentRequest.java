/*
 * Two constructors build two different POSTs to the appointments endpoint: one cancels an existing
 * appointment by id, and one books a new one from location, staff, type and start time. Neither
 * sends a body.
 */
package com.weldaza.fma.data.api.requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;

import java.util.Date;

/**
 * Books an appointment for the signed-in client, or cancels one (late when lateCancel).
 */
public class AppointmentRequest extends PendingRequest<AddOrUpdateAppointmentsResponse> {

    public AppointmentRequest(Integer appointmentId, Boolean lateCancel, boolean sendEmail, Response.ErrorListener errorListener,
                              Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        // Boolean.TRUE.equals turns a null lateCancel into "false", so null means an ordinary
        // cancel.
        super(Request.Method.POST, studioUrl("appointments/" + appointmentId + "/cancel?lateCancel="
                        + Boolean.TRUE.equals(lateCancel) + "&sendEmail=" + sendEmail),
                null, AddOrUpdateAppointmentsResponse.class, listener, errorListener);
    }

    public AppointmentRequest(Integer locationId, Long staffId, Integer resourceId, Integer sessionTypeId, Date startTime,
                              String notes, boolean sendEmail, Response.ErrorListener errorListener,
                              Response.Listener<AddOrUpdateAppointmentsResponse> listener) {
        // resourceId is left out when null. Null notes are sent as an empty value, and notes are
        // encoded so spaces and "&" cannot break the query. startTime must be non-null because
        // getTime is called on it. Example: resourceId null and notes null give
        // "...&sessionTypeId=5&start=<millis>&notes=&sendEmail=true".
        super(Request.Method.POST, studioUrl("appointments?locationId=" + locationId + "&staffId=" + staffId
                        + (resourceId != null ? "&resourceId=" + resourceId : "") + "&sessionTypeId=" + sessionTypeId
                        + "&start=" + startTime.getTime() + "&notes=" + Uri.encode(notes != null ? notes : "")
                        + "&sendEmail=" + sendEmail),
                null, AddOrUpdateAppointmentsResponse.class, listener, errorListener);
    }
}
