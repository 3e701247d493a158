/*
 * Stand-in: the SDK's answer to a sign-up or link through a third-party provider (outside SDK,
 * not available).
 */
package com.mindbodyonline.domain;

public class ThirdPartyProviderSignUpModel {
    private int userId;
    private String provider;
    private String email;
}
