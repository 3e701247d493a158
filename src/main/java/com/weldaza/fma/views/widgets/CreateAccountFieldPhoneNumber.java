/*
 * Phone-keypad text field. AppFlags.disablePhoneFormatting is read once at construction, so
 * changing it later does not affect existing fields. Formatting characters the watcher inserts
 * become part of the stored value.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;

import com.weldaza.fma.config.AppFlags;

/**
 * Phone field; the number is formatted as typed unless phone formatting is disabled.
 */
public class CreateAccountFieldPhoneNumber extends CreateAccountFieldText {

    public CreateAccountFieldPhoneNumber(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_PHONE);
        if (!AppFlags.disablePhoneFormatting) {
            widget.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }
    }
}
