/*
 * Stand-in: the SDK's access token (outside SDK, not available), as the SDK's auth service
 * answers it: {accessToken, tokenType, expiresIn, userId}. userId 0 = a guest (client) token.
 */
package com.mindbodyonline.domain;

public class Token {
    private String accessToken;
    private String tokenType;
    private long expiresIn;
    private int userId;

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserId() {
        return userId;
    }
}
