/*
 * Gives a button the successAction color as its background tint and a text color contrasting with
 * it. Each of the three constructors lets the superclass build the view first and then runs the
 * same setup.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.weldaza.fma.util.ColorUtils;
import com.weldaza.realfc.R;

/**
 * Button with a success background.
 */
public class SuccessButton extends android.support.v7.widget.AppCompatButton {
    public SuccessButton(Context context) {
        super(context);
        init(context);
    }

    public SuccessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SuccessButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Both colors come from the one resolved successAction value, so the text color is always
     * computed against the background actually applied. The tint goes through the AppCompat
     * support tint list rather than replacing the background drawable.
     */
    private void init(Context context) {
        int successActionColor = ContextCompat.getColor(context, R.color.successAction);
        setSupportBackgroundTintList(ColorStateList.valueOf(successActionColor));
        setTextColor(ColorUtils.getContrastColor(successActionColor));
    }
}
