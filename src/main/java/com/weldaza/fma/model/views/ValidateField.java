/*
 * One form rule: true means the given field passes.
 */
package com.weldaza.fma.model.views;

/**
 * Checks the value of one form field.
 */
public interface ValidateField<T> {
    boolean validate(T field);
}
