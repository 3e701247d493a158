/*
 * Holds one account form field's display values, the name its value is sent under, and the value
 * entered so far.
 */
package com.weldaza.fma.model.views;

import android.text.TextUtils;

/**
 * Label, hint, request parameter name and current value of one account form field.
 */
public class CreateAccountFieldInfo {

    private int label;
    private int hint;
    private String parameterName;
    private String value;

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasValue() {
        // TextUtils.isEmpty treats both null and the empty string as no value; a value of only
        // spaces still counts as one.
        return !TextUtils.isEmpty(value);
    }
}
