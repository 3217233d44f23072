/*
 * Keeps both the locally stored flags of one item and the fields read from the get_item answer.
 * ORMLite stores only the fields marked @DatabaseField, so previewText, fullContentItems and
 * uniqueTopic exist only in memory and in parcels. The FIELD_ constants name the columns for
 * queries by item, cluster, read-later flag and locale. writeToParcel and the Parcel constructor
 * carry every field in the same order, so the object can pass between screens in full.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.fullcontent.FullContentItem;
import com.elnovik.utilities.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Two sides of one item. As a MODEL for db table "itemmetadata" it keeps whether the user read the
 * item and saved it for later, with its cluster and the content language. As the answer of the
 * get_item API it carries the item's extras: {"itemId", "previewText", "fullContentItems":[…],
 * "uniqueTopic"}.
 */
@DatabaseTable(tableName = Constants.TableNames.ITEMMETADATA)
public class ItemMetadata implements Parcelable {

    /**
     * Each of these strings is both a column name in the annotations below and the name to use in
     * queries, so changing one renames the column.
     */
    public static final String FIELD_ITEM_ID = "itemId";
    public static final String FIELD_CLUSTER_ID = "clusterID";
    public static final String FIELD_READ_LATER = "readLater";
    public static final String FIELD_LOCALE = "locale";

    /**
     * The generated row id is parcelled as well, so a copy rebuilt from a parcel still refers to
     * its row.
     */
    @DatabaseField(generatedId = true) private int id;

    /**
     * Indexed for lookups by item id.
     */
    @DatabaseField(columnName = FIELD_ITEM_ID, index = true)
    private long itemId;

    @DatabaseField(columnName = FIELD_CLUSTER_ID)
    private long clusterID;

    @DatabaseField
    private boolean read;

    @DatabaseField(columnName = FIELD_READ_LATER)
    private boolean readLater;

    @DatabaseField(columnName = FIELD_LOCALE)
    private String locale;

    /**
     * This field has no database annotation, so it is not stored in the table; it comes with the
     * get_item answer.
     */
    public String previewText;

    public List<FullContentItem> fullContentItems;

    /**
     * There is no setter here, so the value arrives only by reading the answer or from a parcel.
     */
    private String uniqueTopic;

    public ItemMetadata() {
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getClusterID() {
        return clusterID;
    }

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isReadLater() {
        return readLater;
    }

    public void setReadLater(boolean readLater) {
        this.readLater = readLater;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * The one topic the item belongs to, which the user can follow from the item view.
     */
    public String getUniqueTopic() {
        return uniqueTopic;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the Parcel constructor field by field, so a new
        // field has to go in at the same position in both places.
        dest.writeInt(this.id);
        dest.writeLong(this.itemId);
        dest.writeLong(this.clusterID);
        // Each boolean travels as one byte, 1 for true, and any non-zero byte is read back as
        // true.
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
        dest.writeByte(this.readLater ? (byte) 1 : (byte) 0);
        dest.writeString(this.locale);
        dest.writeString(this.previewText);
        // A null list comes back from createTypedArrayList as null, and an empty list comes back
        // as an empty list.
        dest.writeTypedList(this.fullContentItems);
        dest.writeString(this.uniqueTopic);
    }

    protected ItemMetadata(Parcel in) {
        this.id = in.readInt();
        this.itemId = in.readLong();
        this.clusterID = in.readLong();
        this.read = in.readByte() != 0;
        this.readLater = in.readByte() != 0;
        this.locale = in.readString();
        this.previewText = in.readString();
        this.fullContentItems = in.createTypedArrayList(FullContentItem.CREATOR);
        this.uniqueTopic = in.readString();
    }

    public static final Creator<ItemMetadata> CREATOR = new Creator<ItemMetadata>() {
        @Override
        public ItemMetadata createFromParcel(Parcel source) {
            return new ItemMetadata(source);
        }

        @Override
        public ItemMetadata[] newArray(int size) {
            return new ItemMetadata[size];
        }
    };
}
