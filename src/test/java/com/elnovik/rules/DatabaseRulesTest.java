/*
 * Builds clusters shaped as the server sends them and checks the ORMLite adapters and feed helpers
 * against them: read and saved marks, saved lists per content language, and blocked topics and
 * sources. Clusters are stored through ClusterDBAdapter and marks are set through CommonUtilities.
 * GetClustersTask.getUpdatedClusterList then merges stored state into a freshly parsed copy of the
 * same clusters, which is how a refetched feed sees it. The two fixed clusters, mars and budget,
 * each carry two items with distinct sources and publication times, so per-item and per-source
 * rules can be told apart. Each test starts from Rules.start and ends with Rules.reset.
 */
package com.elnovik.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The ORMLite adapters' queries that the feeds, the saved tab and the topic and source screens rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatabaseRulesTest {
    @After
    public void tearDown() throws Exception {
        Rules.reset();
    }

    /** A cluster as the server sends it; items are (id, source, publication time). */
    private static Clusters cluster(long id, String topics, Object... items) {
        StringBuilder related = new StringBuilder();
        // Items come in triples, so the loop steps by three; a count that is not a multiple of
        // three reads past the array.
        for (int i = 0; i < items.length; i += 3) {
            // The first %d and the plain %s and %d take id, source and time in turn, while each
            // %1$d repeats the id: 100001L, its source and 1000L give itemID 100001, title Item
            // 100001 and publicationDate 1000.
            related.append(i == 0 ? "" : ",").append(String.format("{'itemID':%d,'uri':'https://x.elnovik.test/articles/%1$d',"
                    + "'title':'Item %1$d','associatedSource':'%s','publicationDate':%d}", items[i], items[i + 1], items[i + 2]));
        }
        // Each comma-separated topic becomes one filedUnder pair with _2 set to 1, so "City
        // Budget,Politics" gives two pairs; a topic name holding a comma would be split.
        String filedUnder = Arrays.stream(topics.split(",")).map(t -> "{'_1':'" + t + "','_2':1}").collect(Collectors.joining(","));
        // The JSON is written with single quotes, which Rules.json swaps for double quotes before
        // Gson parses it, so a quote inside a title or source name breaks the parse.
        return Rules.json("{'clusterID':" + id + ",'maxItemsCount':2,'prominence':1,'filedUnder':[" + filedUnder
                + "],'relatedItems':[" + related + "]}", Clusters.class);
    }

    /**
     * Parses a new Clusters object on each call, so a refetch is modelled by parsing again and
     * nothing set on an earlier copy carries over.
     */
    private static Clusters mars() {
        return cluster(5001, "Mars Sample Mission,Science", 100001L, "Daily Ledger", 1000L, 100002L, "Metro Wire", 2000L);
    }

    private static Clusters budget() {
        return cluster(5002, "City Budget,Politics", 100003L, "Capital Post", 3000L, 100004L, "Harbor Times", 4000L);
    }

    private static List<Long> ids(List<RelatedItems> items) {
        return items.stream().map(RelatedItems::getItemID).collect(Collectors.toList());
    }

    private static List<String> names(List<Topic> topics) {
        return topics.stream().map(Topic::getTopicName).collect(Collectors.toList());
    }

    @Test
    public void readAndSavedMarksReachTheFeedAndSurviveARefetch() throws Exception {
        Context context = Rules.start(false);
        // The second argument names the feed the clusters are stored under; every later call
        // passes the same "All News".
        ClusterDBAdapter.getInstance(context).storeClusters(Arrays.asList(mars(), budget()), "All News");
        RelatedItemDBAdapter items = RelatedItemDBAdapter.getInstance(context);

        // Marks only one of mars' two items read; the cluster is still expected to count as read.
        CommonUtilities.markArticleAsRead(context, items.getRelatedItemsWithServerId(100001));
        RelatedItems saved = items.getRelatedItemsWithServerId(100003);
        // Saves with false here; the later call with true removes the save, as the asserts after
        // it show.
        CommonUtilities.saveReadLater(context, false, saved);
        CommonUtilities.markArticleAsRead(context, saved);

        // Fresh clusters, as a refetch delivers them, must get the stored marks from the merge;
        // index 0 is mars and 1 is budget, following the input order.
        List<Clusters> feed = GetClustersTask.getUpdatedClusterList(Arrays.asList(mars(), budget()), context, "All News");
        assertTrue(feed.get(0).isClusterRead());
        assertFalse(feed.get(0).isReadLater());
        // Reading an item after saving it must not clear its read-later flag.
        assertTrue("read after saving stays saved", feed.get(1).isClusterRead() && feed.get(1).isReadLater());
        assertTrue(feed.get(1).getRelatedItem(100003).isReadLater());
        assertFalse(feed.get(1).getRelatedItem(100004).isReadLater());
        // Only 100003 is in the saved list, though its cluster has a second item.
        assertEquals(Arrays.asList(100003L), ids(ItemMetaDataDbAdapter.getInstance(context).getReadLaterItems()));

        // Storing the same clusters again must keep the stored marks and add no duplicate items,
        // so cluster 5002 still has exactly two.
        ClusterDBAdapter.getInstance(context).storeClusters(Arrays.asList(mars(), budget()), "All News");
        RelatedItems refetched = items.getRelatedItemsWithServerId(100003);
        assertTrue("a refetch keeps the marks", refetched.isReadLater() && refetched.isSourceRead());
        assertEquals(2, ClusterDBAdapter.getInstance(context).getCluster(5002).getRelatedItems().size());

        // true takes 100003 out of the saved list while it stays read.
        CommonUtilities.saveReadLater(context, true, refetched);
        feed = GetClustersTask.getUpdatedClusterList(Arrays.asList(mars(), budget()), context, "All News");
        assertTrue(feed.get(1).isClusterRead());
        assertFalse(feed.get(1).isReadLater());
        assertTrue(ItemMetaDataDbAdapter.getInstance(context).getReadLaterItems().isEmpty());
    }

    @Test
    public void savedItemsAreListedPerContentLanguageNewestFirst() throws Exception {
        Context context = Rules.start(false);
        ClusterDBAdapter clusters = ClusterDBAdapter.getInstance(context);
        clusters.storeClusters(Arrays.asList(mars(), budget()), "All News");
        // The two-argument overload is expected to save just as the false form does.
        CommonUtilities.saveReadLater(context, RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId(100001));
        CommonUtilities.saveReadLater(context, false, RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId(100003));

        // Switching the content language before storing cluster 6001 ties it and its saved item to
        // German.
        LocaleManager.getInstance().setLocale("de", context);
        clusters.storeCluster(cluster(6001, "Politik", 200001L, "Rheinblatt", 5000L));
        CommonUtilities.saveReadLater(context, false, RelatedItemDBAdapter.getInstance(context).getRelatedItemsWithServerId(200001));
        // In German only the German save is listed, both as items and as ids.
        assertEquals(Arrays.asList(200001L), ids(ItemMetaDataDbAdapter.getInstance(context).getReadLaterItems()));
        assertEquals(Arrays.asList(200001L), ItemMetaDataDbAdapter.getInstance(context).getReadLaterItemsIds());

        LocaleManager.getInstance().setLocale("en", context);
        // 100003 was saved after 100001 and also has the later publication time, so either reading
        // of newest first puts it ahead.
        assertEquals(Arrays.asList(100003L, 100001L), ids(ItemMetaDataDbAdapter.getInstance(context).getReadLaterItems()));
    }

    @Test
    public void blockedTopicsAndSourcesLeaveTheFeed() throws Exception {
        Context context = Rules.start(false);
        TopicDBAdapter topics = TopicDBAdapter.getInstance(context);
        // Each topic name is stored with a flag and a type; Business gets the
        // favourite-and-read-later kind.
        topics.updateOrCreate("Science", true, Constants.FAVOURITE);
        topics.updateOrCreate("Business", true, Constants.FAVOURITE_AND_READ_LATER);
        topics.updateOrCreate("Sports", true, Constants.FAVOURITE);
        // Storing Sports again with BLOCK replaces its favourite entry, so it shows only among the
        // blocked names.
        topics.updateOrCreate("Sports", false, Constants.BLOCK);
        topics.updateOrCreate("Cup Final", false, Constants.BLOCK_AND_READ_LATER);

        assertEquals(Arrays.asList("Science"), names(topics.getTopicsByType(Constants.FAVOURITE)));
        // The type list 0, 3 is expected to select the two favourite kinds stored above, and the
        // names come back in alphabetical order.
        assertEquals(Arrays.asList("Business", "Science"), names(topics.getTopicsByTypeIn(Arrays.asList(0, 3))));
        assertEquals(Arrays.asList("Cup Final", "Sports"), topics.getBlockedTopicName());
        // The lists match though their order differs; changing Business's type and flag makes the
        // comparison fail.
        assertTrue(TopicDBAdapter.sameTopicLists(topics.getTopicsByTypeIn(Arrays.asList(0, 3)),
                Arrays.asList(new Topic("Science", 0, true), new Topic("Business", 3, true))));
        assertFalse(TopicDBAdapter.sameTopicLists(topics.getTopicsByTypeIn(Arrays.asList(0, 3)),
                Arrays.asList(new Topic("Science", 0, true), new Topic("Business", 1, false))));

        // 5003 is filed under the blocked Cup Final and 5004 under the blocked Sports, so only
        // 5001 and 5002 remain: one blocked topic is enough to drop a cluster.
        List<Clusters> feed = GetClustersTask.getUpdatedClusterList(Arrays.asList(mars(), budget(),
                cluster(5003, "Cup Final,World", 100005L, "Field & Track", 5000L),
                cluster(5004, "Housing Bill,Sports", 100006L, "Metro Wire", 6000L)), context, "All News");
        assertEquals(Arrays.asList(5001L, 5002L), feed.stream().map(Clusters::getClusterID).collect(Collectors.toList()));

        SourceDBAdapter sources = SourceDBAdapter.getInstance(context);
        sources.addBlockedSource("Metro Wire");
        // The same source added twice is listed once, as the names check at the end shows.
        sources.addBlockedSource("Metro Wire");
        sources.addBlockedSource("Harbor Times");
        sources.addBlockedSource("Capital Post");
        // The filter changes the list it is given, so the result is read back from feed: both of
        // budget's items come from blocked sources, so that cluster drops, while mars keeps only
        // item 100001.
        GetClustersTask.filterBlockedSources(feed = new ArrayList<>(feed), context);
        assertEquals(1, feed.size());
        assertEquals(Arrays.asList(100001L), ids(feed.get(0).getRelatedItemsFiltered()));

        sources.removeBlockedSource("Harbor Times");
        // After one removal, two names remain, in alphabetical order.
        assertEquals(Arrays.asList("Capital Post", "Metro Wire"), sources.getAllSourcesNames());
    }
}
