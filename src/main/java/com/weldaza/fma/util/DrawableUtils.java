/*
 * Builds drawables from resources. One is a copy of a drawable tinted with a colour resource. The
 * other is a two-state favourite star drawn from Font Awesome icons, at a dimension's pixel size
 * and in the primaryAction colour.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.weldaza.realfc.R;

/**
 * Tinted and sized drawables.
 */
public final class DrawableUtils {

    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        // mutate() gives this drawable its own state, so tinting it does not recolour other uses
        // of the same resource; wrap lets DrawableCompat tint it on older platforms.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /** A favourite star of the given size: filled when checked, outlined otherwise. */
    public static Drawable getSizedDrawable(Context context, @DimenRes int sizeRes) {
        int size = context.getResources().getDimensionPixelSize(sizeRes);
        int color = ContextCompat.getColor(context, R.color.primaryAction);
        // A StateListDrawable shows the first entry whose states match. The empty state set
        // matches anything, so the checked star must be added first or it would never appear.
        StateListDrawable star = new StateListDrawable();
        star.addState(new int[]{android.R.attr.state_checked}, new IconDrawable(context, FontAwesomeIcons.fa_star).color(color).sizePx(size));
        star.addState(new int[]{}, new IconDrawable(context, FontAwesomeIcons.fa_star_o).color(color).sizePx(size));
        return star;
    }
}
