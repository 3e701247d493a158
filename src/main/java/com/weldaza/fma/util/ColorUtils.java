/*
 * Static helpers that compute colours from ARGB ints with the platform Color methods; arguments
 * outside their range are clamped rather than rejected.
 */
package com.weldaza.fma.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.ColorInt;

/**
 * Colour arithmetic on ARGB ints.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The colour with its alpha set to the given fraction (0..1) of full opacity. */
    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        // An alpha of 0.5 gives round(127.5) = 128.
        int a = Math.round(255 * Math.max(0f, Math.min(1f, alpha)));
        // The mask removes the old alpha byte, and the new alpha goes into the top eight bits.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Mixes the colour with white; factor is the colour's share, so 1 keeps it and 0 gives white.
     */
    @ColorInt
    public static int shade(@ColorInt int color, float factor) {
        float f = Math.max(0f, Math.min(1f, factor));
        // A red of 100 at factor 0.5 gives 255 - 155 * 0.5 = 177.5, which rounds to 178.
        int r = Math.round(255 - (255 - Color.red(color)) * f);
        int g = Math.round(255 - (255 - Color.green(color)) * f);
        int b = Math.round(255 - (255 - Color.blue(color)) * f);
        return Color.argb(Color.alpha(color), r, g, b);
    }

    /** Scales the colour's brightness (HSV value) by the factor. */
    @ColorInt
    public static int adjustColor(@ColorInt int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The value is clamped to 0..1, so a factor above 1 cannot push brightness past full.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** Text colours that dim to half opacity when disabled. */
    public static ColorStateList createTextColor(@ColorInt int color) {
        return new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{withAlpha(color, 0.5f), color});
    }

    /** Black or white, whichever reads better on the given background. */
    @ColorInt
    public static int getContrastColor(@ColorInt int background) {
        // A weighted sum in which green counts most, scaled to 0..1. Pure red gives about 0.299,
        // so it gets white text.
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
