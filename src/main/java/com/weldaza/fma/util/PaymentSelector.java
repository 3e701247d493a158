/*
 * Records, for each payment method, the amount it pays toward a checkout. ViewStateHolder hands
 * out its CartBalance through this interface.
 */
package com.weldaza.fma.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

import java.math.BigDecimal;
import java.util.List;

/**
 * The payments chosen for a checkout: which methods pay how much.
 */
public interface PaymentSelector {
    void applyPayment(PaymentMethod method, BigDecimal amount);

    void removePayment(PaymentMethod method);

    /** The amount the method pays, null when it is not applied. */
    BigDecimal getAppliedAmount(PaymentMethod method);

    /**
     * Paired with getAppliedAmount to list each method and its amount.
     */
    List<PaymentMethod> getAppliedPaymentMethods();
}
