/*
 * What CommentsManager needs to send a comment, a reply or an action on a comment: the comment
 * type (Comment.TYPE_*), the id the comment belongs to (the article item or the soapbox entry),
 * the article's cluster, and for a reply the parent comment and the text. It travels in dialog
 * arguments, so it is Parcelable.
 */
package com.elnovik.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxEntry;

public class CommentPostData implements Parcelable {

    /**
     * The article item id, or the soapbox entry id.
     */
    public long id;
    public int type;
    public long clusterId;
    public Comment parent;
    public String comment;

    public CommentPostData() {
    }

    public static CommentPostData createForArticle(long clusterId, long itemId) {
        CommentPostData data = new CommentPostData();
        data.type = Comment.TYPE_ARTICLE;
        data.clusterId = clusterId;
        data.id = itemId;
        return data;
    }

    public static CommentPostData createWithSoapboxIds(SoapboxEntry entry) {
        CommentPostData data = new CommentPostData();
        data.type = entry.getCommentType();
        data.id = entry.getId();
        return data;
    }

    public static CommentPostData createForSoapbox(SoapboxEntry entry) {
        return createWithSoapboxIds(entry);
    }

    public boolean isArticle() {
        return type == Comment.TYPE_ARTICLE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.type);
        dest.writeLong(this.clusterId);
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.comment);
    }

    protected CommentPostData(Parcel in) {
        this.id = in.readLong();
        this.type = in.readInt();
        this.clusterId = in.readLong();
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.comment = in.readString();
    }

    public static final Creator<CommentPostData> CREATOR = new Creator<CommentPostData>() {
        @Override
        public CommentPostData createFromParcel(Parcel source) {
            return new CommentPostData(source);
        }

        @Override
        public CommentPostData[] newArray(int size) {
            return new CommentPostData[size];
        }
    };
}
