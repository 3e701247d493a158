/*
 * Checks only that a value was ever set on the field.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

/**
 * Valid when the field has any value at all (an unchecked box is "false", which counts).
 */
public class ValidateNull implements ValidateField<CreateAccountFieldInfo> {
    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        // An empty string passes, since only null is rejected.
        return field.getValue() != null;
    }
}
