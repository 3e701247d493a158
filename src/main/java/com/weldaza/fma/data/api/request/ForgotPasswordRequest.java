/*
 * POSTs a password-reset call whose only input travels in the query string.
 */
package com.weldaza.fma.data.api.request;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.BaseMindBodyResponse;

/**
 * Asks the studio to send a password reset to the client with this username or e-mail. An unknown
 * address comes back as an unsuccessful answer.
 */
public class ForgotPasswordRequest extends PendingRequest<BaseMindBodyResponse> {

    public ForgotPasswordRequest(String usernameOrEmail, Response.ErrorListener errorListener, Response.Listener<BaseMindBodyResponse> listener) {
        // Encoding keeps "@" and "+" in an e-mail address intact in the query. The request has no
        // body.
        super(Request.Method.POST, studioUrl("clients/forgot-password?username=" + Uri.encode(usernameOrEmail)), null,
                BaseMindBodyResponse.class, listener, errorListener);
    }
}
