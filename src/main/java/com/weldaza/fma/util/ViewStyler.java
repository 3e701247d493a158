/*
 * Builds a two-entry background tint list from one colour, and sets the text colour from
 * ColorUtils' contrast colour.
 */
package com.weldaza.fma.util;

import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.widget.Button;

/**
 * Colours a button: its background is tinted with the colour (faded while disabled) and its text
 * takes the contrasting colour.
 */
public final class ViewStyler {

    private ViewStyler() {
    }

    public static void setButtonColor(Button button, @ColorInt int color) {
        // The first matching state wins, so the disabled entry, coloured by withAlpha(color,
        // 0.4f), comes first and the empty set catches every other state.
        ColorStateList background = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{ColorUtils.withAlpha(color, 0.4f), color});
        ViewCompat.setBackgroundTintList(button, background);
        button.setTextColor(ColorUtils.createTextColor(ColorUtils.getContrastColor(color)));
    }
}
