/*
 * Reply wrapping the waitlist entries; the list may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * A client's waitlist entries.
 */
public class GetWaitlistEntriesResponse extends BaseMindBodyResponse {

    private List<WaitlistEntry> waitlistEntries;

    public List<WaitlistEntry> getWaitlistEntries() {
        return waitlistEntries;
    }
}
