/*
 * Stand-in: the sales SDK's catalog item in a cart with its cart pricing and the discounts on it.
 */
package com.mindbodyonline.android.api.sales.model.pos.cart;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;

public class CartItem {
    private long id;
    private CatalogItem item;
    private Pricing pricing;

    public static class Pricing {
        private CartItemDiscount[] discounts = new CartItemDiscount[0];

        public CartItemDiscount[] getDiscounts() {
            return discounts;
        }
    }

    public CatalogItem getItem() {
        return item;
    }

    public Pricing getPricing() {
        return pricing;
    }
}
