/*
 * Stand-in: the SDK's bundle encoder (outside SDK, not available): a string is stored in a bundle
 * as gzip-compressed, Base64-encoded UTF-8, since serialized contracts can be large.
 */
package com.mindbodyonline.android.util.encoding;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class BundleEncoder {
    private BundleEncoder() {
    }

    public static String encode(String text) {
        if (text == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(bytes);
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String encoded) {
        if (encoded == null) return null;
        try {
            GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = zip.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
