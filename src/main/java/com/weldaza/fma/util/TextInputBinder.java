/*
 * Marks each bound TextInputLayout with a tag and adds one watcher to its field. The watcher
 * clears the layout's error on any change.
 */
package com.weldaza.fma.util;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Ties a field to its TextInputLayout so a shown validation error clears once the user edits the
 * field. Binding the same pair again does nothing.
 */
public final class TextInputBinder {

    private static final String BOUND = "TextInputBinder.BOUND";

    private TextInputBinder() {
    }

    public static void bind(final TextInputLayout layout, EditText field) {
        // The tag overwrites any tag the layout had and is checked per layout, so a second bind
        // with a different field is also skipped.
        if (BOUND.equals(layout.getTag())) {
            return;
        }
        layout.setTag(BOUND);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layout.setError(null);
                // Turning error display off as well collapses the space the error line took.
                layout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
