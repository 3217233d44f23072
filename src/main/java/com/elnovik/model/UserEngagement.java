/*
 * Holds one engagement event: a type string, a time value and an optional details object, and
 * makes it passable through an Android Parcel. writeToParcel writes type, time and details in that
 * order, and the Parcel constructor reads them back in the same order, so the two must change
 * together. CREATOR is how Android rebuilds instances, and arrays of them, from a Parcel.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserEngagement implements Parcelable {

    /**
     * These strings are the values engagementType is compared against;
     * UserEngagementsDetails.getSoapboxType checks for TYPE_POLL_VOTES.
     */
    public static final String TYPE_POLL_VOTES = "POLL-VOTES";
    public static final String TYPE_TAGGED_ITEM = "TAGGED-AN-ITEM";
    public static final String TYPE_UGC_ENTRY_VOTES = "UGC-ENTRY-VOTES";
    public static final String TYPE_UGC_ENTRY_DISCUSSION = "UGC-ENTRY-DISCUSSION";
    public static final String TYPE_VOTES_ON_COMMENT = "GOT-VOTES-ON-COMMENT";
    public static final String TYPE_REPLIES_ON_COMMENT = "GOT-REPLIES-ON-COMMENT";
    public static final String TYPE_OBTAINED_BADGE = "BADGE-OBTAINED";
    public static final String TYPE_DUSTY_BADGE = "BADGE-GOT-DUSTY";
    public static final String TYPE_CLEANED_AGAIN_BADGE = "BADGE-CLEAN-AGAIN";

    public String engagementType;
    public long time;
    public UserEngagementsDetails details;

    public UserEngagement() {

    }

    public String getEngagementType() {
        return engagementType;
    }

    public long getTime() {
        return time;
    }

    public UserEngagementsDetails getDetails() {
        return details;
    }

    /**
     * details stays null here and must be set separately before getDetails is useful.
     */
    public UserEngagement(final String engagementType, long time) {
        this.engagementType = engagementType;
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.engagementType);
        dest.writeLong(this.time);
        // writeParcelable accepts a null details, and readParcelable then yields null, so an
        // engagement without details survives the round trip.
        dest.writeParcelable(this.details, flags);
    }

    protected UserEngagement(Parcel in) {
        this.engagementType = in.readString();
        this.time = in.readLong();
        this.details = in.readParcelable(UserEngagementsDetails.class.getClassLoader());
    }

    public static final Parcelable.Creator<UserEngagement> CREATOR = new Parcelable.Creator<UserEngagement>() {
        @Override
        public UserEngagement createFromParcel(Parcel source) {
            return new UserEngagement(source);
        }

        @Override
        public UserEngagement[] newArray(int size) {
            return new UserEngagement[size];
        }
    };
}
