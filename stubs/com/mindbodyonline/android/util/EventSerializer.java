/*
 * Stand-in: the SDK's JSON serializer for objects passed in intents, bundles and logs (outside
 * SDK, not available). Dates are written as "yyyy-MM-dd'T'HH:mm:ss" (local time), the format of
 * the SDK's servers.
 */
package com.mindbodyonline.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public final class EventSerializer {
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private EventSerializer() {
    }

    public static String serialize(Object value) {
        return GSON.toJson(value);
    }

    /** Null for a null or empty string. */
    public static <T> T deserialize(String json, Type type) {
        return json == null || json.isEmpty() ? null : GSON.<T>fromJson(json, type);
    }
}
