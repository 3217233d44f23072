package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.utilities.Constants;

import java.io.Serializable;

/**
 * The picture shown for an item. Its type is one of Constants.VIDEO, LARGE_IMAGE, SMALL_IMAGE and
 * NO_IMAGE, worked out by setType from the item's video duration and the image's size.
 */
public class Photo implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Images at least this wide (in pixels) are shown as large images.
     */
    private static final int LARGE_IMAGE_MIN_WIDTH = 400;

    private String url;
    private int type = Constants.NO_IMAGE;
    private int width;
    private int height;

    public Photo(String url) {
        this.url = url;
    }

    /**
     * A positive duration makes a video; otherwise an item without an image URL has no image, and
     * an image is large when its known width reaches LARGE_IMAGE_MIN_WIDTH, small when it doesn't
     * or when its size is unknown (width or height below 1).
     */
    public void setType(int durationSeconds, int width, int height) {
        this.width = width;
        this.height = height;
        if (durationSeconds > 0) {
            type = Constants.VIDEO;
        } else if (TextUtils.isEmpty(url)) {
            type = Constants.NO_IMAGE;
        } else if (width >= LARGE_IMAGE_MIN_WIDTH && height > 0) {
            type = Constants.LARGE_IMAGE;
        } else {
            type = Constants.SMALL_IMAGE;
        }
    }

    public int getType() {
        return type;
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(url) && type != Constants.NO_IMAGE;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeInt(this.type);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    protected Photo(Parcel in) {
        this.url = in.readString();
        this.type = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
