/*
 * Length is checked before the match, so a short password is reported as too short even when the
 * confirmation also differs.
 */
package com.weldaza.fma.util;

import android.content.Context;

import com.weldaza.fma.error.PasswordValidationException;
import com.weldaza.realfc.R;

/**
 * Checks a new password and its confirmation. A password that is too short is refused with an
 * IllegalArgumentException (it concerns both fields); a confirmation that differs with a
 * PasswordValidationException (it concerns the confirmation field).
 */
public final class PasswordValidator {

    /**
     * Also filled into the length message.
     */
    public static final int MIN_LENGTH = 6;

    private PasswordValidator() {
    }

    public static void validate(Context context, String password, String confirmation)
            throws PasswordValidationException {
        // A null password counts as too short: abc12 (5 characters) fails and abc123 passes. The
        // exception is unchecked, so callers must catch it separately from
        // PasswordValidationException.
        if (password == null || password.length() < MIN_LENGTH) {
            throw new IllegalArgumentException(context.getString(R.string.password_validation_length, MIN_LENGTH));
        }
        if (!password.equals(confirmation)) {
            throw new PasswordValidationException(context.getString(R.string.password_validation_mismatch));
        }
    }
}
