package com.elnovik.model;

import com.elnovik.utilities.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A MODEL for db table "images": one of the image names (moreImageNames) of a stored related item.
 */
@DatabaseTable(tableName = Constants.TableNames.IMAGES)
public class Images implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true) private int id;

    @DatabaseField(foreign = true, index = true)
    private RelatedItems relatedItems;

    @DatabaseField
    private String image;

    public Images() {
    }

    public Images(RelatedItems relatedItems, String image) {
        this.relatedItems = relatedItems;
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
