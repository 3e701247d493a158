/*
 * GETs session types, optionally limited to a comma-separated list of program ids.
 */
package com.weldaza.fma.data.api.requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetSessionTypesResponse;

/**
 * Loads the appointment types of the programs ("3,7"), or of every appointment program when null.
 */
public class GetSessionTypesRequest extends PendingRequest<GetSessionTypesResponse> {

    public GetSessionTypesRequest(String programIds, Response.ErrorListener errorListener,
                                  Response.Listener<GetSessionTypesResponse> listener) {
        // The list is encoded, so "3,7" is sent as "3%2C7" for the server to decode. A null list
        // drops the query entirely.
        super(Request.Method.GET, studioUrl("session-types" + (programIds != null ? "?programIds=" + Uri.encode(programIds) : "")),
                null, GetSessionTypesResponse.class, listener, errorListener);
    }
}
