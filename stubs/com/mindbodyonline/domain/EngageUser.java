/*
 * Stand-in: the SDK's account-to-convert (outside SDK, not available): the site token got with
 * the studio credentials and the password for the new shared login.
 */
package com.mindbodyonline.domain;

public class EngageUser {
    private String siteToken;
    private String password;

    public EngageUser(Token siteToken, String password) {
        this.siteToken = siteToken.getAccessToken();
        this.password = password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
