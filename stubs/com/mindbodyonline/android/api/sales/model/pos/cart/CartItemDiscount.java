/*
 * Stand-in: the sales SDK's amount one cart discount takes off one cart item.
 */
package com.mindbodyonline.android.api.sales.model.pos.cart;

import java.math.BigDecimal;

public class CartItemDiscount {
    private Long cartDiscountItemId;
    private BigDecimal amount;

    public Long getCartDiscountItemId() {
        return cartDiscountItemId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
