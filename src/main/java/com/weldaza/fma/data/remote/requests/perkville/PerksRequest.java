/*
 * Asks the loyalty service for a business's perks by posting only the business id and API
 * credentials to the "perks" action, and parses the answer as PKVGetPerksResponse.
 */
package com.weldaza.fma.data.remote.requests.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVGetPerksResponse;

/**
 * Loads a business's perks.
 */
public class PerksRequest extends PerkvilleRequest<PKVGetPerksResponse> {
    public PerksRequest(String businessId, String user, String pass,
                        Response.Listener<PKVGetPerksResponse> listener, Response.ErrorListener errorListener) {
        super("perks", PKVGetPerksResponse.class, businessId, user, pass, listener, errorListener);
    }
}
