/*
 * Plain data holder for one poll: its title, options, expiry, vote and comment counts, and author
 * network details. It passes between Android components as a Parcelable, and writing and reading
 * follow the same field order, so a field added to one must be added at the same place in the
 * other.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Poll implements Parcelable {
    public long pollID;
    public long updateTime;
    public String title;
    public ArrayList<String> options;
    public long expirationDate;
    public int totalVotes;
    public int upVotes;
    public int downVotes;
    public int commentsCount;
    public String  displayName;
    public String authorNetwork;
    public String authorNetworkID;

    /**
     * All fields start at Java defaults, so expirationDate is 0 here, unlike SoapboxEntry's -1.
     */
    public Poll() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.pollID);
        dest.writeLong(this.updateTime);
        dest.writeString(this.title);
        // Options travel as a string list and come back as a new ArrayList; a null list is written
        // as null and read back as null.
        dest.writeStringList(this.options);
        dest.writeLong(this.expirationDate);
        dest.writeInt(this.totalVotes);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.commentsCount);
        dest.writeString(this.displayName);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
    }

    protected Poll(Parcel in) {
        this.pollID = in.readLong();
        this.updateTime = in.readLong();
        this.title = in.readString();
        this.options = in.createStringArrayList();
        this.expirationDate = in.readLong();
        this.totalVotes = in.readInt();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.commentsCount = in.readInt();
        this.displayName = in.readString();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
    }

    public static final Creator<Poll> CREATOR = new Creator<Poll>() {
        @Override
        public Poll createFromParcel(Parcel source) {
            return new Poll(source);
        }

        @Override
        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };
}
