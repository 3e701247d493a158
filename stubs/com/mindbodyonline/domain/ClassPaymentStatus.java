/*
 * Stand-in: whether the signed-in client can pay for a class (outside SDK, not available).
 */
package com.mindbodyonline.domain;

public class ClassPaymentStatus {
    int classId;
    boolean paymentRequired;
    boolean hasPaymentOption;
}
