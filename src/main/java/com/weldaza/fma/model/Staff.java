/*
 * Read-only holder for a staff member. getName() also serves as the name that the multiple-choice
 * dialog's Named interface asks for. Equality uses the id alone, and parcelling writes the whole
 * object with Java serialization.
 */
package com.weldaza.fma.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.weldaza.fma.views.dialogs.MultipleChoiceDialog;

import java.io.Serializable;

/**
 * A studio staff member (instructor). Two staff are equal when their ids are.
 */
public class Staff implements Serializable, Parcelable, MultipleChoiceDialog.Named {

    private Long id;
    private String name;
    private String firstName;
    private String lastName;
    private String imageUrl;
    private String bio;
    private boolean isMale;
    private int sortOrder;

    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getBio() {
        return bio;
    }

    public boolean isMale() {
        return isMale;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean equals(Object o) {
        // Only set, matching ids count, so a first or last name that differs between two copies of
        // one id does not stop them being equal.
        return o instanceof Staff && id != null && id.equals(((Staff) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0. Equal staff always share a hash because both methods read only
        // id.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes the whole object. A copy read back is equal to the original because equals
        // reads the id alone.
        dest.writeSerializable(this);
    }

    public static final Creator<Staff> CREATOR = new Creator<Staff>() {
        @Override
        public Staff createFromParcel(Parcel in) {
            return (Staff) in.readSerializable();
        }

        @Override
        public Staff[] newArray(int size) {
            return new Staff[size];
        }
    };
}
