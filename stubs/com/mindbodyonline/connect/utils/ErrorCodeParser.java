/*
 * Stand-in: the SDK's parser of error answers (outside SDK, not available): the JSON body of a
 * failed request as {"ErrorCode": n, "Message": ".."} ("error" stands in for a missing Message).
 */
package com.mindbodyonline.connect.utils;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mindbodyonline.domain.apiModels.ErrorCodeResponse;

import java.nio.charset.StandardCharsets;

public final class ErrorCodeParser {
    private ErrorCodeParser() {
    }

    /** Null without a JSON object body. */
    public static ErrorCodeResponse parse(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) return null;
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(error.networkResponse.data, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (!body.isJsonObject()) return null;
        JsonObject object = body.getAsJsonObject();
        ErrorCodeResponse response = new ErrorCodeResponse();
        response.ErrorCode = object.has("ErrorCode") ? object.get("ErrorCode").getAsInt() : 0;
        JsonElement message = object.has("Message") ? object.get("Message") : object.get("error");
        response.Message = message == null || message.isJsonNull() ? null : message.getAsString();
        return response;
    }
}
