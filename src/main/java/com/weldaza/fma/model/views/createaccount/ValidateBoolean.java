/*
 * Checks a checkbox-style field whose value is stored as text.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid only when the field was set to true (e.g. the liability release was accepted).
 */
public class ValidateBoolean implements ValidateField<CreateAccountFieldInfo> {
    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // Boolean.parseBoolean returns true only for "true" in any case; null or any other text
        // fails.
        return Boolean.parseBoolean(field.getValue());
    }
}
