/*
 * Holds a loyalty account as it moves between Android components in a Parcel. The class has no
 * setters, so the creator fills the private fields directly.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member's loyalty account: whether it is active, the points and who it belongs to.
 */
public class PKVEntity implements Parcelable {
    private boolean active;
    private int balance;
    private String firstName;
    private String lastName;
    private String email;

    public static final Creator<PKVEntity> CREATOR = new Creator<PKVEntity>() {
        @Override
        public PKVEntity createFromParcel(Parcel in) {
            PKVEntity entity = new PKVEntity();
            // Reads fields back in exactly the order writeToParcel writes them. Adding or
            // reordering a field on one side alone makes every later read take the wrong value.
            // The flag travels as an int, and any nonzero value reads as true.
            entity.active = in.readInt() != 0;
            entity.balance = in.readInt();
            entity.firstName = in.readString();
            entity.lastName = in.readString();
            entity.email = in.readString();
            return entity;
        }

        @Override
        public PKVEntity[] newArray(int size) {
            return new PKVEntity[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 for active and 0 otherwise, matching the != 0 test used when reading.
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(balance);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return active;
    }

    public int getBalance() {
        return balance;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }
}
