/*
 * Stand-in: the SDK's profile-image answer (outside SDK, not available).
 */
package com.mindbodyonline.domain;

public class ProfileImageResponse {
    private String url;

    public String getUrl() {
        return url;
    }
}
