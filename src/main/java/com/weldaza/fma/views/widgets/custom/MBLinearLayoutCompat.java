/*
 * Subclass of LinearLayoutCompat that adds no behaviour: its two constructors pass the context,
 * and the XML attributes when inflated, straight to the parent.
 */
package com.weldaza.fma.views.widgets.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;

/**
 * LinearLayoutCompat that can be built in code and used as a dialog's content container.
 */
public class MBLinearLayoutCompat extends LinearLayoutCompat {

    public MBLinearLayoutCompat(Context context) {
        super(context);
    }

    public MBLinearLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
