/*
 * Holds one visit as read, with only the confirmed flag changeable after construction. Identity
 * rests on the primitive id alone. Parcelling writes the whole object, nested staff and location
 * included, with Java serialization.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A client's visit: a booked class (classID set), a booked appointment (appointmentID set) or a
 * place on a class waitlist (waitlistID set). Confirmed is false while a waitlisted place is not
 * yet confirmed.
 */
public class Visit implements Serializable, Parcelable {

    private long id;
    /**
     * Boxed, like appointmentID and waitlistID, so a caller tests for null rather than 0 to find
     * which kind of visit this is.
     */
    private Integer classID;
    private Integer appointmentID;
    private Integer waitlistID;
    private String name;
    private Date startDateTime;
    private Date endDateTime;
    private Staff staff;
    private Location location;
    private boolean signedIn;
    private boolean lateCancelled;
    /**
     * Starts true, so a visit counts as confirmed unless setConfirmed clears it.
     */
    private boolean confirmed = true;
    private boolean visitTimeTBD;

    public long getId() {
        return id;
    }

    public Integer getClassID() {
        return classID;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public Integer getWaitlistID() {
        return waitlistID;
    }

    public String getName() {
        return name;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public Staff getStaff() {
        return staff;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isLateCancelled() {
        return lateCancelled;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * The only setter, which lets a caller change the confirmed state without rebuilding the
     * visit.
     */
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isVisitTimeTBD() {
        return visitTimeTBD;
    }

    /** One visit is one id, whatever copy (a parcelled one included) holds it. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Visit && id == ((Visit) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its two halves, the same result as
        // Long.hashCode. For example, id 5 gives 5, and id 4294967296 (1L << 32) gives 1.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the visit and its nested Staff and Location as one serialized graph, so they all
        // arrive on the other side as new objects.
        dest.writeSerializable(this);
    }

    public static final Creator<Visit> CREATOR = new Creator<Visit>() {
        @Override
        public Visit createFromParcel(Parcel in) {
            return (Visit) in.readSerializable();
        }

        @Override
        public Visit[] newArray(int size) {
            return new Visit[size];
        }
    };
}
