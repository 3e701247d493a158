/*
 * Checkable row layout. setChecked records the state, adds state_checked to the drawable state and
 * redraws. dispatchDraw then paints a check box or radio mark over the children, at the right edge
 * and vertically centred. setRadio switches to the radio mark for the life of the view.
 */
package com.weldaza.fma.views.layouts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Row layout that a ListView can check. The checked state is added to the drawable state (for
 * state_checked backgrounds) and drawn as a check box, or as a radio button after setRadio(), at
 * the end of the row.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

    private boolean checked;
    private boolean radio;

    public CheckableRelativeLayout(Context context) {
        this(context, null);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setRadio() {
        radio = true;
        invalidate();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Unchanged values return early, so repeated calls from a ListView cause no redraw.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            invalidate();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, because mergeDrawableStates needs room for
        // it.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the mark sits on top of them.
        super.dispatchDraw(canvas);
        int res = radio
                ? (checked ? android.R.drawable.radiobutton_on_background : android.R.drawable.radiobutton_off_background)
                : (checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        Drawable mark = ContextCompat.getDrawable(getContext(), res);
        if (mark != null) {
            // The mark is a square no taller than the row: a 32 px mark in a 48 px row gives size
            // 32 and top 8. A mark with no intrinsic height fills the row height.
            int size = Math.min(mark.getIntrinsicHeight() > 0 ? mark.getIntrinsicHeight() : getHeight(), getHeight());
            int right = getWidth() - getPaddingRight();
            int top = (getHeight() - size) / 2;
            mark.setBounds(right - size, top, right, top + size);
            mark.draw(canvas);
        }
    }
}
