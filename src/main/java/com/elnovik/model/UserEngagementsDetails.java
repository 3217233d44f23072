/*
 * Carries the payload of one engagement (vote counts, item and comment ids, badge fields, poll
 * fields, the first user and image names) and serializes it as a Parcelable. getPhoto builds a
 * Photo lazily from the first image name through ImageLoader and keeps it in the photo field.
 * getSoapboxType maps an engagement type plus objectType or commentType to a SoapboxEntry type.
 * writeToParcel and the Parcel constructor must list the fields in exactly the same order and with
 * the same types, or every later field reads garbage. The nested FirstUser follows the same
 * pattern for its three strings.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserEngagementsDetails implements Parcelable {
    public int upvotes;
    public int downvotes;
    public int points;
    public int upvotesTotal;
    public int upvotesAfterMe;
    public int numReplies;
    public long itemId;
    public String headline;
    public FirstUser firstUser;
    public List<String> moreImageNames;
    public Photo photo;
    public String commentType;
    public long commentId;

    public String subsystem;
    public String badgeType;
    public int daysAway;
    public int ownedLevel;


    //Tagged An Item
    public String objectType;

    public long objectID;

    //poll specific attrs
    public long pollID;
    public ArrayList<String> options;
    public int totalVotes;

    /**
     * While photo is null, every call retries updatePhoto, so this can still return null when
     * there are no image names or the resolution is unknown.
     */
    public Photo getPhoto() {
        if (photo == null) {
            updatePhoto();
        }
        return photo;
    }

    public void updatePhoto() {
        // A null or empty moreImageNames leaves photo untouched; only the first name is ever used.
        if (moreImageNames != null && !moreImageNames.isEmpty()) {
            final String image = moreImageNames.get(0);
            final int[] res = ImageLoader.getImageResolution(image);
            // A -1 in either slot means no usable resolution, so the method returns without
            // building a Photo and photo keeps its earlier value.
            if (res[0] == -1 || res[1] == -1) {
                return;
            }
            String url = ImageLoader.getImageUrl(image);
            photo = new Photo(url);
            // The two values from getImageResolution are passed on in the order they were
            // returned.
            photo.setType(0, res[0], res[1]);

        }
    }

    public boolean isArticleComment() {
        // Calling equals on the literal makes a null commentType return false instead of throwing.
        return "article".equals(commentType);
    }


    /**
     * A TYPE_POLL_VOTES type is always a poll; otherwise objectType wins when it is non-empty and
     * commentType is the fallback. For example, objectType "" with commentType "poll" gives
     * TYPE_POLL, but objectType "article" with commentType "poll" gives TYPE_POST.
     */
    public int getSoapboxType(final String type) {
        if (UserEngagement.TYPE_POLL_VOTES.equals(type)) {
            return SoapboxEntry.TYPE_POLL;
        } else if ("poll".equals(!TextUtils.isEmpty(objectType) ? objectType : commentType)) {
            return SoapboxEntry.TYPE_POLL;
        }
        return SoapboxEntry.TYPE_POST;
    }


    /**
     * The write order here is the read order in the Parcel constructor below; note that
     * moreImageNames is written before firstUser.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.upvotes);
        dest.writeInt(this.downvotes);
        dest.writeInt(this.points);
        dest.writeInt(this.upvotesTotal);
        dest.writeInt(this.upvotesAfterMe);
        dest.writeInt(this.numReplies);
        dest.writeLong(this.itemId);
        dest.writeString(this.headline);
        // writeStringList also records a null list, and createStringArrayList then returns null
        // instead of an empty list.
        dest.writeStringList(this.moreImageNames);
        dest.writeParcelable(this.firstUser, flags);
        dest.writeParcelable(this.photo, flags);
        dest.writeLong(this.commentId);
        dest.writeString(this.commentType);
        dest.writeString(this.badgeType);
        dest.writeInt(this.daysAway);
        dest.writeString(this.subsystem);
        dest.writeInt(this.ownedLevel);
        dest.writeLong(this.pollID);
        dest.writeStringList(this.options);
        dest.writeInt(this.totalVotes);
        dest.writeString(this.objectType);
        dest.writeLong(this.objectID);
    }

    public UserEngagementsDetails() {
    }

    /**
     * Reads must mirror writeToParcel field by field, including the int and long widths.
     */
    protected UserEngagementsDetails(Parcel in) {
        this.upvotes = in.readInt();
        this.downvotes = in.readInt();
        this.points = in.readInt();
        this.upvotesTotal = in.readInt();
        this.upvotesAfterMe = in.readInt();
        this.numReplies = in.readInt();
        this.itemId = in.readLong();
        this.headline = in.readString();
        this.moreImageNames = in.createStringArrayList();
        this.firstUser = in.readParcelable(FirstUser.class.getClassLoader());
        this.photo = in.readParcelable(Photo.class.getClassLoader());
        this.commentId = in.readLong();
        this.commentType = in.readString();
        this.badgeType = in.readString();
        this.daysAway = in.readInt();
        this.subsystem = in.readString();
        this.ownedLevel = in.readInt();
        this.pollID = in.readLong();
        this.options = in.createStringArrayList();
        this.totalVotes = in.readInt();
        this.objectType = in.readString();
        this.objectID = in.readLong();
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<UserEngagementsDetails> CREATOR = new Creator<UserEngagementsDetails>() {
        @Override
        public UserEngagementsDetails createFromParcel(Parcel source) {
            return new UserEngagementsDetails(source);
        }

        @Override
        public UserEngagementsDetails[] newArray(int size) {
            return new UserEngagementsDetails[size];
        }
    };

    /**
     * networkUserId has package access and no setter here, so outside this package it can only be
     * read through getNetworkUserId or filled from a Parcel.
     */
    public static class FirstUser implements Parcelable {
        public String displayName;
        public String networkName;
        String networkUserId;

        public FirstUser() {
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getNetworkName() {
            return networkName;
        }

        public String getNetworkUserId() {
            return networkUserId;
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The three strings are read back in this same order in the Parcel constructor below.
            dest.writeString(this.displayName);
            dest.writeString(this.networkName);
            dest.writeString(this.networkUserId);
        }

        protected FirstUser(Parcel in) {
            this.displayName = in.readString();
            this.networkName = in.readString();
            this.networkUserId = in.readString();
        }

        public static final Creator<FirstUser> CREATOR = new Creator<FirstUser>() {
            @Override
            public FirstUser createFromParcel(Parcel source) {
                return new FirstUser(source);
            }

            @Override
            public FirstUser[] newArray(int size) {
                return new FirstUser[size];
            }
        };
    }
}
