/*
 * Stand-in: a studio site's liability release (outside SDK, not available); parcelled to the
 * signature screen.
 */
package com.mindbodyonline.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class LiabilityRelease implements Parcelable {
    private String text;
    private boolean requireInConsumerMode;

    public String getText() {
        return text;
    }

    public boolean isRequireInConsumerMode() {
        return requireInConsumerMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(requireInConsumerMode ? 1 : 0);
    }

    public static final Creator<LiabilityRelease> CREATOR = new Creator<LiabilityRelease>() {
        @Override
        public LiabilityRelease createFromParcel(Parcel in) {
            LiabilityRelease release = new LiabilityRelease();
            release.text = in.readString();
            release.requireInConsumerMode = in.readInt() != 0;
            return release;
        }

        @Override
        public LiabilityRelease[] newArray(int size) {
            return new LiabilityRelease[size];
        }
    };
}
