/*
 * Keeps the names of blocked news sources in an ORMLite table, reached through one shared adapter
 * that takes its database helper from OpenHelperManager once and reuses it. getAllSourcesNames
 * returns the names sorted by name. addBlockedSource inserts a name only when no row already has
 * it, and removeBlockedSource deletes by name. Every SQL failure is sent to Crashlytics and
 * swallowed, so callers never see an exception.
 */
package com.elnovik.database;

import android.content.Context;

import androidx.annotation.NonNull;

import com.elnovik.model.Source;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the news sources the user blocked (table "source").
 */
public class SourceDBAdapter {

    private static SourceDBAdapter instance;

    private final OrmDatabaseHelper helper;

    public static synchronized SourceDBAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is kept so that this long-lived singleton does not hold on
            // to an activity.
            instance = new SourceDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private SourceDBAdapter(Context context) {
        helper = OpenHelperManager.getHelper(context, OrmDatabaseHelper.class);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Names of the blocked sources, in alphabetical order.
     */
    @NonNull
    public List<String> getAllSourcesNames() {
        // When the query fails, the list is returned with whatever it holds, possibly nothing, so
        // the result is never null.
        List<String> names = new ArrayList<>();
        try {
            for (Source source : getHelper().getSourceDao().queryBuilder().orderBy(Source.FIELD_NAME, true).query()) {
                names.add(source.getName());
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Blocks the source; a source blocked already stays blocked once.
     */
    public synchronized void addBlockedSource(String name) {
        if (name == null) {
            return;
        }
        try {
            Dao<Source, Integer> dao = getHelper().getSourceDao();
            // The lookup and the insert run under the method's lock on this single instance, so
            // two adds of the same name cannot both find no row and store it twice.
            Source stored = dao.queryBuilder()
                    .where().eq(Source.FIELD_NAME, new SelectArg(SqlType.STRING, name))
                    .queryForFirst();
            if (stored == null) {
                dao.create(new Source(name));
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public void removeBlockedSource(String name) {
        try {
            // Deletes every row with the name, so duplicates go as well; a name that is not stored
            // deletes nothing.
            DeleteBuilder<Source, Integer> deleteBuilder = getHelper().getSourceDao().deleteBuilder();
            deleteBuilder.where().eq(Source.FIELD_NAME, new SelectArg(SqlType.STRING, name));
            deleteBuilder.delete();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
