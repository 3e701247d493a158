/*
 * Stand-in: a service category (a studio program) of the SDK (outside SDK, not available).
 * Parcelable: the category list hands one to the services screen as an intent extra.
 */
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.mindbodyonline.android.util.api.model.ProgramType;

public class ServiceCategory implements Parcelable {
    private int id;
    private String name;
    private ProgramType type;

    public ServiceCategory(int id, String name, ProgramType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProgramType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<ServiceCategory> CREATOR = new Creator<ServiceCategory>() {
        @Override
        public ServiceCategory createFromParcel(Parcel in) {
            int id = in.readInt();
            String name = in.readString();
            String type = in.readString();
            return new ServiceCategory(id, name, type != null ? ProgramType.valueOf(type) : null);
        }

        @Override
        public ServiceCategory[] newArray(int size) {
            return new ServiceCategory[size];
        }
    };
}
