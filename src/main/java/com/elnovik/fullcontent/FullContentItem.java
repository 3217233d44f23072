package com.elnovik.fullcontent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of an item's full content, as the get_item API sends it in "fullContentItems":
 * {"type":1,"text":"<p>…</p>"} for a paragraph (HTML), {"type":2,"url":"…"} for an image and
 * {"type":3,"url":"…"} for a video.
 */
public class FullContentItem implements Parcelable {

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;

    private int type;
    private String text;
    private String url;

    public FullContentItem() {
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.text);
        dest.writeString(this.url);
    }

    protected FullContentItem(Parcel in) {
        this.type = in.readInt();
        this.text = in.readString();
        this.url = in.readString();
    }

    public static final Creator<FullContentItem> CREATOR = new Creator<FullContentItem>() {
        @Override
        public FullContentItem createFromParcel(Parcel source) {
            return new FullContentItem(source);
        }

        @Override
        public FullContentItem[] newArray(int size) {
            return new FullContentItem[size];
        }
    };
}
