/*
 * Posts to the loyalty service's "vouchers" action with the member's email added to the business
 * and credentials, and parses the answer as PKVGetVouchersResponse.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVGetVouchersResponse;

/**
 * Loads a member's vouchers.
 */
public class VouchersRequest extends PerkvilleRequest<PKVGetVouchersResponse> {
    /**
     * The four leading arguments are all Strings, so swapping businessId and email would still
     * compile.
     */
    public VouchersRequest(String businessId, String email, String user, String pass,
                           Response.Listener<PKVGetVouchersResponse> listener, Response.ErrorListener errorListener) {
        super("vouchers", PKVGetVouchersResponse.class, businessId, user, pass, listener, errorListener,
                "email", email);
    }
}
