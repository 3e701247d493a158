/*
 * Provides a TextWatcher that rewrites a card number field into space-separated groups of four
 * digits on every edit. Also places a single compound drawable on a chosen side of a TextView.
 */
package com.weldaza.fma.util;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Input formatting and compound drawables for text fields.
 */
public final class EditTextUtils {

    private EditTextUtils() {
    }

    /** Groups the digits typed into a card number field in blocks of four ("4111 1111 1111 1111"). */
    public static void applyCardNumberFormatting(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // True while this watcher rewrites the text; replace fires afterTextChanged again, and
            // the flag stops that nested call from regrouping.
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                // Old spaces and other non-digits are dropped, so grouping is rebuilt from
                // scratch: typing a fifth digit into 4111 gives 41111, which becomes 4111 1.
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder grouped = new StringBuilder();
                for (int i = 0; i < digits.length(); i++) {
                    if (i > 0 && i % 4 == 0) {
                        grouped.append(' ');
                    }
                    grouped.append(digits.charAt(i));
                }
                // Text that is already grouped is left alone, so nothing is replaced when no
                // change is needed.
                if (!grouped.toString().equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), grouped);
                    formatting = false;
                }
            }
        });
    }

    /** Puts the drawable at the start, top, end or bottom of the text (Gravity constants). */
    public static void setDrawable(TextView textView, Drawable drawable, int gravity) {
        Drawable start = null, top = null, end = null, bottom = null;
        // START, LEFT and any other value go to the start slot; the relative setter places start
        // and end correctly in right-to-left layouts.
        switch (gravity) {
            case Gravity.TOP:
                top = drawable;
                break;
            case Gravity.BOTTOM:
                bottom = drawable;
                break;
            case Gravity.END:
            case Gravity.RIGHT:
                end = drawable;
                break;
            default:
                start = drawable;
                break;
        }
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, start, top, end, bottom);
    }
}
