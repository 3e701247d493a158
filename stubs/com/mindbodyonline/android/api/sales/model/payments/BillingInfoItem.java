/*
 * Stand-in: the sales SDK's entry of the user's billing profile: a stored card that can be
 * deleted, and the payment method it is.
 */
package com.mindbodyonline.android.api.sales.model.payments;

public class BillingInfoItem {
    long id;
    long paymentMethodId;
}
