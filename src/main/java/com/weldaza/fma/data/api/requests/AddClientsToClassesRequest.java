/*
 * Books one client into several classes in a single POST, with every input in the query string.
 */
package com.weldaza.fma.data.api.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.AddClientsToClassesResponse;

/**
 * Books the signed-in client into each class, or onto its waitlist with processAsWaitlist. Each
 * class of the answer tells whether it worked and why not.
 */
public class AddClientsToClassesRequest extends PendingRequest<AddClientsToClassesResponse> {

    public AddClientsToClassesRequest(Integer[] classIds, boolean processAsWaitlist, boolean sendConfirmationEmail,
                                      Response.ErrorListener errorListener, Response.Listener<AddClientsToClassesResponse> listener) {
        // The ids are joined with commas, so {12, 40} becomes "classIds=12,40". The booleans are
        // written as "true" or "false".
        super(Request.Method.POST, studioUrl("classes/add-client?classIds=" + TextUtils.join(",", classIds)
                        + "&waitlist=" + processAsWaitlist + "&sendEmail=" + sendConfirmationEmail),
                null, AddClientsToClassesResponse.class, listener, errorListener);
    }
}
