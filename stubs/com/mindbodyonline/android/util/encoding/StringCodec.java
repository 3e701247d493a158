/*
 * Stand-in: the SDK's string codec (outside SDK, not available): URL-safe Base64 of the UTF-8
 * bytes, so any text survives as an intent extra or a saved-state string.
 */
package com.mindbodyonline.android.util.encoding;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class StringCodec {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP;

    private StringCodec() {
    }

    public static String encode(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String decode(String encoded) {
        return encoded == null ? null : new String(Base64.decode(encoded, FLAGS), StandardCharsets.UTF_8);
    }
}
