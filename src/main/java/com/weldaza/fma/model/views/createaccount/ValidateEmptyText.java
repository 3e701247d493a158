/*
 * Requires the field to hold some text besides whitespace.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field holds some non-blank text.
 */
public class ValidateEmptyText implements ValidateField<CreateAccountFieldInfo> {
    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // trim strips spaces and control characters from both ends, so a value of only spaces
        // fails.
        return field.getValue() != null && field.getValue().trim().length() > 0;
    }
}
