/*
 * GETs one class schedule, or all of them, within a date range sent as epoch milliseconds.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetClassScheduleResponse;

import java.util.Date;

/**
 * Loads a class schedule, when it runs within the dates; with a null id, every schedule that runs
 * within them.
 */
public class GetClassScheduleRequest extends PendingRequest<GetClassScheduleResponse> {

    public GetClassScheduleRequest(Integer classScheduleId, Date startDate, Date endDate, Response.ErrorListener errorListener,
                                   Response.Listener<GetClassScheduleResponse> listener) {
        // A non-null id adds a path segment, so id 31 gives
        // "class-schedules/31?start=...&end=...". A null id gives "class-schedules?start=...".
        super(Request.Method.GET, studioUrl("class-schedules" + (classScheduleId != null ? "/" + classScheduleId : "") + "?start=" + startDate.getTime()
                        + "&end=" + endDate.getTime()),
                null, GetClassScheduleResponse.class, listener, errorListener);
    }
}
