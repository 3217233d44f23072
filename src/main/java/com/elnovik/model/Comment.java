/*
 * Holds one comment and its nested replies as a tree, with vote counts, author network data and
 * badges, and passes it between Android components as a Parcelable. count and flatten walk the
 * tree depth-first in pre-order: position 0 is this comment, then each reply's subtree in list
 * order, and getComment relies on that same order. flatten links each reply to its parent, and so
 * does unparceling, so isReply holds only after one of these has run or setParent was called.
 * Equality and hashing use the id alone, and the natural ordering puts newer times first.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class Comment implements Comparable<Comment>, Parcelable {

    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_SOAPBOX_POST = 1;
    public static final int TYPE_SOAPBOX_POLL = 2;

    /**
     * Source-only marker for comment type values; it is dropped at compile time and does not check
     * values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CommentType {
    }

    String body;

    long id;

    long time;

    String displayName;

    int upVotes;

    int downVotes;

    String authorNetwork;

    String authorNetworkID;

    /**
     * Child comments; null is treated as a leaf by count and flatten.
     */
    List<Comment> replies;

    long clusterId;
    long articleId;
    private Comment parent;
    public List<Badge> badges;

    public String getBody() {
        return body;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUpVotes() {
        return upVotes;
    }

    public int getDownVotes() {
        return downVotes;
    }

    public String getAuthorNetwork() {

        return authorNetwork;
    }

    public String getAuthorNetworkID() {
        return authorNetworkID;
    }

    public List<Comment> getReplies() {
        return replies;
    }

    /**
     * Counts this comment plus every descendant, recursively. Example: reply A has one reply of
     * its own and reply B has none, so A gives 2, B gives 1, and the total is 2+1+1=4.
     */
    public int count() {
        if (null == replies || replies.isEmpty()) return 1;

        int count = 0;
        for (Comment comment : replies)
            count += comment.count();
        return count + 1;
    }

    /* Kind of slow, only use in case you don't care about time and don't want to store it */
    public Comment getComment(int pos) {

        // count walks the whole tree on each call, and twice when this throws.
        if (pos >= count())
            throw new RuntimeException("Size was " + count() + " but pos " + pos);

        // Position 0 is always this comment, so no list is built.
        if (pos == 0) return this;

        // Pre-order index: in the example under count, position 0 is the root, 1 is A, 2 is A's
        // reply and 3 is B.
        return flatten().get(pos);
    }

    /**
     * Holds the last list built by flatten; each call replaces it.
     */
    List<Comment> flatten;

    public List<Comment> flatten() {

        // A new list on each call, so the result follows the current replies.
        flatten = new ArrayList<>();

        flatten.add(this);
        if (null != replies) {
            for (Comment comment : replies) {
                // isReply relies on this side effect: every reply reached gets its parent set.
                comment.setParent(this);
                flatten.addAll(comment.flatten());
            }
        }

        return flatten;
    }

    public boolean isFacebook() {
        // Case-insensitive match on the network name, where null or empty gives false; isTwitter
        // and isGoogle follow the same rule.
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Facebook");
    }

    public boolean isTwitter() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Twitter");
    }

    public boolean isGoogle() {
        return !TextUtils.isEmpty(authorNetwork) && authorNetwork.equalsIgnoreCase("Google");
    }

    public void incUpvote() {
        upVotes++;
    }

    public void incDownvote() {
        downVotes++;
    }

    public void decUpvote() {
        upVotes--;
    }

    public void decDownvote() {
        downVotes--;
    }

    public void setUpVotes(int upVotes) {
        this.upVotes = upVotes;
    }

    public void setDownVotes(int downVotes) {
        this.downVotes = downVotes;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthorNetworkID(String authorNetworkID) {
        this.authorNetworkID = authorNetworkID;
    }

    public void setAuthorNetwork(String authorNetwork) {
        this.authorNetwork = authorNetwork;
    }

    public boolean equals(Object o) {
        // Only ids are compared, so two comments with the same id but different bodies are equal.
        return o instanceof Comment && ((Comment) o).getId() == getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half, the same
        // scheme Long.hashCode uses, so equal ids hash alike.
        return (int) (getId() ^ (getId() >>> 32));
    }

    public void setParent(Comment comment) {
        this.parent = comment;
    }

    public Comment getParent() {
        return this.parent;

    }

    public boolean isReply() {
        return parent != null;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int compareTo(Comment o) {
        // Orders by time descending: a later time here gives -1 and sorts first. Example: times
        // 200 and 100 give a difference of 100 and a result of -1.
        final long compare = this.getTime() - o.getTime();

        if (compare > 0) return -1;

        if (compare < 0) return 1;

        return 0;
    }

    public Badge getReaderBadge() {
        // Returns the first badge of reader type, or null when there is no badges list or no such
        // badge.
        if (null == badges || badges.isEmpty()) return null;
        for (Badge badge : badges) {
            if (Badge.TYPE_READER.equals(badge.badgeType)) return badge;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in exactly the order the Parcel constructor reads them; parent is not
        // written.
        dest.writeString(this.body);
        dest.writeLong(this.id);
        dest.writeLong(this.time);
        dest.writeString(this.displayName);
        dest.writeInt(this.upVotes);
        dest.writeInt(this.downVotes);
        dest.writeString(this.authorNetwork);
        dest.writeString(this.authorNetworkID);
        dest.writeList(this.replies);
        dest.writeLong(this.clusterId);
        dest.writeLong(this.articleId);
        dest.writeTypedList(this.badges);
    }

    public Comment() {
    }

    protected Comment(Parcel in) {
        this.body = in.readString();
        this.id = in.readLong();
        this.time = in.readLong();
        this.displayName = in.readString();
        this.upVotes = in.readInt();
        this.downVotes = in.readInt();
        this.authorNetwork = in.readString();
        this.authorNetworkID = in.readString();
        // The list exists before readList fills it, so replies is not null after unparceling.
        this.replies = new ArrayList<Comment>();
        in.readList(this.replies, Comment.class.getClassLoader());
        this.clusterId = in.readLong();
        this.articleId = in.readLong();
        // The parent is not parceled, as it parcels its replies again: each reply is linked here
        for (Comment reply : this.replies) {
            reply.setParent(this);
        }
        this.badges = in.createTypedArrayList(Badge.CREATOR);
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
