package com.elnovik.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.utilities.LogUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's ORMLite database: the stored news (clusters, related items and their images), the
 * read and read-later state of items, the followed and blocked topics, the blocked sources, and
 * the user's votes and reports on comments and soapbox entries.
 */
public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "OrmDatabaseHelper";
    private static final String DATABASE_NAME = "elnovik.db";
    private static final int DATABASE_VERSION = 1;

    private static final Class<?>[] TABLES = {
            Clusters.class,
            RelatedItems.class,
            Images.class,
            ItemMetadata.class,
            Topic.class,
            Source.class,
            CommentMetadata.class,
            SoapboxMetadata.class
    };

    public OrmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    /**
     * Tables added by a newer version are created; existing tables and the user's data stay.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    private void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Could not create the tables: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public Dao<Clusters, Integer> getClustersDao() {
        return dao(Clusters.class);
    }

    public Dao<RelatedItems, Integer> getRelatedItemsDao() {
        return dao(RelatedItems.class);
    }

    public Dao<Images, Integer> getImagesDao() {
        return dao(Images.class);
    }

    public Dao<ItemMetadata, Integer> getItemMetadataDao() {
        return dao(ItemMetadata.class);
    }

    public Dao<Topic, Integer> getTopicDao() {
        return dao(Topic.class);
    }

    public Dao<Source, Integer> getSourceDao() {
        return dao(Source.class);
    }

    public Dao<CommentMetadata, Integer> getCommentMetadataDao() {
        return dao(CommentMetadata.class);
    }

    public Dao<SoapboxMetadata, Integer> getSoapboxMetadataDao() {
        return dao(SoapboxMetadata.class);
    }

    /**
     * The DAO of a table; a failure to build it means the tables do not match the models, which
     * the app cannot recover from.
     */
    private <T> Dao<T, Integer> dao(Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
