/*
 * The only request shown that carries a JSON body. The client and the named field changes are
 * wrapped in a small holder that PendingRequest serializes with its shared Gson.
 */
package com.weldaza.fma.data.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;

import java.util.Map;

/**
 * Adds a client (null id) or updates the signed-in client. fields names what to change, by the
 * account field names (e.g. "FirstName" -> "Ada"); the key "ClientCreditCard" stores the client's
 * card.
 */
public class ClientUpdateRequest extends PendingRequest<AddOrUpdateClientResponse> {

    public ClientUpdateRequest(Client client, Map<String, String> fields, Response.ErrorListener errorListener,
                               Response.Listener<AddOrUpdateClientResponse> listener) {
        // The body is serialized when Volley asks for it, not here, so changes to the map before
        // that point are sent.
        super(Request.Method.POST, studioUrl("clients/update"), new Body(client, fields),
                AddOrUpdateClientResponse.class, listener, errorListener);
    }

    /**
     * Gson reads these fields by reflection, so their names become the JSON keys "client" and
     * "fields". A null client or map is left out of the JSON, because the shared Gson does not
     * serialize nulls.
     */
    private static class Body {
        final Client client;
        final Map<String, String> fields;

        Body(Client client, Map<String, String> fields) {
            this.client = client;
            this.fields = fields;
        }
    }
}
