/*
 * An in-memory cache held by one lazily created instance, with every public method synchronized on
 * that instance so threads share a consistent view. It keeps cluster lists keyed by region, city
 * and sport, and soapbox entries indexed by id in separate poll and post maps per feed key. Whole
 * feed lists are wrapped in CachedDataWrapper and dropped when read after expiry. Each cluster can
 * also hold extra item ids that are merged into generated ids, and the latest notification
 * response is kept as a single value.
 */
package com.elnovik.data;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.model.Clusters;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DataManager {

    private static final String TAG = "DataManager";

    /**
     * Immutable shared list that getClusters returns when no list is stored for a key, so callers
     * must not add to it.
     */
    private List<Clusters> emptyList = Collections.emptyList();
    public static DataManager mInstance;
    /**
     * Keys come from getKey. Each list is owned here and refilled in place by storeClusters.
     */
    private HashMap<String, List<Clusters>> clustersData = new HashMap<>();
    /**
     * Per feed key, poll entries indexed by entry id. Filled by storeSoapboxEntry and never
     * evicted here.
     */
    private HashMap<String, LongSparseArray<SoapboxEntry>> soapboxPollEntries = new HashMap<>();
    private HashMap<String, LongSparseArray<SoapboxEntry>> soapboxPostEntries = new HashMap<>();
    /**
     * Whole feed lists per feed key. An expired wrapper is only removed when getSoapboxFeedEntries
     * reads it.
     */
    private HashMap<String, CachedDataWrapper<List<SoapboxEntry>>> soapboxFeedEntries = new HashMap<>();

    /**
     * Extra item ids per cluster id, added through addItemId and merged by getAllItemIds. The 100
     * is only the initial capacity.
     */
    private LongSparseArray<HashSet<Long>> itemsIdsMap = new LongSparseArray<>(100);

    private GetNotificationDataTask.NotificationsResponse notificationData;


    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    public static synchronized DataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataManager();
        }
        return mInstance;
    }

    private DataManager() {
        super();
    }

    /**
     * Copies the given elements, so later changes to the caller's list do not reach the cache. An
     * existing list is cleared and refilled rather than replaced, so a list returned earlier by
     * getClusters for the same key shows the new contents. A null list throws at size().
     */
    public synchronized void storeClusters(List<Clusters> cluster, String region, String city, int sport) {
        String key = getKey(region, city, sport);
        Log.i(TAG, "Adding " + cluster.size() + " to " + key);
        List<Clusters> list = clustersData.get(key);
        if (list != null) {
            list.clear();
            list.addAll(cluster);
        } else {
            List<Clusters> newList = new ArrayList<>();
            newList.addAll(cluster);
            clustersData.put(key, newList);
        }
    }

    /**
     * Null and empty city both become "", so region "eu", city null and sport 3 give "eu__3". A
     * null region throws.
     */
    private String getKey(String region, String city, int sport) {
        if (TextUtils.isEmpty(city)) {
            city = "";
        }
        return region.concat("_").concat(city).concat("_").concat(String.valueOf(sport));
    }

    /**
     * Returns the stored list itself, not a copy, so it changes when storeClusters runs for the
     * same key.
     */
    public synchronized List<Clusters> getClusters(String region, String city, int sport) {
        String key = getKey(region, city, sport);
        List<Clusters> list = clustersData.get(key);
        if (list != null) {
            return list;
        }
        return emptyList;
    }

    public synchronized void clearClusters() {
        if (clustersData != null) {
            clustersData.clear();
        }
    }

    public synchronized SoapboxEntry getSoapboxPost(String soapboxKey, long soapboxId) {
        LongSparseArray<SoapboxEntry> entries = soapboxPostEntries.get(soapboxKey);
        if (entries == null) {
            return null;
        }
        return entries.get(soapboxId);
    }

    public synchronized SoapboxEntry getSoapboxPoll(String soapboxKey, long soapboxId) {
        LongSparseArray<SoapboxEntry> entries = soapboxPollEntries.get(soapboxKey);
        if (entries == null) {
            return null;
        }
        return entries.get(soapboxId);
    }

    /**
     * Any entryType other than poll or post gives null.
     */
    public synchronized SoapboxEntry getSoapboxEntry(String soapboxKey, long soapboxId, int entryType) {
        if (entryType == SoapboxEntry.TYPE_POLL) {
            return getSoapboxPoll(soapboxKey, soapboxId);
        } else if (entryType == SoapboxEntry.TYPE_POST) {
            return getSoapboxPost(soapboxKey, soapboxId);
        }
        return null;
    }

    /**
     * A null feedKey is stored under "". Entries that are neither poll nor post are ignored, and
     * an entry with an id already present replaces the old one.
     */
    public synchronized void storeSoapboxEntry(String feedKey, SoapboxEntry soapboxEntry) {
        if (soapboxEntry == null) {
            return;
        }
        if (feedKey == null) {
            feedKey = "";
        }
        if (soapboxEntry.isPoll()) {
            LongSparseArray<SoapboxEntry> sparseArray = soapboxPollEntries.get(feedKey);
            if (sparseArray == null) {
                sparseArray = new LongSparseArray<>();
                soapboxPollEntries.put(feedKey, sparseArray);
            }
            sparseArray.put(soapboxEntry.getId(), soapboxEntry);
        } else if (soapboxEntry.isPost()) {
            LongSparseArray<SoapboxEntry> sparseArray = soapboxPostEntries.get(feedKey);
            if (sparseArray == null) {
                sparseArray = new LongSparseArray<>();
                soapboxPostEntries.put(feedKey, sparseArray);
            }
            sparseArray.put(soapboxEntry.getId(), soapboxEntry);
        }
    }

    /**
     * A clusterID of 0 counts as invalid and yields an empty immutable list. For example,
     * generated ids [1, 2] with extra ids {5} give a list of 1, 2 and 5 in HashSet order, not
     * generated order. With no extra ids, the generated list is returned unchanged.
     */
    public synchronized List<Long> getAllItemIds(Clusters cluster) {
        if (cluster == null || cluster.clusterID == 0) {
            LogUtils.LOGW(TAG, "Can't get list of item ids");
            return Collections.emptyList();
        }

        List<Long> allIds = CommonUtilities.generateItemsIds(cluster);
        HashSet<Long> itemsIds = this.itemsIdsMap.get(cluster.clusterID);
        // Checking if for this cluster we have any generated by demand ids
        if (itemsIds != null && itemsIds.size() > 0) {
            // Adds into the stored set itself, so generated ids stay in it afterwards, and
            // duplicates between the two sources collapse.
            itemsIds.addAll(allIds);
            allIds = new ArrayList<>(itemsIds);
        }

        return allIds;
    }

    /**
     * The set for a cluster is created on its first id. Adding an id already present changes
     * nothing.
     */
    public synchronized void addItemId(long clusterId, long id) {
        HashSet<Long> set = itemsIdsMap.get(clusterId);
        if (set == null) {
            set = new HashSet<>();
            set.add(id);
            itemsIdsMap.put(clusterId, set);
        } else {
            set.add(id);
        }
    }

    public synchronized GetNotificationDataTask.NotificationsResponse getNotificationData() {
        return notificationData;
    }

    public synchronized void storeNotificationData(GetNotificationDataTask.NotificationsResponse notificationData) {
        this.notificationData = notificationData;
    }

    /**
     * Each entry is first indexed by id through storeSoapboxEntry, then the feed list is replaced
     * with a copy. An existing wrapper is reused through setData instead of being recreated.
     */
    public synchronized void storeSoapboxEntries(String feedKey, List<SoapboxEntry> newSoapboxEntries) {
        if (newSoapboxEntries == null) {
            return;
        }
        for (SoapboxEntry item : newSoapboxEntries) {
            storeSoapboxEntry(feedKey, item);
        }
        CachedDataWrapper<List<SoapboxEntry>> feedEntries = soapboxFeedEntries.get(feedKey);
        if (feedEntries != null) {
            feedEntries.setData(new ArrayList<>(newSoapboxEntries));
        } else {
            List<SoapboxEntry> newList = new ArrayList<>();
            newList.addAll(newSoapboxEntries);
            feedEntries = new CachedDataWrapper<>(newList);
            soapboxFeedEntries.put(feedKey, feedEntries);
        }
    }

    /**
     * Returns null when nothing is stored or the wrapper has expired. An expired wrapper is
     * removed, so later calls also return null until the feed is stored again, while its entries
     * stay in the poll and post maps.
     */
    @Nullable
    public synchronized CachedDataWrapper<List<SoapboxEntry>> getSoapboxFeedEntries(String feedKey) {
        CachedDataWrapper<List<SoapboxEntry>> cachedDataWrapper = soapboxFeedEntries.get(feedKey);
        if (cachedDataWrapper != null) {
            if (!cachedDataWrapper.isExpired()) {
                return cachedDataWrapper;
            } else {
                soapboxFeedEntries.remove(feedKey);
            }
        }
        return null;
    }
}
