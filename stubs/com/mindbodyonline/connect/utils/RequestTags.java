/*
 * Stand-in: the SDK's request tags (outside SDK, not available): every SDK request is tagged
 * with the user it was sent for, so a screen can cancel that user's requests at once.
 */
package com.mindbodyonline.connect.utils;

public final class RequestTags {
    private RequestTags() {
    }

    public static String forUser(long userId) {
        return "user:" + userId;
    }
}
