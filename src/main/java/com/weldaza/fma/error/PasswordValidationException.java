/*
 * Carries the refusal reason as its exception message.
 */
package com.weldaza.fma.error;

/**
 * A password that the validator refuses; the message says why.
 */
public class PasswordValidationException extends Exception {
    public PasswordValidationException(String message) {
        super(message);
    }
}
