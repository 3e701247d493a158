/*
 * Stand-in: the sales SDK's payment applied to a cart: a payment method and the amount it pays.
 */
package com.mindbodyonline.android.api.sales.model.payments;

import java.math.BigDecimal;

public class CartPaymentItem {
    private PaymentMethod paymentMethod;
    private BigDecimal amount;

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
