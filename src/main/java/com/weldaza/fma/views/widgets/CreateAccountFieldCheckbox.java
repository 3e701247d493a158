/*
 * Check box field that carries its own label, hides the separate label view and writes "true" or
 * "false" back whenever the box changes.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;

/**
 * Yes/no field shown as a check box carrying the label; the value is "true" or "false".
 */
public class CreateAccountFieldCheckbox extends CreateAccountFieldView<CheckBox> {

    public CreateAccountFieldCheckbox(Context context) {
        super(context);
        labelView.setVisibility(GONE);
    }

    @Override
    protected CheckBox createWidget(Context context) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onValueChanged(String.valueOf(isChecked));
            }
        });
        return checkBox;
    }

    @Override
    public void setInfo(CreateAccountFieldInfo info) {
        super.setInfo(info);
        // super.setInfo has just put the label resource into labelView, so its text is copied onto
        // the box.
        widget.setText(labelView.getText());
    }

    @Override
    public void setWidgetValue(String value) {
        // Only "true", in any case, checks the box; if that changes the state, the change listener
        // writes the value back.
        widget.setChecked(Boolean.parseBoolean(value));
    }
}
