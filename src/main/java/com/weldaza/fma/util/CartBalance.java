/*
 * Keeps a cart total and a map from payment method to amount. The map keeps insertion order, so
 * methods come back in the order they were first applied. The remaining amount is computed each
 * time as the total minus the sum of the map, so changes made through applyPayment, removePayment,
 * selectPaymentMethod or reset show at once.
 */
package com.weldaza.fma.util;

import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The amount a cart costs and how it is split between payment methods, in the order they were
 * applied. A cart's own payments are taken over when built from it.
 */
public class CartBalance implements PaymentSelector {

    private final BigDecimal total;
    private final LinkedHashMap<PaymentMethod, BigDecimal> payments = new LinkedHashMap<>();

    public CartBalance(BigDecimal total) {
        // A null total counts as zero, so nothing remains to pay.
        this.total = total != null ? total : BigDecimal.ZERO;
    }

    public CartBalance(Cart cart) {
        // A missing cart or missing totals pass null here, which becomes a zero total.
        this(cart != null && cart.getTotals() != null ? cart.getTotals().getTotal() : null);
        if (cart != null && cart.getPayments() != null) {
            for (CartPaymentItem item : cart.getPayments()) {
                // Entries without a method or an amount are dropped; a method listed twice keeps
                // its last amount.
                if (item.getPaymentMethod() != null && item.getAmount() != null) {
                    payments.put(item.getPaymentMethod(), item.getAmount());
                }
            }
        }
    }

    public BigDecimal getTotal() {
        return total;
    }

    private BigDecimal getAppliedTotal() {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal amount : payments.values()) {
            sum = sum.add(amount);
        }
        return sum;
    }

    /** What is still unpaid, never below zero. */
    public BigDecimal getRemaining() {
        BigDecimal remaining = total.subtract(getAppliedTotal());
        // A total of 50 with 30 and 25 applied gives -5, which is reported as 0.
        return remaining.signum() < 0 ? BigDecimal.ZERO : remaining;
    }

    /** Lets the method pay whatever is not yet covered by the other payments. */
    public void selectPaymentMethod(PaymentMethod method) {
        // Removing the method first keeps its own amount from counting as paid, and it is put back
        // at the end of the order. With a total of 50, card 20 and cash 10, selecting cash gives
        // cash 30.
        payments.remove(method);
        applyPayment(method, getRemaining());
    }

    @Override
    public void applyPayment(PaymentMethod method, BigDecimal amount) {
        // A null amount is stored as zero; putting a method that is already there keeps its place
        // in the order.
        payments.put(method, amount != null ? amount : BigDecimal.ZERO);
    }

    @Override
    public void removePayment(PaymentMethod method) {
        payments.remove(method);
    }

    @Override
    public BigDecimal getAppliedAmount(PaymentMethod method) {
        // Null for a method that was never applied.
        return payments.get(method);
    }

    @Override
    public List<PaymentMethod> getAppliedPaymentMethods() {
        return new ArrayList<>(payments.keySet());
    }

    public Map<PaymentMethod, BigDecimal> getPayments() {
        return payments;
    }

    public boolean isEmpty() {
        return payments.isEmpty();
    }

    public void reset() {
        payments.clear();
    }
}
