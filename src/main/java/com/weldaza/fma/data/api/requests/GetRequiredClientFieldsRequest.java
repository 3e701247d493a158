/*
 * A parameterless GET for the required client fields.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;

/**
 * Loads the client fields the studio requires.
 */
public class GetRequiredClientFieldsRequest extends PendingRequest<GetRequiredClientFieldsResponse> {

    public GetRequiredClientFieldsRequest(Response.ErrorListener errorListener, Response.Listener<GetRequiredClientFieldsResponse> listener) {
        // The answer is parsed by PendingRequest.parse into GetRequiredClientFieldsResponse.
        super(Request.Method.GET, studioUrl("clients/required-fields"), null, GetRequiredClientFieldsResponse.class,
                listener, errorListener);
    }
}
