/*
 * Carries an appointment between screens and through the booking calls. It is parcelled by
 * serializing the whole object with Java serialization. So SessionType, Staff, Location and every
 * other field type must be serializable, or writeToParcel fails. The action string is read only
 * through the two checks.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A booked (or to be booked) appointment. After a book or cancel call, action tells what the
 * server did ("Added", "Updated", "Failed" or "None") and messages why.
 */
public class Appointment implements Serializable, Parcelable {

    /**
     * This class offers no setter for the id.
     */
    private Integer appointmentID;
    private SessionType sessionType;
    private Staff staff;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    private String notes;
    /**
     * Only "Failed" and "None" are tested; "Added", "Updated" or null make both checks false.
     */
    private String action;
    /**
     * Starts as an empty list, not null, for an object built with new.
     */
    private List<String> messages = new ArrayList<String>();

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isActionFailed() {
        // Calling equals on the literal keeps a null action false instead of throwing.
        return "Failed".equals(action);
    }

    public boolean isActionNone() {
        return "None".equals(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object is written as one Serializable, and createFromParcel reads it back and
        // casts it. Both sides must stay in step.
        dest.writeSerializable(this);
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return (Appointment) in.readSerializable();
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
