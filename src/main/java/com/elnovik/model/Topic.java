/*
 * Keeps one row per topic the user acted on, through ORMLite: a generated id, a unique topic name,
 * the topic type and a followed flag. The same object also travels between components as a
 * Parcelable. The Parcel form carries all four fields, including the row id, so a Topic rebuilt
 * from a Parcel still points at its row. The no-argument constructor is there for ORMLite to build
 * rows it reads; the three-argument one is for new topics.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.utilities.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A MODEL for db table "topic": a topic the user followed or blocked. The type is one of
 * Constants.FAVOURITE (0), BLOCK (1), READ_LATER (2), FAVOURITE_AND_READ_LATER (3),
 * BLOCK_AND_READ_LATER (4), NOTIFICATIONS (5), or -1 for a topic with no state.
 */
@DatabaseTable(tableName = Constants.TableNames.TOPIC)
public class Topic implements Parcelable {

    /**
     * Column names used in the annotations below, kept as constants so the same names can be used
     * wherever the table is queried.
     */
    public static final String FIELD_TOPIC_NAME = "topicName";
    public static final String FIELD_TOPIC_TYPE = "topicType";

    /**
     * ORMLite fills the id when the row is inserted; a Topic built with the three-argument
     * constructor has id 0 until then.
     */
    @DatabaseField(generatedId = true) private int id;

    /**
     * unique makes the table refuse a second row with the same topic name, so one name maps to at
     * most one type and followed state.
     */
    @DatabaseField(columnName = FIELD_TOPIC_NAME, unique = true)
    private String topicName;

    @DatabaseField(columnName = FIELD_TOPIC_TYPE)
    private int topicType;

    @DatabaseField
    private boolean isFollowed;

    public Topic() {
    }

    public Topic(String topicName, int topicType, boolean isFollowed) {
        this.topicName = topicName;
        this.topicType = topicType;
        this.isFollowed = isFollowed;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean isFollowed) {
        this.isFollowed = isFollowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The id is written first so a Topic passed through a Parcel still maps to its database row;
     * the Parcel constructor must read the fields in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.topicName);
        dest.writeInt(this.topicType);
        // A Parcel is given the boolean as one byte, 1 or 0, and the reader turns any non-zero
        // byte back into true.
        dest.writeByte(this.isFollowed ? (byte) 1 : (byte) 0);
    }

    protected Topic(Parcel in) {
        this.id = in.readInt();
        this.topicName = in.readString();
        this.topicType = in.readInt();
        this.isFollowed = in.readByte() != 0;
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
