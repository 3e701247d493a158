/*
 * Carries a perk between Android components in a Parcel. There are no setters, so the creator
 * fills the private fields directly.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A loyalty perk: a way to earn points, or something points are redeemed for.
 */
public class Perk implements Parcelable {
    private int id;
    private String title;
    private int points;
    private boolean earn;
    private boolean redeem;

    public static final Creator<Perk> CREATOR = new Creator<Perk>() {
        @Override
        public Perk createFromParcel(Parcel in) {
            Perk perk = new Perk();
            // Reads in writeToParcel's order: id, title, points, earn, redeem. Both sides must
            // change together, or every later field takes the wrong value.
            perk.id = in.readInt();
            perk.title = in.readString();
            perk.points = in.readInt();
            // Each flag travels as an int (1 or 0) and reads back true for any nonzero value.
            perk.earn = in.readInt() != 0;
            perk.redeem = in.readInt() != 0;
            return perk;
        }

        @Override
        public Perk[] newArray(int size) {
            return new Perk[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(points);
        dest.writeInt(earn ? 1 : 0);
        dest.writeInt(redeem ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPoints() {
        return points;
    }

    public boolean isEarn() {
        return earn;
    }

    public boolean isRedeem() {
        return redeem;
    }
}
