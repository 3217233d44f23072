/*
 * Stores read and read-later marks per item id, together with the item's cluster id and language.
 * addReadItem either creates a row for an item id or merges the change into the first row found
 * for it. getReadClusterMap folds the rows into flags per cluster. The read-later queries keep
 * only rows matching the current locale's language, and getReadLaterItems joins each saved id to
 * the item stored through RelatedItemDBAdapter. Database failures are recorded with Crashlytics; a
 * write is then dropped and a query returns what it has gathered so far, an empty list at worst.
 */
package com.elnovik.database;

import android.content.Context;

import androidx.annotation.NonNull;

import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps which items the user read and which he saved for later (table "itemmetadata").
 */
public class ItemMetaDataDbAdapter {

    /**
     * Created lazily under the class lock and kept for the process; it is built from the
     * application context so that no caller's activity is held.
     */
    private static ItemMetaDataDbAdapter instance;

    private final OrmDatabaseHelper helper;

    public static synchronized ItemMetaDataDbAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ItemMetaDataDbAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private ItemMetaDataDbAdapter(Context context) {
        helper = OpenHelperManager.getHelper(context, OrmDatabaseHelper.class);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Records a change to an item's marks. With readLaterChanged the row takes the item's
     * read-later mark; otherwise the item was read and the row is marked read. The cluster id and
     * language are taken when given; a new row takes all of the item's values.
     */
    public synchronized void addReadItem(ItemMetadata item, boolean readLaterChanged) {
        try {
            // The method holds the instance lock, so two calls through it for the same item cannot
            // both find no row and both create one.
            Dao<ItemMetadata, Integer> dao = getHelper().getItemMetadataDao();
            // The first row with the same item id receives the change. When none exists the item
            // is inserted as given, including a false read mark when only read-later changed.
            ItemMetadata stored = dao.queryBuilder()
                    .where().eq(ItemMetadata.FIELD_ITEM_ID, new SelectArg(SqlType.LONG, item.getItemId()))
                    .queryForFirst();
            if (stored == null) {
                dao.create(item);
                return;
            }
            // Read-later can be switched off, so it is copied as it is; read only ever turns on: a
            // stored read of true with an incoming false stays true.
            if (readLaterChanged) {
                stored.setReadLater(item.isReadLater());
            } else {
                stored.setRead(stored.isRead() || item.isRead());
            }
            // A cluster id of zero and a null language mean unknown here, so they never overwrite
            // values already stored.
            if (item.getClusterID() != 0) {
                stored.setClusterID(item.getClusterID());
            }
            if (item.getLocale() != null) {
                stored.setLocale(item.getLocale());
            }
            dao.update(stored);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * For each cluster with a marked item: {any item read, any item saved for later}.
     */
    @NonNull
    public HashMap<Long, boolean[]> getReadClusterMap() {
        HashMap<Long, boolean[]> result = new HashMap<>();
        try {
            // Rows with cluster id 0 have no known cluster and are left out of the map.
            List<ItemMetadata> rows = getHelper().getItemMetadataDao().queryBuilder()
                    .where().ne(ItemMetadata.FIELD_CLUSTER_ID, new SelectArg(SqlType.LONG, 0L))
                    .query();
            for (ItemMetadata row : rows) {
                // Index 0 is read and index 1 is read-later, each ORed across the cluster's rows:
                // one item read and another saved gives {true, true} for that cluster.
                boolean[] marks = result.get(row.getClusterID());
                if (marks == null) {
                    marks = new boolean[2];
                    result.put(row.getClusterID(), marks);
                }
                marks[0] |= row.isRead();
                marks[1] |= row.isReadLater();
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ids of the items saved for later in the current content language.
     */
    @NonNull
    public List<Long> getReadLaterItemsIds() {
        List<Long> ids = new ArrayList<>();
        // Ids come in query order, unsorted; the list is empty when nothing is saved or the query
        // failed.
        for (ItemMetadata row : queryReadLater()) {
            ids.add(row.getItemId());
        }
        return ids;
    }

    /**
     * The stored items saved for later in the current content language, newest publication first.
     * Saved items whose item is not stored are left out.
     */
    @NonNull
    public List<RelatedItems> getReadLaterItems() {
        List<RelatedItems> items = new ArrayList<>();
        try {
            Dao<RelatedItems, Integer> itemsDao = getHelper().getRelatedItemsDao();
            for (ItemMetadata row : queryReadLater()) {
                // Each saved id is looked up on its own in the items table, so this runs one query
                // per saved item.
                RelatedItems item = RelatedItemDBAdapter.findItem(itemsDao, row.getItemId());
                if (item != null) {
                    // The read-later mark comes from the metadata row, so the returned item is
                    // flagged even if its own stored column says otherwise.
                    item.setReadLater(true);
                    items.add(item);
                }
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        Collections.sort(items, new Comparator<RelatedItems>() {
            @Override
            public int compare(RelatedItems first, RelatedItems second) {
                // The arguments are swapped to sort by date, newest first: publication dates 200,
                // 500 and 300 come out as 500, 300, 200.
                return Long.compare(second.getPublicationDate(), first.getPublicationDate());
            }
        });
        return items;
    }

    private List<ItemMetadata> queryReadLater() {
        try {
            QueryBuilder<ItemMetadata, Integer> queryBuilder = getHelper().getItemMetadataDao().queryBuilder();
            Where<ItemMetadata, Integer> where = queryBuilder.where();
            String lang = currentLanguage();
            // Rows without a language match every language. With no current locale the language
            // filter is dropped and all saved rows are returned.
            if (lang != null) {
                where.and(where.eq(ItemMetadata.FIELD_READ_LATER, new SelectArg(SqlType.BOOLEAN, true)),
                        where.or(where.isNull(ItemMetadata.FIELD_LOCALE),
                                where.eq(ItemMetadata.FIELD_LOCALE, new SelectArg(SqlType.STRING, lang))));
            } else {
                where.eq(ItemMetadata.FIELD_READ_LATER, new SelectArg(SqlType.BOOLEAN, true));
            }
            return queryBuilder.query();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private static String currentLanguage() {
        // Null when no locale is current, which is the case where queryReadLater drops the
        // language filter.
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        return locale != null ? locale.getLang() : null;
    }
}
