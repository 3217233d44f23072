package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card the engagement API asks to place in the news feed: {"type":…}. The app makes its own
 * TYPE_NEXT_BADGE and TYPE_TOTAL_POINTS cards from the user's profile.
 */
public class InFeed implements Parcelable {

    public static final String TYPE_NEXT_BADGE = "NEXT-BADGE";
    public static final String TYPE_TOTAL_POINTS = "TOTAL-POINTS";

    public String type;

    public InFeed(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
    }

    protected InFeed(Parcel in) {
        this.type = in.readString();
    }

    public static final Creator<InFeed> CREATOR = new Creator<InFeed>() {
        @Override
        public InFeed createFromParcel(Parcel source) {
            return new InFeed(source);
        }

        @Override
        public InFeed[] newArray(int size) {
            return new InFeed[size];
        }
    };
}
