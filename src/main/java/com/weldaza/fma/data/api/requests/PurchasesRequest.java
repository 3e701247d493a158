/*
 * GETs purchase lines made within a date range.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetPurchasesResponse;

import java.util.Date;

/**
 * Loads the lines of the signed-in client's purchases made within the dates.
 */
public class PurchasesRequest extends PendingRequest<GetPurchasesResponse> {

    public PurchasesRequest(Date startDate, Date endDate, Response.ErrorListener errorListener, Response.Listener<GetPurchasesResponse> listener) {
        // Both dates must be non-null and are sent as epoch milliseconds.
        super(Request.Method.GET, studioUrl("purchases?start=" + startDate.getTime() + "&end=" + endDate.getTime()), null,
                GetPurchasesResponse.class, listener, errorListener);
    }
}
