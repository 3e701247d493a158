/*
 * Stand-in: the sales SDK's card number helper: Luhn check, card brand from the number's prefix
 * (and, when asked, its length), brand names and icons, and amounts as numbers. The obfuscated
 * name android.api.sales.b.b_2 is this class (its callers are pointed here).
 */
package com.mindbodyonline.android.api.sales.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.math.BigDecimal;

public final class CreditCardUtils {
    public static final int UNKNOWN = 0, VISA = 1, MASTERCARD = 2, AMEX = 3, DISCOVER = 4, EXCHANGE = 5;
    private static final String[] NAMES = {null, "Visa", "MasterCard", "AmericanExpress", "Discover", "ExchangeCard"};
    private static final int[] COLORS = {0xFF9E9E9E, 0xFF1A1F71, 0xFFEB001B, 0xFF2E77BC, 0xFFFF6000, 0xFF00A88F};
    /** Numbers of the SDK network's own card (the exchange card) begin with this. */
    private static final String EXCHANGE_PREFIX = "6399";

    private CreditCardUtils() {
    }

    /** True for 12 to 19 digits that pass the Luhn checksum. */
    public static boolean isValidCardNumber(String digits) {
        if (digits == null || !digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = digits.length() - 1, n = 0; i >= 0; i--, n++) {
            int d = digits.charAt(i) - '0';
            if (n % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The brand of the number by its prefix; with checkLength the number must also have the brand's length. */
    public static int getCardBrand(String number, boolean checkLength) {
        if (number == null || !number.matches("\\d+")) {
            return UNKNOWN;
        }
        int len = number.length();
        int brand = UNKNOWN;
        if (number.startsWith(EXCHANGE_PREFIX)) {
            brand = EXCHANGE;
        } else if (number.startsWith("4")) {
            brand = VISA;
        } else if (number.matches("5[1-5].*") || number.matches("2(22[1-9]|2[3-9]\\d|[3-6]\\d\\d|7[01]\\d|720).*")) {
            brand = MASTERCARD;
        } else if (number.matches("3[47].*")) {
            brand = AMEX;
        } else if (number.matches("(6011|64[4-9]|65).*")) {
            brand = DISCOVER;
        }
        if (checkLength) {
            boolean lengthOk = brand == VISA ? len == 13 || len == 16 || len == 19
                    : brand == AMEX ? len == 15
                    : brand == DISCOVER ? len == 16 || len == 19
                    : len == 16;
            if (!lengthOk) {
                return UNKNOWN;
            }
        }
        return brand;
    }

    /** The brand's name as card types are named in payment configurations, or null when unknown. */
    public static String getCardTypeName(String number, boolean checkLength) {
        return NAMES[getCardBrand(number, checkLength)];
    }

    /** The icon of a card type name: a small card in the brand's colour (null or unknown: grey). */
    public static Drawable getCardIcon(String cardType) {
        int brand = UNKNOWN;
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(cardType == null ? "" : cardType.replace(" ", ""))) {
                brand = i;
            }
        }
        float density = Resources.getSystem().getDisplayMetrics().density;
        GradientDrawable icon = new GradientDrawable();
        icon.setColor(COLORS[brand]);
        icon.setCornerRadius(3 * density);
        icon.setSize(Math.round(32 * density), Math.round(20 * density));
        return icon;
    }

    /** A price as a plain number of currency units, rounded to cents. */
    public static double toAmount(BigDecimal price) {
        return price.setScale(2, BigDecimal.ROUND_HALF_EVEN).doubleValue();
    }
}
