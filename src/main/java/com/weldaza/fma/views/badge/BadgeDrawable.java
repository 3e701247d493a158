/*
 * Draws a single icon tinted with a chosen color and, when text is set, a bold centered label on
 * top of it. The icon's bounds follow this drawable's bounds through onBoundsChange, and draw
 * places the text at the icon's center, nudged 2dp down. Alpha is passed to both the icon and the
 * text paint, while a color filter goes only to the icon. setTint and setTextColor store their
 * values and request a redraw.
 */
package com.weldaza.fma.views.badge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.weldaza.realfc.R;

public class BadgeDrawable extends Drawable {

    private Drawable icon;
    private Paint textPaint;
    private String text;
    private int tintColor;
    private Context context;

    public BadgeDrawable(Context context) {
        Resources res = context.getResources();
        this.context = context;
        // mutate() gives this drawable its own copy of the icon state, so the color filter set in
        // draw does not tint other users of the same resource.
        icon = ContextCompat.getDrawable(context, R.drawable.ic_my_classes);
        icon.mutate();

        textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 8sp is converted to pixels with the device's scale; on a density-3 screen at the default
        // font scale this gives 24px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, res.getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        canvas.save();
        // The tint is applied again on every draw, replacing any filter set on the icon earlier.
        icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        icon.draw(canvas);
        canvas.restore();

        // The label is drawn only when text is non-null; otherwise only the tinted icon appears.
        if (text != null) {
            canvas.save();
            bounds = icon.getBounds();
            int verticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
            // With CENTER alignment, x is the horizontal middle of the text and y is its baseline,
            // placed 2dp below the icon's center.
            canvas.drawText(text, bounds.centerX(), bounds.centerY() + verticalOffset, textPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        icon.setBounds(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        icon.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setTint(@ColorInt int color) {
        tintColor = color;
        invalidateSelf();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidateSelf();
    }
}
