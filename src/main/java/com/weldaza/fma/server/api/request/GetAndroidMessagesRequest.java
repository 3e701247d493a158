/*
 * Builds a GET request for a gym's messages addressed to one key, one page at a time.
 */
package com.weldaza.fma.server.api.request;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.GetAndroidMessagesResponse;

/**
 * Loads one page (zero-based) of the push messages a gym sent to this device's key.
 */
public class GetAndroidMessagesRequest extends PendingRequest<GetAndroidMessagesResponse> {
    public GetAndroidMessagesRequest(String gymId, String key, int page,
                                     Response.Listener<GetAndroidMessagesResponse> listener,
                                     Response.ErrorListener errorListener) {
        // Uri.encode escapes the key so reserved characters in it cannot split the query string;
        // the page goes in as a plain number, 0 being the first.
        super(Request.Method.GET, AppFlags.baseUrl + "app/gyms/" + gymId + "/messages?key=" + Uri.encode(key)
                + "&page=" + page, null, GetAndroidMessagesResponse.class, listener, errorListener);
    }
}
