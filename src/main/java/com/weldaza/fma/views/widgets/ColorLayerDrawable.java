/*
 * Tints every layer with one colour chosen from the current view state. Each setter re-evaluates
 * the current state at once, so colours may be set before or after the drawable is attached.
 */
package com.weldaza.fma.views.widgets;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * LayerDrawable tinted by view state: disabled, pressed, selected (also activated or checked) and
 * normal, checked in that order. A colour that was never set falls back to the normal colour.
 */
public class ColorLayerDrawable extends LayerDrawable {

    private int normalColor;
    private Integer pressedColor;
    private Integer selectedColor;
    private Integer disabledColor;

    public ColorLayerDrawable(Drawable[] layers) {
        super(layers);
    }

    public void setNormalColor(int color) {
        normalColor = color;
        onStateChange(getState());
    }

    public void setPressedColor(int color) {
        pressedColor = color;
        onStateChange(getState());
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        onStateChange(getState());
    }

    public void setDisabledColor(int color) {
        disabledColor = color;
        onStateChange(getState());
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;
        boolean selected = false;
        for (int state : states) {
            enabled |= state == android.R.attr.state_enabled;
            pressed |= state == android.R.attr.state_pressed;
            selected |= state == android.R.attr.state_selected || state == android.R.attr.state_activated
                    || state == android.R.attr.state_checked;
        }
        Integer color = null;
        // An empty state set counts as normal, not disabled, so a drawable that has never received
        // states is not drawn in the disabled colour. Disabled is checked first: with states
        // {pressed} but no state_enabled, the disabled colour wins.
        if (!enabled && states.length > 0) {
            color = disabledColor;
        } else if (pressed) {
            color = pressedColor;
        } else if (selected) {
            color = selectedColor;
        }
        // SRC_IN keeps each layer's shape and alpha but paints it entirely in the chosen colour.
        setColorFilter(color != null ? color : normalColor, PorterDuff.Mode.SRC_IN);
        return super.onStateChange(states);
    }
}
