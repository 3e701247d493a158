/*
 * Four constructors each build a GET on the same services endpoint, each with exactly one filter.
 * Java picks the overload by argument type: a boxed Integer selects the class-id form, while a
 * primitive int selects the class-schedule form. An int class id passed by mistake is therefore
 * sent as a schedule id.
 */
package com.weldaza.fma.data.api.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetServicesResponse;

/**
 * Loads the pricing options on sale that pay for a class, an appointment (its session type), a
 * workshop (its schedule), or that are in the given service categories (all when none).
 */
public class GetServicesRequest extends PendingRequest<GetServicesResponse> {

    public GetServicesRequest(Integer classId, Response.ErrorListener errorListener, Response.Listener<GetServicesResponse> listener) {
        // Only reached with a boxed Integer, because an int argument binds to the schedule
        // overload.
        super(Request.Method.GET, studioUrl("services?classId=" + classId), null, GetServicesResponse.class,
                listener, errorListener);
    }

    public GetServicesRequest(Appointment appointment, Response.ErrorListener errorListener, Response.Listener<GetServicesResponse> listener) {
        // Both the appointment and its session type must be non-null, because their getters are
        // called here.
        super(Request.Method.GET, studioUrl("services?sessionTypeId=" + appointment.getSessionType().getId()), null,
                GetServicesResponse.class, listener, errorListener);
    }

    public GetServicesRequest(int classScheduleId, Response.ErrorListener errorListener, Response.Listener<GetServicesResponse> listener) {
        super(Request.Method.GET, studioUrl("services?classScheduleId=" + classScheduleId), null, GetServicesResponse.class,
                listener, errorListener);
    }

    public GetServicesRequest(String[] serviceCategoryIds, Response.ErrorListener errorListener, Response.Listener<GetServicesResponse> listener) {
        // A null array sends "categoryIds=" with no value, which is the all-categories case. Ids
        // are joined with commas.
        super(Request.Method.GET, studioUrl("services?categoryIds=" + (serviceCategoryIds != null
                        ? TextUtils.join(",", serviceCategoryIds) : "")),
                null, GetServicesResponse.class, listener, errorListener);
    }
}
