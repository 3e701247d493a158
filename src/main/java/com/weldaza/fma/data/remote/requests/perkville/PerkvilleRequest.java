/*
 * Builds every loyalty-service call the same way. A subclass gives an action name, a response
 * class and extra name/value pairs, and the constructor turns them, with the business and
 * credentials, into the POST body handed to PendingRequest.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.data.api.requests.PendingRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A call to the loyalty service: POSTs the business and its API credentials with the call's own
 * fields (name, value, name, value...) as JSON to base + "perkville/" + action.
 */
public abstract class PerkvilleRequest<T> extends PendingRequest<T> {
    protected PerkvilleRequest(String action, Class<T> type, String businessId, String user, String pass,
                               Response.Listener<T> listener, Response.ErrorListener errorListener,
                               String... fields) {
        super(Request.Method.POST, AppFlags.baseUrl + "perkville/" + action,
                body(businessId, user, pass, fields), type, listener, errorListener);
    }

    private static Map<String, String> body(String businessId, String user, String pass, String[] fields) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("businessId", businessId);
        body.put("username", user);
        body.put("password", pass);
        // Pairs are read two at a time, so an odd trailing name has no value and is skipped:
        // {"email", x, "perkId"} sends only email. A pair whose name is already present replaces
        // that value.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.put(fields[i], fields[i + 1]);
        }
        return body;
    }
}
