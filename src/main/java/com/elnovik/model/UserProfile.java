/*
 * Carries a user's public profile and the badges earned, and can be passed between components as a
 * Parcelable. getBadge scans the badge list for the one matching a type and subsystem through
 * Badge.isSame. The Parcel form writes the three plain fields and then the badge list, and the
 * Parcel constructor reads them back in that order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A user's profile as the profile API sends it: {"displayName", "tagline", "points" (reputation),
 * "badges":[badge]}.
 */
public class UserProfile implements Parcelable {

    public String displayName;
    public String tagline;
    public int points;
    public List<Badge> badges;

    public UserProfile() {
    }

    /**
     * The profile's badge of the given type and subsystem, or null when it holds none.
     */
    public Badge getBadge(String badgeType, String subsystem) {
        // A profile whose badges were never set has no list at all; that is answered with null, as
        // is a miss.
        if (badges == null) {
            return null;
        }
        for (Badge badge : badges) {
            // Null entries in the list are skipped; the first badge for which isSame holds wins
            // when several match.
            if (badge != null && badge.isSame(badgeType, subsystem)) {
                return badge;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeString(this.tagline);
        dest.writeInt(this.points);
        // writeTypedList marks a null list, and createTypedArrayList hands null back for it, so a
        // profile without badges stays without a list after the trip.
        dest.writeTypedList(this.badges);
    }

    protected UserProfile(Parcel in) {
        this.displayName = in.readString();
        this.tagline = in.readString();
        this.points = in.readInt();
        this.badges = in.createTypedArrayList(Badge.CREATOR);
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
