/*
 * GETs the free resources for a session type within a time window.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetResourcesResponse;

import java.util.Date;

/**
 * Loads the resources usable for the session type that are free between the dates.
 */
public class ResourcesRequest extends PendingRequest<GetResourcesResponse> {

    public ResourcesRequest(Date startDate, Date endDate, Integer sessionTypeId, Response.ErrorListener errorListener,
                            Response.Listener<GetResourcesResponse> listener) {
        // Dates are sent as epoch milliseconds. A null sessionTypeId is written into the query as
        // text.
        super(Request.Method.GET, studioUrl("resources?sessionTypeId=" + sessionTypeId + "&start=" + startDate.getTime()
                        + "&end=" + endDate.getTime()),
                null, GetResourcesResponse.class, listener, errorListener);
    }
}
