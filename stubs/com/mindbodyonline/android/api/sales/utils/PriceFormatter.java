/*
 * Stand-in: the sales SDK's price formatter: a price brought to the two decimals of a currency
 * amount (the caller's currency format makes the text).
 */
package com.mindbodyonline.android.api.sales.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class PriceFormatter {
    private PriceFormatter() {
    }

    public static BigDecimal format(BigDecimal price) {
        return price.setScale(2, RoundingMode.HALF_UP);
    }
}
