/*
 * Represents one soapbox item, which is either a post or a poll, with its text, options, counts,
 * author data, badges and optional poll results, and passes it between components as a Parcelable.
 * Only the positive id decides whether it is a post or a poll, and getId, getType and
 * getCommentType all branch on it. setFrom updates an entry in place from a poll results response.
 * An expirationDate of -1 means no expiry data was given.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.tasks.GetPollResultsTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class SoapboxEntry implements Parcelable {
    public long postID;
    public long pollID;
    public long postTime;
    public long updateTime;
    public String title;
    public String previewText;
    public ArrayList<String> options;
    /**
     * -1 marks missing expiry data; hasExpirationData and isPollExpired both test for it.
     */
    public long expirationDate = -1;
    public int totalVotes;
    public int upVotes;
    public int downVotes;
    public int commentsCount;
    public String  displayName;
    public String authorNetwork;
    public String authorNetworkID;
    public PollResult pollResult;
    public List<Badge> badges;
    public String body;
    public String mailbox;

    public static final int TYPE_POLL = 0;
    public static final int TYPE_POST = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface SoapboxEntryType {
    }

    public boolean isPoll() {
        // Any positive pollID makes the entry a poll, whatever postID holds.
        return pollID > 0;
    }

    public boolean isPost() {
        return postID > 0;
    }

    public boolean hasExpirationData() {
        return expirationDate != -1;
    }

    public boolean isPollExpired() {
        // Zero, or any negative value other than -1, counts as expired; -1 and positive values do
        // not. Example: 0 gives true, -1 gives false and 5 gives false.
        return (expirationDate <= 0 && expirationDate != -1);
    }

    public long getId() {
        // postID is checked first; when neither id is positive the poll id is returned, which may
        // be 0 or negative.
        if (isPost()) {
            return postID;
        } else {
            return pollID;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasPollResults() {
        // The result must both exist and pass isValid, so a result without a vote map or without
        // its success flag does not count.
        return null != pollResult && pollResult.isValid();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.postID);
        dest.writeLong(this.pollID);
        dest.writeLong(this.postTime);
        dest.writeLong(this.updateTime);
        dest.writeString(this.title);
        dest.writeString(this.previewText);
        dest.writeStringList(this.options);
        dest.writeLong(this.expirationDate);
        dest.writeInt(this.totalVotes);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeInt(this.commentsCount);
        dest.writeString(this.displayName);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        // The nested result is written with its class name so readParcelable can rebuild it; null
        // is written and read back as null.
        dest.writeParcelable(this.pollResult, flags);
        dest.writeTypedList(this.badges);
        dest.writeString(this.body);
        dest.writeString(this.mailbox);
    }

    public SoapboxEntry() {
    }

    protected SoapboxEntry(Parcel in) {
        this.postID = in.readLong();
        this.pollID = in.readLong();
        this.postTime = in.readLong();
        this.updateTime = in.readLong();
        this.title = in.readString();
        this.previewText = in.readString();
        this.options = in.createStringArrayList();
        this.expirationDate = in.readLong();
        this.totalVotes = in.readInt();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.commentsCount = in.readInt();
        this.displayName = in.readString();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        this.pollResult = in.readParcelable(PollResult.class.getClassLoader());
        this.badges = in.createTypedArrayList(Badge.CREATOR);
        this.body = in.readString();
        this.mailbox = in.readString();
    }

    public static final Creator<SoapboxEntry> CREATOR = new Creator<SoapboxEntry>() {
        @Override
        public SoapboxEntry createFromParcel(Parcel source) {
            return new SoapboxEntry(source);
        }

        @Override
        public SoapboxEntry[] newArray(int size) {
            return new SoapboxEntry[size];
        }
    };

    public int getCommentType() {
        // Maps to Comment's type constants, whose values differ from TYPE_POLL and TYPE_POST in
        // this class, so the two sets are not interchangeable.
        return isPoll() ? Comment.TYPE_SOAPBOX_POLL: Comment.TYPE_SOAPBOX_POST;
    }

    public void setFrom(GetPollResultsTask.PollResultResponse pollResultResponse) {
        // A result created here starts with success false, so hasPollResults stays false until
        // success is set; an existing result keeps its own flag.
        if(pollResult == null)
        pollResult = new PollResult();

        // Only the vote map goes into the result; title, totalVotes, expirationDate and this
        // entry's ids stay as they were.
        pollResult.votes = pollResultResponse.votes;
        authorNetwork = pollResultResponse.poll.authorNetwork;
        authorNetworkID = pollResultResponse.poll.authorNetworkID;
        this.badges = pollResultResponse.poll.badges;
        this.updateTime = pollResultResponse.poll.updateTime;
        this.options = pollResultResponse.poll.options;
        this.upVotes = pollResultResponse.poll.upVotes;
        this.downVotes = pollResultResponse.poll.downVotes;
        this.commentsCount = pollResultResponse.poll.commentsCount;
        this.displayName = pollResultResponse.poll.displayName;
        this.postTime = pollResultResponse.poll.postTime;
        this.mailbox = pollResultResponse.poll.mailbox;

    }

    public int getType() {
        // Decided by pollID alone, so an entry with both ids positive is a poll here.
        return isPoll() ? TYPE_POLL: TYPE_POST;
    }
}
