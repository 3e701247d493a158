/*
 * Builds a subscribe request through the shared loyalty request base, with the member's details.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVAddClientResponse;

/**
 * Subscribes a member to the business's loyalty program.
 */
public class AddClientRequest extends PerkvilleRequest<PKVAddClientResponse> {
    public AddClientRequest(String email, String firstName, String lastName, String locationId, String businessId,
                            String user, String pass, Response.Listener<PKVAddClientResponse> listener,
                            Response.ErrorListener errorListener) {
        // Endpoint "clients". Four name/value pairs follow the listeners: email, first name, last
        // name and location id.
        super("clients", PKVAddClientResponse.class, businessId, user, pass, listener, errorListener,
                "email", email, "firstName", firstName, "lastName", lastName, "locationId", locationId);
    }
}
