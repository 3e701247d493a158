/*
 * A value type naming what to review. Two events are equal by type, user, master location and
 * event id, and hashCode uses the same fields, so they can serve as keys.
 */
package com.weldaza.fma.model.views;

/**
 * A request to review a finished class or appointment, scheduled for its end time and carried as
 * JSON in the review notification. Equal events share one notification.
 */
public class ReviewEvent {

    public enum ReviewEventType {
        CLASS,
        APPOINTMENT
    }

    private ReviewEventType type;
    private long userId;
    private int masterLocationId;
    private String locationName;
    private int eventId;

    /**
     * Leaves type and locationName null and the ids at zero.
     */
    public ReviewEvent() {
    }

    public ReviewEvent(ReviewEventType type, long userId, int masterLocationId, String locationName, int eventId) {
        this.type = type;
        this.userId = userId;
        this.masterLocationId = masterLocationId;
        this.locationName = locationName;
        this.eventId = eventId;
    }

    public ReviewEventType getType() {
        return type;
    }

    public long getUserId() {
        return userId;
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getEventId() {
        return eventId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReviewEvent)) {
            return false;
        }
        ReviewEvent other = (ReviewEvent) o;
        // locationName is left out, so the same event with a different location name is still
        // equal.
        return type == other.type && userId == other.userId && masterLocationId == other.masterLocationId
                && eventId == other.eventId;
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0 and the others as ordinal plus one, keeping CLASS apart from
        // null; the long user id is folded into an int by XOR of its two halves.
        int result = type != null ? type.ordinal() + 1 : 0;
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + masterLocationId;
        return 31 * result + eventId;
    }
}
