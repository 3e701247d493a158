/*
 * PKVNotEnoughPointsError is the enum's only constant, so getCodeType() can only return that
 * constant or null, while getMessage() carries the service's text either way.
 */
package com.weldaza.fma.model;

/**
 * One error of a loyalty service answer: its code and the service's message.
 */
public class PKVErrorCode {

    public enum PKVErrorCodes {
        PKVNotEnoughPointsError
    }

    /** Unset for the codes the app does not tell apart (the message is shown as it is). */
    private PKVErrorCodes code;
    private String message;

    public PKVErrorCodes getCodeType() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
