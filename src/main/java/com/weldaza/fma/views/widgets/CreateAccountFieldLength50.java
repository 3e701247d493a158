/*
 * Text field with a 50-character cap; the filter replaces any earlier filters and also cuts pasted
 * text.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputFilter;

/**
 * Text field limited to 50 characters.
 */
public class CreateAccountFieldLength50 extends CreateAccountFieldText {

    public CreateAccountFieldLength50(Context context) {
        super(context);
        widget.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
    }
}
