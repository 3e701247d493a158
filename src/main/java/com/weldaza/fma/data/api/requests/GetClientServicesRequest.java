/*
 * GETs the client's pricing options in a date range. The program and session-type id arrays are
 * flattened to comma lists by a local helper.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetClientServicesResponse;

import java.util.Date;

/**
 * Loads the signed-in client's pricing options valid within the dates, for the programs (and
 * session types, when given); only current ones with showActiveOnly.
 */
public class GetClientServicesRequest extends PendingRequest<GetClientServicesResponse> {

    public GetClientServicesRequest(Date startDate, Date endDate, int[] programIds, int[] sessionTypeIds,
                                    boolean showActiveOnly, Response.ErrorListener errorListener,
                                    Response.Listener<GetClientServicesResponse> listener) {
        // A null or empty array sends its parameter with no value, for example "sessionTypeIds=".
        super(Request.Method.GET, studioUrl("client-services?start=" + startDate.getTime() + "&end=" + endDate.getTime()
                        + "&programIds=" + join(programIds) + "&sessionTypeIds=" + join(sessionTypeIds)
                        + "&showActiveOnly=" + showActiveOnly),
                null, GetClientServicesResponse.class, listener, errorListener);
    }

    /**
     * Joins ints with commas, so {3, 7} becomes "3,7". A null or empty array gives "".
     */
    private static String join(int[] ids) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length; i++) {
            joined.append(i > 0 ? "," : "").append(ids[i]);
        }
        return joined.toString();
    }
}
