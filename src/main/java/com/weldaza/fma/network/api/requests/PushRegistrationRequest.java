/*
 * Posts a registration record for one device and gym, then pulls a single key out of the JSON
 * reply for the listener.
 */
package com.weldaza.fma.network.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.data.api.requests.PendingRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a device's push messages from a gym on or off at the app's backend. The listener gets the
 * key the messages are then fetched with ("" once they are off).
 */
public class PushRegistrationRequest extends PendingRequest<String> {
    public PushRegistrationRequest(String gymId, String userId, String deviceId, boolean enabled,
                                   Response.Listener<String> keyListener, Response.ErrorListener errorListener) {
        // The body is built by a static helper because no instance method can run before super.
        super(Request.Method.POST, AppFlags.baseUrl + "app/push", body(gymId, userId, deviceId, enabled),
                String.class, keyListener, errorListener);
    }

    private static Map<String, Object> body(String gymId, String userId, String deviceId, boolean enabled) {
        // A LinkedHashMap keeps the fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("gymId", gymId);
        body.put("userId", userId);
        body.put("deviceId", deviceId);
        body.put("enabled", enabled);
        return body;
    }

    @Override
    protected String parse(String json) {
        // The reply is a JSON object whose key member is a string; parse hands that string on in
        // place of the whole body.
        return GSON.fromJson(json, JsonObject.class).get("key").getAsString();
    }
}
