/*
 * Draws a rating as five icon images in a row, rebuilding every icon on each setStarRating call;
 * the constructor adds the five empty ImageViews first so setStarRating can reach them by index.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Read-only row of five stars showing a rating; a fraction of one half or more shows a half star.
 */
public class StarBar extends LinearLayout {

    private static final int STAR_COUNT = 5;

    public StarBar(Context context) {
        this(context, null);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STAR_COUNT; i++) {
            addView(new ImageView(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        setStarRating(0);
    }

    public void setStarRating(double rating) {
        int color = ContextCompat.getColor(getContext(), R.color.star_bar_color);
        for (int i = 0; i < STAR_COUNT; i++) {
            // fill is how much of star i the rating covers: for 3.6, stars 0 to 2 get 1 or more
            // and are full, star 3 gets 0.6 and is half, star 4 gets -0.4 and stays outlined;
            // ratings above five show five full stars.
            double fill = rating - i;
            FontAwesomeIcons icon = fill >= 1 ? FontAwesomeIcons.fa_star
                    : fill >= 0.5 ? FontAwesomeIcons.fa_star_half_o : FontAwesomeIcons.fa_star_o;
            ((ImageView) getChildAt(i)).setImageDrawable(new IconDrawable(getContext(), icon).color(color).sizeDp(16));
        }
        // Screen readers hear the raw number, for example 3.6.
        setContentDescription(String.valueOf(rating));
    }
}
