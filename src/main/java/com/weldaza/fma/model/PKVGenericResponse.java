/*
 * Base for the loyalty answers. isFailure is just the negation of success, and errors is never
 * initialized here, so it may be null even on failure.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * A loyalty service answer: success, or failure with its errors.
 */
public class PKVGenericResponse {
    private boolean success;
    private List<PKVErrorCode> errors;

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public List<PKVErrorCode> getErrors() {
        return errors;
    }
}
