/*
 * A parameterless GET for the referral answers.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.GetClientReferralTypesResponse;

/**
 * Loads the answers the studio offers for "referred by".
 */
public class GetClientReferralTypesRequest extends PendingRequest<GetClientReferralTypesResponse> {

    public GetClientReferralTypesRequest(Response.ErrorListener errorListener, Response.Listener<GetClientReferralTypesResponse> listener) {
        // The JSON answer is parsed into GetClientReferralTypesResponse by PendingRequest.parse.
        super(Request.Method.GET, studioUrl("clients/referral-types"), null, GetClientReferralTypesResponse.class,
                listener, errorListener);
    }
}
