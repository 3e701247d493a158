/*
 * Stand-in: a booked visit as the SDK knows it (outside SDK, not available); siteVisitId is the
 * studio's visit id, id the SDK's own.
 */
package com.mindbodyonline.domain;

public class Visit {
    private Integer id;
    private long siteVisitId;
    private boolean signedIn;
    private String className;
    private String startTimeString;
    private String endTimeString;

    public Visit() {
    }

    public Visit(long siteVisitId, boolean signedIn) {
        this.siteVisitId = siteVisitId;
        this.signedIn = signedIn;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public long getSiteVisitId() {
        return siteVisitId;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setStartTimeString(String startTimeString) {
        this.startTimeString = startTimeString;
    }

    public void setEndTimeString(String endTimeString) {
        this.endTimeString = endTimeString;
    }
}
