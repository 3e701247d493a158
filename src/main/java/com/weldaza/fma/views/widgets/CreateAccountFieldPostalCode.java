/*
 * Text field whose keyboard is set for addresses and switches to capitals for every character as
 * it is typed.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * Postal code field: letters and digits, upper case.
 */
public class CreateAccountFieldPostalCode extends CreateAccountFieldText {

    public CreateAccountFieldPostalCode(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    }
}
