/*
 * Stand-in: the sales SDK's discount applied to a cart (e.g. from a promo code), with the catalog
 * discount it comes from and that discount's properties ("PromoCode").
 */
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.util.Map;

public class CartDiscountItem {
    private Long id;
    private CatalogDiscountItem catalogDiscountItem;

    public static class CatalogDiscountItem {
        private Map<String, Object> properties;

        public Map<String, Object> getProperties() {
            return properties;
        }
    }

    public Long getId() {
        return id;
    }

    public CatalogDiscountItem getCatalogDiscountItem() {
        return catalogDiscountItem;
    }
}
