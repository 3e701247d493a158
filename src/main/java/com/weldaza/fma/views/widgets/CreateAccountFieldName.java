/*
 * Text field with a person-name keyboard that capitalises each word as it is typed; the stored
 * value is whatever text results.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.text.InputType;

/**
 * Person name field: words capitalised.
 */
public class CreateAccountFieldName extends CreateAccountFieldText {

    public CreateAccountFieldName(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    }
}
