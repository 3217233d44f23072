/*
 * Stores topics as rows with a name, a numeric type and a followed flag, reached through one
 * shared adapter. The type queries build a parameterised IN clause sorted by name, and the
 * blocked-name list combines two types in a single query. updateOrCreate looks a topic up by name
 * and then either inserts it or updates the found row in place; updateTopic passes a Topic's
 * fields to it. SQL failures are sent to Crashlytics, and the reads then return empty or null
 * rather than throwing.
 */
package com.elnovik.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the topics the user followed or blocked (table "topic").
 */
public class TopicDBAdapter {

    private static TopicDBAdapter instance;

    private final OrmDatabaseHelper helper;

    public static synchronized TopicDBAdapter getInstance(@NonNull Context context) {
        if (instance == null) {
            // The application context is stored so that this singleton does not keep an activity
            // alive.
            instance = new TopicDBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private TopicDBAdapter(Context context) {
        helper = OpenHelperManager.getHelper(context, OrmDatabaseHelper.class);
    }

    private OrmDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Names of the blocked topics (types BLOCK and BLOCK_AND_READ_LATER).
     */
    @NonNull
    public List<String> getBlockedTopicName() {
        List<String> names = new ArrayList<>();
        // Both blocked types go into one IN query, so topics of either type come back in a single
        // list sorted by name.
        List<Integer> blockedTypes = new ArrayList<>();
        blockedTypes.add(Constants.BLOCK);
        blockedTypes.add(Constants.BLOCK_AND_READ_LATER);
        for (Topic topic : getTopicsByTypeIn(blockedTypes)) {
            names.add(topic.getTopicName());
        }
        return names;
    }

    /**
     * The topics of the given type, by name.
     */
    @NonNull
    public List<Topic> getTopicsByType(int type) {
        List<Integer> types = new ArrayList<>();
        types.add(type);
        return getTopicsByTypeIn(types);
    }

    /**
     * The topics of any of the given types, by name.
     */
    @NonNull
    public List<Topic> getTopicsByTypeIn(List<Integer> types) {
        // A null or empty type list skips the query entirely and gives an empty list.
        if (types == null || types.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // Each type is bound as an INTEGER SelectArg rather than written into the SQL; for
            // example, BLOCK and BLOCK_AND_READ_LATER give two args, that is type IN (?, ?).
            SelectArg[] args = new SelectArg[types.size()];
            for (int i = 0; i < types.size(); i++) {
                args[i] = new SelectArg(SqlType.INTEGER, types.get(i));
            }
            return getHelper().getTopicDao().queryBuilder()
                    .orderBy(Topic.FIELD_TOPIC_NAME, true)
                    .where().in(Topic.FIELD_TOPIC_TYPE, (Object[]) args)
                    .query();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            // A failed query gives a new empty list, so callers can iterate without checking for
            // null.
            return new ArrayList<>();
        }
    }

    /**
     * The stored topic with the given name, or null.
     */
    @Nullable
    public Topic getTopicsByName(String topicName) {
        if (topicName == null) {
            return null;
        }
        try {
            // Only the first matching row is returned; any further rows with the same name are not
            // looked at.
            return getHelper().getTopicDao().queryBuilder()
                    .where().eq(Topic.FIELD_TOPIC_NAME, new SelectArg(SqlType.STRING, topicName))
                    .queryForFirst();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the named topic the type and follow state, storing it when it is new.
     */
    public synchronized void updateOrCreate(String topicName, boolean isFollowed, int type) {
        if (topicName == null) {
            return;
        }
        try {
            Dao<Topic, Integer> dao = getHelper().getTopicDao();
            // The method is synchronized so that this lookup-then-create cannot interleave with
            // another call on the adapter; a found row keeps its id and only its type and followed
            // flag change.
            Topic topic = getTopicsByName(topicName);
            if (topic == null) {
                dao.create(new Topic(topicName, type, isFollowed));
            } else {
                topic.setTopicType(type);
                topic.setFollowed(isFollowed);
                dao.update(topic);
            }
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The topic itself must not be null, but a topic with a null name is simply ignored by
     * updateOrCreate.
     */
    public void updateTopic(Topic topic) {
        updateOrCreate(topic.getTopicName(), topic.isFollowed(), topic.getTopicType());
    }

    /**
     * Whether both lists hold the same topic names with the same types, in any order.
     */
    public static boolean sameTopicLists(List<Topic> first, List<Topic> second) {
        // Two null lists count as equal, and one null list against a non-null one counts as
        // unequal.
        if (first == null || second == null) {
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        // Each key joins the type and the name, so a topic of type 1 named Sports becomes
        // "1:Sports"; after the sizes match, every key from the second list must be among the
        // first list's keys.
        Set<String> keys = new HashSet<>();
        for (Topic topic : first) {
            keys.add(topic.getTopicType() + ":" + topic.getTopicName());
        }
        for (Topic topic : second) {
            if (!keys.contains(topic.getTopicType() + ":" + topic.getTopicName())) {
                return false;
            }
        }
        return true;
    }
}
