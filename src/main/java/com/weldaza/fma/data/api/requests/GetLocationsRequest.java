/*
 * A parameterless GET for the studio's locations.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetLocationsResponse;

/**
 * Loads the studio's locations.
 */
public class GetLocationsRequest extends PendingRequest<GetLocationsResponse> {

    public GetLocationsRequest(Response.ErrorListener errorListener, Response.Listener<GetLocationsResponse> listener) {
        // The answer is read as GetLocationsResponse by the shared Gson.
        super(Request.Method.GET, studioUrl("locations"), null, GetLocationsResponse.class, listener, errorListener);
    }
}
