/*
 * Stand-in: the sales SDK's price text in the device's currency format.
 */
package com.mindbodyonline.android.api.sales.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;

public final class PriceFormatter {
    private PriceFormatter() {
    }

    public static String format(BigDecimal price) {
        return NumberFormat.getCurrencyInstance().format(price);
    }
}
