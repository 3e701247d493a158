/*
 * Posts a redemption to the loyalty service's "redeem" action, adding the member's email, the perk
 * id and the home site to the shared business and credential fields.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVRedeemPointsResponse;

/**
 * Redeems a member's points for a perk; the service makes a voucher of it.
 */
public class RedeemPointsRequest extends PerkvilleRequest<PKVRedeemPointsResponse> {
    /**
     * Here email comes first and businessId fourth, unlike in VouchersRequest. All of them are
     * Strings, so a swap still compiles.
     */
    public RedeemPointsRequest(String email, String perkId, String homeSite, String businessId, String user,
                               String pass, Response.Listener<PKVRedeemPointsResponse> listener,
                               Response.ErrorListener errorListener) {
        super("redeem", PKVRedeemPointsResponse.class, businessId, user, pass, listener, errorListener,
                "email", email, "perkId", perkId, "homeSite", homeSite);
    }
}
