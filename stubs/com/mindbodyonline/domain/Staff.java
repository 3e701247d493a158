/*
 * Stand-in: a staff member as the SDK knows it (outside SDK, not available). It is picked in the
 * app's staff filter (MultipleChoiceDialog), so it is Named, Serializable and Parcelable, and
 * equal by id. A masked staff member's name is not shown.
 */
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldaza.fma.views.dialogs.MultipleChoiceDialog;

import java.io.Serializable;

public class Staff implements Serializable, Parcelable, MultipleChoiceDialog.Named {
    private long id;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private boolean masked;

    public Staff(long id, String firstName, String lastName, String imageUrl, boolean masked) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.imageUrl = imageUrl;
        this.masked = masked;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return firstName == null ? "" : firstName;
    }

    public String getFullName() {
        return (getName() + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isMasked() {
        return masked;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Staff && ((Staff) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(imageUrl);
        dest.writeInt(masked ? 1 : 0);
    }

    public static final Creator<Staff> CREATOR = new Creator<Staff>() {
        @Override
        public Staff createFromParcel(Parcel in) {
            return new Staff(in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public Staff[] newArray(int size) {
            return new Staff[size];
        }
    };
}
