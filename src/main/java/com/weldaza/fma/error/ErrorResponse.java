/*
 * Models a failed sign-in answer. getErrorCode never returns null and reads a missing code as
 * OTHER, while getDate returns the stored lock-out end as it is, possibly null.
 */
package com.weldaza.fma.error;

import java.util.Date;

/**
 * The body of a failed sign-in answer: {"error": text, "errorCode": code, "date": lock-out end}.
 */
public class ErrorResponse {

    public enum ErrorCode {
        INVALID_GRANT, UNAUTHORIZED_CLIENT, USER_LOCKED_OUT,
        /** No code, or one not listed above. */
        OTHER
    }

    private ErrorCode errorCode;
    private Date date;

    public ErrorCode getErrorCode() {
        return errorCode != null ? errorCode : ErrorCode.OTHER;
    }

    public Date getDate() {
        return date;
    }
}
