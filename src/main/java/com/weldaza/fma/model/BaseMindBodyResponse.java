/*
 * Base of the studio API response models. isSuccess reads the status, and subclasses override
 * getHumanizedMessageResource to turn the server message into text for the user. Only status and
 * message have setters here; the other fields have getters only.
 */
package com.weldaza.fma.model;

import android.support.annotation.StringRes;

import com.weldaza.realfc.R;

/**
 * Fields every studio API answer carries: its status ("Success" when the call did what was asked,
 * otherwise e.g. "FailedAction" or "InvalidParameters"), a message and the paging counts.
 */
public class BaseMindBodyResponse {

    private String status;
    private String message;
    private String xmlDetail;
    private int resultCount;
    private int currentPageIndex;
    private int totalPageCount;

    public boolean isSuccess() {
        // The match is exact and case-sensitive. A null status, or any other, such as
        // "FailedAction", counts as a failure.
        return "Success".equals(status);
    }

    /**
     * A string resource for the server's message. Subclasses map the messages they know; without a
     * known mapping this is R.string.empty_message.
     */
    @StringRes
    public int getHumanizedMessageResource() {
        // Returned unchanged by every response that does not override this.
        return R.string.empty_message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getXmlDetail() {
        return xmlDetail;
    }

    public int getResultCount() {
        return resultCount;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }
}
