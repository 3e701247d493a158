/*
 * Builds an invite request through the shared loyalty request base.
 */
package com.weldaza.fma.data.remote.api.perkville;

import com.android.volley.Response;
import com.weldaza.fma.data.remote.requests.perkville.PerkvilleRequest;
import com.weldaza.fma.model.PKVGenericResponse;

/**
 * Invites a friend, by e-mail, to the business's loyalty program on a member's behalf.
 */
public class InviteRequest extends PerkvilleRequest<PKVGenericResponse> {
    public InviteRequest(String firstName, String email, String locationId, String businessId, String user,
                         String pass, Response.Listener<PKVGenericResponse> listener,
                         Response.ErrorListener errorListener) {
        // The trailing name/value pairs are "firstName", "email" and "locationId", each followed
        // by its argument.
        super("invite", PKVGenericResponse.class, businessId, user, pass, listener, errorListener,
                "firstName", firstName, "email", email, "locationId", locationId);
    }
}
