/*
 * Stand-in: the sales SDK's prices of a package. In the catalog: base and discount price of the
 * first payment, and the recurring autopay price. In the cart: asking and purchasing price, tax,
 * discount and autopay price.
 */
package com.mindbodyonline.android.api.sales.model.pos.packages;

import java.math.BigDecimal;

public class PackagePricing {
    private BigDecimal basePrice = BigDecimal.ZERO;
    private BigDecimal discountPrice = BigDecimal.ZERO;
    private BigDecimal autopayPrice = BigDecimal.ZERO;
    private BigDecimal askingPrice = BigDecimal.ZERO;
    private BigDecimal purchasingPrice = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal discount = BigDecimal.ZERO;

    public BigDecimal getBasePrice() {
        return basePrice;
    }

    public BigDecimal getDiscountPrice() {
        return discountPrice;
    }

    public BigDecimal getAutopayPrice() {
        return autopayPrice;
    }

    public BigDecimal getAskingPrice() {
        return askingPrice;
    }

    public BigDecimal getPurchasingPrice() {
        return purchasingPrice;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getDiscount() {
        return discount;
    }
}
