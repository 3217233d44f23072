/*
 * Holds one tag users put on an item and how many votes it got. It can travel between Android
 * components as a Parcelable or be kept as a Serializable. The Parcel constructor reads the fields
 * in the order writeToParcel writes them (name, count, itemId), and CREATOR is the hook Android
 * uses to rebuild a Tag.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A tag users put on an item, with the number of votes it got: {"name", "count", "itemId"}.
 */
public class Tag implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public int count;
    public long itemId;

    public Tag() {
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public long getItemId() {
        return itemId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in Tag(Parcel); moving one line without the
     * other shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.count);
        dest.writeLong(this.itemId);
    }

    protected Tag(Parcel in) {
        this.name = in.readString();
        this.count = in.readInt();
        this.itemId = in.readLong();
    }

    /**
     * Android finds CREATOR by name to unparcel a Tag; newArray backs typed arrays of Tags.
     */
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
