/*
 * Stand-in: the sales SDK's helper over a cart's applied payments.
 */
package com.mindbodyonline.android.api.sales.util;

import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.util.ArrayList;
import java.util.List;

public final class CartPaymentUtils {
    private CartPaymentUtils() {
    }

    /** The cart's payments whose method is of the given type ("CreditCard", "GiftCard", "Account"). */
    public static List<CartPaymentItem> getPaymentItems(Cart cart, String type) {
        List<CartPaymentItem> items = new ArrayList<>();
        for (CartPaymentItem item : cart.getPayments()) {
            if (type.equals(item.getPaymentMethod().getType())) {
                items.add(item);
            }
        }
        return items;
    }
}
