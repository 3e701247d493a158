/*
 * Holds a studio location's locale text, country codes and display and booking flags. The static
 * getLocale reads no field, so callers pass it getStudioLocale() or any other string.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * The studio location's own settings: its locale and country, how prices and substitute
 * teachers are shown and how appointments are booked.
 */
public class LocationMBOSettings implements Serializable {
    private String studioLocale;
    private String studioCountryCode;
    private String locationCountryCode;
    private boolean useRegionCurrency;
    private boolean subsInRed;
    private boolean apptDirectConfirm;
    private boolean apptStartByBookTime;

    /** The locale named like "en_US" or "en-US"; the device's locale when none is named. */
    public static Locale getLocale(String studioLocale) {
        // trim() runs first so that a blank string such as "  " also falls back to the device
        // locale.
        if (studioLocale == null || studioLocale.trim().isEmpty()) {
            return Locale.getDefault();
        }
        // Splits on either an underscore or a hyphen, so "en_US" and "en-US" both give ["en",
        // "US"], and any third part such as a variant is dropped. A single part, as with "fr",
        // yields a locale with a language and no country.
        String[] parts = studioLocale.trim().split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public String getStudioLocale() {
        return studioLocale;
    }

    public String getStudioCountryCode() {
        return studioCountryCode;
    }

    public String getLocationCountryCode() {
        return locationCountryCode;
    }

    public boolean getUseRegionCurrency() {
        return useRegionCurrency;
    }

    public boolean getSubsInRed() {
        return subsInRed;
    }

    public boolean getApptDirectConfirm() {
        return apptDirectConfirm;
    }

    public boolean getApptStartByBookTime() {
        return apptStartByBookTime;
    }
}
