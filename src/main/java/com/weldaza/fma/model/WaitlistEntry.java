/*
 * Holds one waitlist place as a read-only value. It moves between Android components by writing
 * the whole object into a Parcel through Java serialization, and CREATOR reads it back the same
 * way, so every field must stay serializable.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A client's place on a class waitlist. Position 1 is next in line; position 0 means the client
 * has been moved into the class, and confirmed tells whether that place is confirmed.
 */
public class WaitlistEntry implements Serializable, Parcelable {

    private Integer classID;
    private String className;
    private Date startDateTime;
    private Date endDateTime;
    private String locationName;
    private int position;
    private boolean confirmed;

    public Integer getClassID() {
        return classID;
    }

    public String getClassName() {
        return className;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getPosition() {
        return position;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel carries the serialized object rather than field-by-field writes, so a new
        // field needs no change here, only a serializable type.
        dest.writeSerializable(this);
    }

    public static final Creator<WaitlistEntry> CREATOR = new Creator<WaitlistEntry>() {
        @Override
        public WaitlistEntry createFromParcel(Parcel in) {
            // Mirrors writeToParcel: one readSerializable call, cast back to this type.
            return (WaitlistEntry) in.readSerializable();
        }

        @Override
        public WaitlistEntry[] newArray(int size) {
            return new WaitlistEntry[size];
        }
    };
}
