/*
 * Reads and writes CommentMetadata rows through the ORMLite DAO supplied by OrmDatabaseHelper,
 * handed out as one shared instance by getInstance. insert, update and get report an SQLException
 * to Crashlytics and swallow it, so callers never see the exception, and get returns null instead.
 * The upsert methods use get by primary id to choose between insert and update. getAll groups rows
 * first by comment type and then by comment id.
 */
package com.elnovik.database;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class CommentDBAdapter {

    private static CommentDBAdapter instance;

    private static OrmDatabaseHelper helper;

    /**
     * Keeps only the application context, so an activity passed in is not retained.
     */
    public static CommentDBAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new CommentDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each construction assigns a new helper to the static field shared by all instances.
     */
    public CommentDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(CommentMetadata metadata) {
        try {
            // Failures from both fetching the DAO and creating the row are recorded and dropped,
            // so callers cannot tell whether the row was written.
            Dao<CommentMetadata, Integer> dao = getHelper().getCommentMetadataDao();
            dao.create(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void update(CommentMetadata metadata) {
        try {
            Dao<CommentMetadata, Integer> dao = getHelper().getCommentMetadataDao();
            dao.update(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Null means either that no row has this id or that the query failed.
     */
    @Nullable
    public CommentMetadata get(int id) {
        try {
            Dao<CommentMetadata, Integer> dao = getHelper().getCommentMetadataDao();
            return dao.queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queries the three types one at a time on the "type" column. For example, article rows with
     * comment ids 10 and 11 end up as result.get(TYPE_ARTICLE) holding keys 10 and 11. A type
     * whose query throws is left out of the result rather than mapped to an empty array.
     */
    @NonNull
    public SparseArray<LongSparseArray<CommentMetadata>> getAll() {
        SparseArray<LongSparseArray<CommentMetadata>> result = new SparseArray<>();
        List<Integer> typesList = Arrays.asList(Comment.TYPE_ARTICLE, Comment.TYPE_SOAPBOX_POLL, Comment.TYPE_SOAPBOX_POST);
        Dao<CommentMetadata, Integer> dao = getHelper().getCommentMetadataDao();
        for (Integer type : typesList) {
            try {
                List<CommentMetadata> queryResult = dao.queryForEq("type", type);
                LongSparseArray<CommentMetadata> innerMap = new LongSparseArray<>(queryResult.size());
                if (queryResult != null) {
                    for (int i = 0; i < queryResult.size(); i++) {
                        // A later row with the same comment id overwrites the earlier one in the
                        // inner map.
                        innerMap.put(queryResult.get(i).getCommentId(), queryResult.get(i));
                    }
                }
                result.put(type, innerMap);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Because get also returns null when its query fails, a failed lookup leads to an insert.
     */
    public void updateOrInsert(CommentMetadata commentMetadata) {
        CommentMetadata metadata = get(commentMetadata.getId());
        if (metadata == null) {
            insert(commentMetadata);
        } else {
            update(commentMetadata);
        }
    }

    /**
     * Runs one lookup and one write for each element in list order. A failure on one element is
     * swallowed and the loop continues.
     */
    public void updateOrInsertAll(List<CommentMetadata> metadataList) {
        for (int i = 0; i < metadataList.size(); i++) {
            CommentMetadata commentMetadata = metadataList.get(i);
            CommentMetadata metadata = get(commentMetadata.getId());
            if (metadata == null) {
                insert(commentMetadata);
            } else {
                update(commentMetadata);
            }
        }
    }
}
