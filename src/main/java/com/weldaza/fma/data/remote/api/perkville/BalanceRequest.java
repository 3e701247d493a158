/*
 * Builds a balance lookup for a member through the shared loyalty request base.
 */
package com.weldaza.fma.data.remote.api.perkville;

import com.android.volley.Response;
import com.weldaza.fma.data.remote.requests.perkville.PerkvilleRequest;
import com.weldaza.fma.model.GetBalanceResponse;

/**
 * Loads a member's loyalty account and point balance.
 */
public class BalanceRequest extends PerkvilleRequest<GetBalanceResponse> {
    public BalanceRequest(String businessId, String memberId, String user, String pass,
                          Response.Listener<GetBalanceResponse> listener, Response.ErrorListener errorListener) {
        // After the listeners come name/value pairs, here "member" and the member id. The
        // credentials and business id are passed straight through.
        super("balance", GetBalanceResponse.class, businessId, user, pass, listener, errorListener,
                "member", memberId);
    }
}
