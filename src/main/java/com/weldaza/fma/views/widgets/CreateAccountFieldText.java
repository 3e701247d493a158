/*
 * Single-line EditText field that writes its full text back on every change, including text put in
 * by setWidgetValue, so once setInfo has run the stored value follows what is shown. Subclasses
 * pick the keyboard through setInputType.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Free text field; the input type may be set by the field's definition.
 */
public class CreateAccountFieldText extends CreateAccountFieldView<EditText> {

    public CreateAccountFieldText(Context context) {
        super(context);
    }

    @Override
    protected EditText createWidget(Context context) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Called after every edit, so each keystroke overwrites the stored value with the
                // whole text.
                onValueChanged(s.toString());
            }
        });
        return editText;
    }

    @Override
    protected void applyHint(int hintRes) {
        widget.setHint(hintRes);
    }

    @Override
    public void setWidgetValue(String value) {
        widget.setText(value);
    }

    public void setInputType(int inputType) {
        // Replaces the whole input type, so callers pass every flag they want.
        widget.setInputType(inputType);
    }
}
