package com.elnovik.model;

import com.elnovik.utilities.Constants;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A MODEL for db table "source": a news source the user blocked. Items from it are left out of
 * the feeds.
 */
@DatabaseTable(tableName = Constants.TableNames.SOURCE)
public class Source {

    public static final String FIELD_NAME = "name";

    @DatabaseField(generatedId = true) private int id;

    @DatabaseField(columnName = FIELD_NAME, unique = true)
    private String name;

    public Source() {
    }

    public Source(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
