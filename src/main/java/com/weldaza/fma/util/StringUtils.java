/*
 * Null-tolerant helpers for checking, joining, parsing and de-HTMLing text; none of them throws on
 * null input.
 */
package com.weldaza.fma.util;

import android.text.Html;

/**
 * Small string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when the text holds at least one non-whitespace character. */
    public static boolean hasText(CharSequence text) {
        // Unlike isEmpty, three spaces are not empty but have no text.
        return text != null && text.toString().trim().length() > 0;
    }

    public static String join(Object[] items, String separator) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                // A null array gives an empty string, and null items print as null. The separator
                // is added only once the builder holds text, so a leading item that prints empty
                // is swallowed: an empty string and a joined with a comma give a.
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }

    /** Parses a decimal int; null, blank or malformed text gives 0. */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed. 12a and values past the int range, such as
            // 3000000000, throw NumberFormatException and so give 0.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Strips HTML markup and entities, e.g. a liability release text. */
    public static String toPlainText(String html) {
        return html == null ? "" : Html.fromHtml(html).toString().trim();
    }
}
