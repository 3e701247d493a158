/*
 * Parses the field's text strictly and uses the result for two checks, one on format alone and one
 * also on timing.
 */
package com.weldaza.fma.model.views.createaccount;

import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Birth dates are stored as yyyy-MM-dd (Locale.US). The field is valid when it holds such a date;
 * validateAge also requires the date to lie in the past.
 */
public class ValidateBirthDate implements ValidateField<CreateAccountFieldInfo> {

    private static Date parse(String value) {
        // Null or blank text gives null, which both checks treat as invalid.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects dates such as 2001-02-30 instead of rolling them into March.
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean validateAge(CreateAccountFieldInfo field) {
        Date birthDate = parse(field.getValue());
        // Compared against the current moment; a parsed date is midnight at the start of its day,
        // so today's date already counts as past.
        return birthDate != null && birthDate.before(new Date());
    }

    @Override
    public boolean validate(CreateAccountFieldInfo field) {
        return parse(field.getValue()) != null;
    }
}
