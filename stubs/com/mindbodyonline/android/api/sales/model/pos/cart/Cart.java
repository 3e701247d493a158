/*
 * Stand-in: the sales SDK's shopping cart of the signed-in user at a site, as the server keeps
 * it: its state, items, packages, discounts, applied payments and totals.
 */
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

import java.math.BigDecimal;
import java.util.Date;

public class Cart {
    private long id;
    private State state;
    private CartItem[] items = new CartItem[0];
    private CartPackage[] packages = new CartPackage[0];
    private CartDiscountItem[] discounts = new CartDiscountItem[0];
    private CartPaymentItem[] payments = new CartPaymentItem[0];
    private Totals totals;
    private Date cartExpiration;
    private Location location;

    public enum State {
        Active, Locked, OrderCreated, Creating, Created, Finalized, Abandoned, OrderProcessingFailed
    }

    public static class Totals {
        private BigDecimal sub = BigDecimal.ZERO;
        private BigDecimal discount = BigDecimal.ZERO;
        private BigDecimal tax = BigDecimal.ZERO;
        private BigDecimal total = BigDecimal.ZERO;

        public BigDecimal getSub() {
            return sub;
        }

        public BigDecimal getDiscount() {
            return discount;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public BigDecimal getTotal() {
            return total;
        }
    }

    public static class Location {
        private String subscriberId;

        public String getSubscriberId() {
            return subscriberId;
        }
    }

    public State getState() {
        return state;
    }

    public CartItem[] getItems() {
        return items;
    }

    public CartPackage[] getPackages() {
        return packages;
    }

    public CartDiscountItem[] getDiscounts() {
        return discounts;
    }

    public CartPaymentItem[] getPayments() {
        return payments;
    }

    public Totals getTotals() {
        return totals;
    }

    public BigDecimal getCartTotal() {
        return totals.getTotal();
    }

    /** The cart expires this many minutes from now. */
    public void setCartExpiration(int minutes) {
        cartExpiration = new Date(System.currentTimeMillis() + minutes * 60000L);
    }

    public Location getLocation() {
        return location;
    }

    /** The sum of the gift card payments applied to this cart. */
    public BigDecimal getTotalAppliedGiftCardBalance() {
        BigDecimal sum = BigDecimal.ZERO;
        for (CartPaymentItem payment : payments) {
            if (payment.getPaymentMethod().isGiftCard()) {
                sum = sum.add(payment.getAmount());
            }
        }
        return sum;
    }
}
