package com.elnovik.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnovik.model.Clusters;
import com.elnovik.model.Images;
import com.elnovik.model.RelatedItems;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stores the clusters of the feeds with their items, so that an item can be opened, marked read
 * or saved later from the database.
 */
public class ClusterDBAdapter {

    static final String COLUMN_CLUSTER_ID = "clusterID";
    static final String COLUMN_ITEM_ID = "itemID";
    static final String COLUMN_IS_CLUSTER_READ = "isClusterRead";
    static final String COLUMN_IS_READ_LATER = "isReadLater";
    static final String COLUMN_IS_SOURCE_READ = "isSourceRead";
    static final String COLUMN_RELATED_ITEMS = "relatedItems_id";

    private static ClusterDBAdapter instance;

    private final OrmDatabaseHelper helper;

    public static synchronized ClusterDBAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ClusterDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private ClusterDBAdapter(Context context) {
        helper = OpenHelperManager.getHelper(context, OrmDatabaseHelper.class);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * A cluster is blocked when its topic, or any topic it is filed under, is a blocked topic.
     */
    public static boolean isClusterBlocked(Clusters cluster, Set<String> blockedTopics) {
        if (cluster == null || blockedTopics == null || blockedTopics.isEmpty()) {
            return false;
        }
        if (cluster.getTopicName() != null && blockedTopics.contains(cluster.getTopicName())) {
            return true;
        }
        List<Clusters.FileUnder> filedUnder = cluster.getFiledUnder();
        if (filedUnder != null) {
            for (Clusters.FileUnder fileUnder : filedUnder) {
                if (fileUnder != null && fileUnder.get_1() != null && blockedTopics.contains(fileUnder.get_1())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the clusters fetched for a feed in one transaction.
     */
    public void storeClusters(final List<Clusters> clusters, final String selectedTopic) {
        try {
            TransactionManager.callInTransaction(getHelper().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Clusters cluster : clusters) {
                        cluster.setSelectedTopicName(selectedTopic);
                        insertOrUpdate(cluster);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Stores one cluster and its items. A cluster or item already stored (same server id) is
     * updated in place and keeps its read and read-later marks; the stored objects get their
     * database ids.
     */
    public void storeCluster(Clusters cluster) {
        try {
            insertOrUpdate(cluster);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void insertOrUpdate(Clusters cluster) throws SQLException {
        Dao<Clusters, Integer> dao = getHelper().getClustersDao();
        Clusters stored = findCluster(dao, cluster.getClusterID());
        if (stored != null) {
            cluster.setId(stored.getId());
            cluster.setClusterRead(cluster.isClusterRead() || stored.isClusterRead());
            cluster.setReadLater(cluster.isReadLater() || stored.isReadLater());
            dao.update(cluster);
        } else {
            dao.create(cluster);
        }

        Dao<RelatedItems, Integer> itemsDao = getHelper().getRelatedItemsDao();
        Dao<Images, Integer> imagesDao = getHelper().getImagesDao();
        List<RelatedItems> items = new ArrayList<>(cluster.getRelatedItems());
        for (RelatedItems item : items) {
            if (item != null) {
                item.clusters = cluster;
                insertOrUpdate(itemsDao, imagesDao, item);
            }
        }
    }

    /**
     * Stores one item with its image names; an item already stored (same server id) is updated in
     * place, keeps its read and read-later marks and gets the stored row's id.
     */
    static void insertOrUpdate(Dao<RelatedItems, Integer> itemsDao, Dao<Images, Integer> imagesDao,
                               RelatedItems item) throws SQLException {
        RelatedItems storedItem = RelatedItemDBAdapter.findItem(itemsDao, item.getItemID());
        if (storedItem != null) {
            item.setId(storedItem.getId());
            item.setSourceRead(item.isSourceRead() || storedItem.isSourceRead());
            item.setReadLater(item.isReadLater() || storedItem.isReadLater());
            itemsDao.update(item);
        } else {
            itemsDao.create(item);
        }

        if (item.moreImageNames != null) {
            DeleteBuilder<Images, Integer> deleteBuilder = imagesDao.deleteBuilder();
            deleteBuilder.where().eq(COLUMN_RELATED_ITEMS, new SelectArg(SqlType.INTEGER, item.getId()));
            deleteBuilder.delete();
            for (String imageName : item.moreImageNames) {
                imagesDao.create(new Images(item, imageName));
            }
        }
    }

    /**
     * The stored cluster with the given server id, with its stored items; null when there is none.
     */
    @Nullable
    public Clusters getCluster(long clusterID) {
        try {
            return findCluster(getHelper().getClustersDao(), clusterID);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    private static Clusters findCluster(Dao<Clusters, Integer> dao, long clusterID) throws SQLException {
        return dao.queryBuilder()
                .orderBy("id", false)
                .where().eq(COLUMN_CLUSTER_ID, new SelectArg(SqlType.LONG, clusterID))
                .queryForFirst();
    }

    /**
     * Marks the stored cluster with the given server id as read.
     */
    public void updateCluster(long clusterID) {
        try {
            UpdateBuilder<Clusters, Integer> updateBuilder = getHelper().getClustersDao().updateBuilder();
            updateBuilder.updateColumnValue(COLUMN_IS_CLUSTER_READ, new SelectArg(SqlType.BOOLEAN, true));
            updateBuilder.where().eq(COLUMN_CLUSTER_ID, new SelectArg(SqlType.LONG, clusterID));
            updateBuilder.update();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Writes the cluster's read and read-later marks to its stored row.
     */
    public void updateCluster(Clusters cluster) {
        if (cluster == null) {
            return;
        }
        try {
            UpdateBuilder<Clusters, Integer> updateBuilder = getHelper().getClustersDao().updateBuilder();
            updateBuilder.updateColumnValue(COLUMN_IS_CLUSTER_READ, new SelectArg(SqlType.BOOLEAN, cluster.isClusterRead()));
            updateBuilder.updateColumnValue(COLUMN_IS_READ_LATER, new SelectArg(SqlType.BOOLEAN, cluster.isReadLater()));
            updateBuilder.where().eq(COLUMN_CLUSTER_ID, new SelectArg(SqlType.LONG, cluster.getClusterID()));
            updateBuilder.update();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
