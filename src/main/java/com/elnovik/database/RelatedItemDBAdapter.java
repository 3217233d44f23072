package com.elnovik.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnovik.model.RelatedItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

/**
 * Reads and updates the stored items of the feeds' clusters.
 */
public class RelatedItemDBAdapter {

    private static RelatedItemDBAdapter instance;

    private final Context context;

    private final OrmDatabaseHelper helper;

    public static synchronized RelatedItemDBAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new RelatedItemDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private RelatedItemDBAdapter(Context context) {
        this.context = context;
        helper = OpenHelperManager.getHelper(context, OrmDatabaseHelper.class);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Writes the item's read and read-later marks to its stored rows. An item not stored yet is
     * stored, with its cluster when it has one, so that it can be opened and listed as saved from
     * the database.
     */
    public void updateRelatedItem(RelatedItems relatedItem) {
        if (relatedItem == null) {
            return;
        }
        try {
            UpdateBuilder<RelatedItems, Integer> updateBuilder = getHelper().getRelatedItemsDao().updateBuilder();
            updateBuilder.updateColumnValue(ClusterDBAdapter.COLUMN_IS_SOURCE_READ, new SelectArg(SqlType.BOOLEAN, relatedItem.isSourceRead()));
            updateBuilder.updateColumnValue(ClusterDBAdapter.COLUMN_IS_READ_LATER, new SelectArg(SqlType.BOOLEAN, relatedItem.isReadLater()));
            updateBuilder.where().eq(ClusterDBAdapter.COLUMN_ITEM_ID, new SelectArg(SqlType.LONG, relatedItem.getItemID()));
            int updated = updateBuilder.update();
            if (updated == 0) {
                if (relatedItem.clusters != null) {
                    ClusterDBAdapter.getInstance(context).storeCluster(relatedItem.clusters);
                } else {
                    ClusterDBAdapter.insertOrUpdate(getHelper().getRelatedItemsDao(), getHelper().getImagesDao(), relatedItem);
                }
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The stored item with the given server id, with its cluster; null when it is not stored.
     */
    @Nullable
    public RelatedItems getRelatedItemsWithServerId(int itemID) {
        try {
            return findItem(getHelper().getRelatedItemsDao(), itemID);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The latest stored row of the item with the given server id, or null.
     */
    static RelatedItems findItem(Dao<RelatedItems, Integer> dao, long itemID) throws SQLException {
        return dao.queryBuilder()
                .orderBy("id", false)
                .where().eq(ClusterDBAdapter.COLUMN_ITEM_ID, new SelectArg(SqlType.LONG, itemID))
                .queryForFirst();
    }
}
