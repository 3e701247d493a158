/*
 * Chooses the currency for prices from a studio locale string, or from the device locale when
 * there is none. getNumberFormat returns a ready NumberFormat. getInstance keeps only the currency
 * of the session's current studio, for callers that need its ISO code. Both paths go through
 * currencyOf, which turns an unusable locale into a null currency.
 */
package com.weldaza.fma.util;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.LocationMBOSettings;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Price formats. A studio's prices are in the currency of its locale; with useRegionCurrency the
 * studio locale's own conventions are used, otherwise the device's conventions with the studio's
 * currency.
 */
public final class CurrencyFormats {

    /**
     * Null when Currency.getInstance could not resolve the locale; getCurrencyCode then returns
     * null.
     */
    private final Currency currency;

    private CurrencyFormats(Currency currency) {
        this.currency = currency;
    }

    public static NumberFormat getNumberFormat(String studioLocale, Boolean useRegionCurrency) {
        Locale locale = studioLocale != null ? LocationMBOSettings.getLocale(studioLocale) : Locale.getDefault();
        if (Boolean.TRUE.equals(useRegionCurrency)) {
            return NumberFormat.getCurrencyInstance(locale);
        }
        // Example: with a device in en_US, a studio in de_DE and the flag false, grouping and
        // decimal marks stay US style while the currency becomes the euro. When the studio locale
        // has no currency, the device's own currency is kept.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        Currency currency = currencyOf(locale);
        if (currency != null) {
            format.setCurrency(currency);
        }
        return format;
    }

    /** Currency format of a BCP 47 tag such as "en-US". */
    public static NumberFormat forLocale(String languageTag) {
        return NumberFormat.getCurrencyInstance(Locale.forLanguageTag(languageTag));
    }

    /** The currency of the selected studio (the device's when no studio is loaded). */
    public static CurrencyFormats getInstance() {
        LocationMBOSettings settings = Application.getInstance().getSessionManager().getLocationSettings();
        String studioLocale = settings != null ? settings.getStudioLocale() : null;
        Currency currency = currencyOf(studioLocale != null ? LocationMBOSettings.getLocale(studioLocale) : Locale.getDefault());
        return new CurrencyFormats(currency);
    }

    public String getCurrencyCode() {
        return currency != null ? currency.getCurrencyCode() : null;
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for a locale without a supported ISO
     * 3166 country, such as a language-only locale; that case becomes null.
     */
    private static Currency currencyOf(Locale locale) {
        try {
            return Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
