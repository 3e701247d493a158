/*
 * Wraps one start time. Parcelling writes the whole object with Java serialization, so the
 * receiver gets a new Time holding an equal Date, not the sender's instance.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * A time at which a session can start.
 */
public class Time implements Serializable, Parcelable {

    private Date dateTime;

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Keeps the given Date object itself, so changing that Date afterwards changes this time too.
     */
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<Time> CREATOR = new Creator<Time>() {
        @Override
        public Time createFromParcel(Parcel in) {
            return (Time) in.readSerializable();
        }

        @Override
        public Time[] newArray(int size) {
            return new Time[size];
        }
    };
}
