package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A badge a user holds or can earn, as the server sends it in profiles, comments and entries:
 * {"badgeType", "subsystem", "ownedLevel" (0 none, 1 bronze, 2 silver, 3 gold), "dusty",
 * "points" (points gathered toward the next level), "nextLevelPoints" (points the next level
 * needs, 0 when there is no next level)}.
 */
public class Badge implements Parcelable {

    public static final String TYPE_READER = "READER";
    public static final String TYPE_COMMENTER = "COMMENTER";
    public static final String TYPE_EDITOR = "EDITOR";
    public static final String TYPE_SUPERFAN = "SUPERFAN";

    public String badgeType;
    public String subsystem;
    public int ownedLevel;
    public boolean dusty;
    public int points;
    public int nextLevelPoints;

    public Badge() {
    }

    public String getSubsystem() {
        return subsystem;
    }

    public boolean isSuperFan() {
        return TYPE_SUPERFAN.equals(badgeType);
    }

    /**
     * Whether the badge has a next level whose progress can be shown.
     */
    public boolean canShowPoints() {
        return nextLevelPoints > 0;
    }

    /**
     * Progress toward the next level, from 0 to 1. The points come from the profile's badge of the
     * same type and subsystem when the profile holds one, else from this badge.
     */
    public float getProgress(UserProfile profile) {
        Badge source = profile != null ? profile.getBadge(badgeType, subsystem) : null;
        if (source == null) {
            source = this;
        }
        if (source.nextLevelPoints <= 0) {
            return 0f;
        }
        return Math.min(1f, Math.max(0f, (float) source.points / source.nextLevelPoints));
    }

    /**
     * Whether this badge has the given type and subsystem (an empty subsystem matches an empty one).
     */
    public boolean isSame(String badgeType, String subsystem) {
        return TextUtils.equals(this.badgeType, badgeType)
                && TextUtils.equals(TextUtils.isEmpty(this.subsystem) ? "" : this.subsystem,
                TextUtils.isEmpty(subsystem) ? "" : subsystem);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.badgeType);
        dest.writeString(this.subsystem);
        dest.writeInt(this.ownedLevel);
        dest.writeByte(this.dusty ? (byte) 1 : (byte) 0);
        dest.writeInt(this.points);
        dest.writeInt(this.nextLevelPoints);
    }

    protected Badge(Parcel in) {
        this.badgeType = in.readString();
        this.subsystem = in.readString();
        this.ownedLevel = in.readInt();
        this.dusty = in.readByte() != 0;
        this.points = in.readInt();
        this.nextLevelPoints = in.readInt();
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel source) {
            return new Badge(source);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
