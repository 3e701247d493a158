/*
 * Builds a GET request for one of a gym's promo groups and reads the answer as a list of promos.
 */
package com.weldaza.fma.network.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.Promo;

import java.util.List;

/**
 * Loads the promos of one of a gym's promo groups.
 */
public class PromosRequest extends PendingRequest<List<Promo>> {
    public PromosRequest(String gymId, int groupId, Response.Listener<List<Promo>> listener,
                         Response.ErrorListener errorListener) {
        // A TypeToken keeps the List<Promo> element type, which a plain class literal would lose
        // to erasure.
        super(Request.Method.GET, AppFlags.baseUrl + "app/gyms/" + gymId + "/promos/" + groupId, null,
                new TypeToken<List<Promo>>() { }.getType(), listener, errorListener);
    }
}
