/*
 * Plain holder for one slot whose fields are set one by one through setters. To cross between
 * Android components it is parcelled by writing the whole object with Java serialization, so
 * SessionType, Staff, Location and Date must stay Serializable.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookable appointment slot: a staff member free for a session type at a location between
 * start and end. The bookable end is the latest end of the free window the slot was cut from.
 */
public class ScheduleItem implements Serializable, Parcelable {

    private SessionType sessionType;
    private Staff staff;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    private Date bookableEndDateTime;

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

    public Date getBookableEndDateTime() {
        return bookableEndDateTime;
    }

    public void setBookableEndDateTime(Date bookableEndDateTime) {
        this.bookableEndDateTime = bookableEndDateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes the entire object graph, including the nested session type, staff and
        // location. A field whose type is not Serializable would make this throw.
        dest.writeSerializable(this);
    }

    public static final Creator<ScheduleItem> CREATOR = new Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            // readSerializable builds new objects, so the item received is a copy rather than the
            // sender's instance, and it must be cast back. Changes to it do not reach the
            // original.
            return (ScheduleItem) in.readSerializable();
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
