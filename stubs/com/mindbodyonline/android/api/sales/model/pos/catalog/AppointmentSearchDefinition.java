/*
 * Stand-in: the sales SDK's description of an appointment slot, used to find the pricing options
 * that pay for it.
 */
package com.mindbodyonline.android.api.sales.model.pos.catalog;

public class AppointmentSearchDefinition {
    private String start;
    private String end;
    private Long staffId;
    private Long locationId;
    private long sessionTypeId;

    public void setStart(String start) {
        this.start = start;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setSessionTypeId(long sessionTypeId) {
        this.sessionTypeId = sessionTypeId;
    }
}
