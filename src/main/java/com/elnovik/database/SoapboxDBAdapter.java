/*
 * Reads and writes SoapboxMetadata rows through the ORMLite DAO supplied by OrmDatabaseHelper,
 * handed out as one shared instance by getInstance. insert, update and get report an SQLException
 * to Crashlytics and swallow it, and get returns null instead. The upsert methods look up by the
 * local id field, while getAll indexes every row by serverId.
 */
package com.elnovik.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.SoapboxMetadata;

import java.sql.SQLException;
import java.util.List;

public class SoapboxDBAdapter {

    private static SoapboxDBAdapter instance;

    private static OrmDatabaseHelper helper;

    /**
     * Keeps only the application context, so an activity passed in is not retained.
     */
    public static SoapboxDBAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new SoapboxDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Each construction assigns a new helper to the static field shared by all instances.
     */
    public SoapboxDBAdapter(Context context) {
        helper = new OrmDatabaseHelper(context.getApplicationContext());
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    public void insert(SoapboxMetadata metadata) {
        try {
            // Failures are recorded and dropped, so callers cannot tell whether the row was
            // written.
            Dao<SoapboxMetadata, Integer> dao = getHelper().getSoapboxMetadataDao();
            dao.create(metadata);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void update(SoapboxMetadata metadata) {
        try {
            Dao<SoapboxMetadata, Integer> dao = getHelper().getSoapboxMetadataDao();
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
    public SoapboxMetadata get(int id) {
        try {
            Dao<SoapboxMetadata, Integer> dao = getHelper().getSoapboxMetadataDao();
            return dao.queryForId(id);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Never returns null. A query failure or a null result gives an empty array, and rows sharing
     * a serverId keep only the last one read.
     */
    @NonNull
    public LongSparseArray<SoapboxMetadata> getAll() {
        Dao<SoapboxMetadata, Integer> dao = getHelper().getSoapboxMetadataDao();
        List<SoapboxMetadata> queryResult = null;
        try {
            queryResult = dao.queryForAll();
            if (queryResult != null) {
                LongSparseArray<SoapboxMetadata> result = new LongSparseArray<>(queryResult.size());
                for (int i = 0; i < queryResult.size(); i++) {
                    result.put(queryResult.get(i).serverId, queryResult.get(i));
                }
                return result;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return new LongSparseArray<>();
    }

    public void updateOrInsert(SoapboxMetadata soapboxMetadata) {
        // Lookup uses the id field, not serverId. A failed lookup returns null and therefore leads
        // to an insert.
        SoapboxMetadata metadata = get(soapboxMetadata.id);
        if (metadata == null) {
            insert(soapboxMetadata);
        } else {
            update(soapboxMetadata);
        }
    }

    /**
     * Runs one lookup and one write for each element in list order. A failure on one element is
     * swallowed and the loop continues.
     */
    public void updateOrInsertAll(List<SoapboxMetadata> metadataList) {
        for (int i = 0; i < metadataList.size(); i++) {
            SoapboxMetadata soapboxMetadata = metadataList.get(i);
            SoapboxMetadata metadata = get(soapboxMetadata.id);
            if (metadata == null) {
                insert(soapboxMetadata);
            } else {
                update(soapboxMetadata);
            }
        }
    }
}
