package com.elnovik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elnovik.ItemViewActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Comment;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.NFAResponse;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Constants.ViewTypes;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** Native ads: the ad config of each slot, its waterfall, and the ads in every list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NativeAdsTest {
    private static final String CONFIG = "GET https://ads.adconfig.example/v1%s/android/35/phone";
    private static final String FEED_CONFIG = String.format(CONFIG, "/dfp/native");

    @Before
    public void setUp() throws Exception {
        AdsKit.resetSingletons();
    }

    /** The feed's ad config is fetched once, kept for the next start, and fills from Facebook. */
    @Test
    public void feedAdConfigIsFetchedOnceAndKept() throws Exception {
        int before = configRequests(FEED_CONFIG);
        Activity feed = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(feed).size() == 2));
        assertEquals(ViewTypes.FACEBOOK, (int) AdsKit.types(feed).get(3));

        Activity again = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(again).size() == 2));
        assertEquals(1, configRequests(FEED_CONFIG) - before);
    }

    /**
     * Ads in the news feed (at 3 and 9), the community feed, and the item view: among the
     * full content's paragraphs, in the item's own slot and after its comments, in the layout of
     * the network that filled each (the comments config puts DFP first).
     */
    @Test
    public void nativeAdsShowInEveryList() throws Exception {
        Activity main = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(main).size() == 2));
        assertEquals(Arrays.asList(3, 9), AdsKit.adPositions(main));

        AdsKit.list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent story = shadowOf(main).getNextStartedActivity();
        Activity item = Robolectric.buildActivity(ItemViewActivity.class, story).setup().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(item).size() >= 5));
        List<Integer> types = AdsKit.types(item);
        assertEquals(ViewTypes.FACEBOOK_COLLAPSED, (int) types.get(1));
        assertEquals(ViewTypes.DFP_UNIFIED_AD_COLLAPSED, (int) types.get(types.size() - 1));

        int post = postToCommunity();
        try {
            main.findViewById(R.id.tab_community).performClick();
            assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(main).equals(
                    Collections.singletonList(3))));
        } finally {
            deletePost(post);
        }
    }

    /**
     * The feed's slots: the first ad at 3, the second at 9, then every 7th place; every 10th in
     * the collapsed list mode.
     */
    @Test
    public void feedAdPositions() {
        assertEquals(Arrays.asList(3, 9, 16, 23, 30, 37), adPositionsAmong36Stories());

        SharedPreference.writeInteger("list_mode", Constants.MODE_COLLAPSED);
        assertEquals(Arrays.asList(3, 9, 19, 29, 39), adPositionsAmong36Stories());
    }

    /**
     * Caps: with Facebook's hourly cap reached, the feed's slots move on to the next network
     * (DFP); with the ad unit's cap reached, no native ad loads at all.
     */
    @Test
    public void capLimitsHoldPerNetworkAndPerAdUnit() throws Exception {
        record(new CapLimiter("/dfp/native", "Facebook", new CapLimit(10, 1)), 10);
        Activity feed = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.adPositions(feed).size() == 2));
        assertEquals(ViewTypes.DFP_UNIFIED_AD, (int) AdsKit.types(feed).get(3));

        record(new CapLimiter("/dfp/native", new CapLimit(30, 1)), 30);
        Activity capped = AdsKit.launch().get();
        assertTrue(AdsKit.waitFor(() -> AdsKit.types(capped).size() > 10));
        AdsKit.idle(5000);
        assertEquals(Collections.emptyList(), AdsKit.adPositions(capped));
    }

    /**
     * The config cache: delivered at once and sorted by priority; within two hours no request is
     * made, after two hours the config is asked for again.
     */
    @Test
    public void configCacheExpiresAfterTwoHoursAndNetworksSortByPriority() throws Exception {
        AdsKit.launch();
        ConfigFetcher fetcher = new ConfigFetcher(RuntimeEnvironment.getApplication());
        SharedPreference.writeString(fetcher.getCacheKey(ConfigFetcher.COMMENTS, null), "{\"networks\":["
                + "{\"name\":\"AppLovin\",\"priority\":3},{\"name\":\"DFP\",\"priority\":1},"
                + "{\"name\":\"Facebook\",\"priority\":2}]}");
        String url = String.format(CONFIG, "/dfp/comments");
        String expiry = fetcher.getCacheExpirationKey(ConfigFetcher.COMMENTS, null);

        SharedPreference.writeLong(expiry, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(119));
        int before = configRequests(url);
        assertEquals(Arrays.asList("DFP", "Facebook", "AppLovin"), names(fetch(fetcher, ConfigFetcher.COMMENTS, null)[0]));
        AdsKit.idle(1000);
        assertEquals(before, configRequests(url));

        SharedPreference.writeLong(expiry, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(121));
        fetch(fetcher, ConfigFetcher.COMMENTS, null);
        assertTrue(AdsKit.waitFor(() -> configRequests(url) == before + 1));
    }

    /**
     * An answer that lists no networks (a retired unit's) leaves the cached config as it was; two
     * fetches on one fetcher at once each get their own answer (a source's leaves networks out).
     */
    @Test
    public void eachFetchKeepsItsOwnAnswerAndNoneWithoutNetworksIsCached() throws Exception {
        AdsKit.launch();
        ConfigFetcher fetcher = new ConfigFetcher(RuntimeEnvironment.getApplication());
        SharedPreference.writeString("IOS_CONFIG_NTERSTITIAL", "/dfp/retired");
        String cache = fetcher.getCacheKey(ConfigFetcher.INTERSTITIAL, null);
        String cached = "{\"networks\":[{\"name\":\"AdMob\",\"priority\":1}]}";
        SharedPreference.writeString(cache, cached);
        SharedPreference.writeLong(fetcher.getCacheExpirationKey(ConfigFetcher.INTERSTITIAL, null), 0);
        String url = String.format(CONFIG, "/dfp/retired");
        int before = configRequests(url);
        fetch(fetcher, ConfigFetcher.INTERSTITIAL, null);
        assertTrue(AdsKit.waitFor(() -> configRequests(url) == before + 1));
        AdsKit.idle(1000);
        assertEquals(cached, SharedPreference.readString(cache, ""));

        String feedExpiry = fetcher.getCacheExpirationKey(ConfigFetcher.NATIVE, null);
        String ledgerExpiry = fetcher.getCacheExpirationKey(ConfigFetcher.NATIVE, "Daily Ledger");
        SharedPreference.writeString(fetcher.getCacheKey(ConfigFetcher.NATIVE, null), "");
        SharedPreference.writeLong(feedExpiry, 0);
        NFAResponse[] feed = fetch(fetcher, ConfigFetcher.NATIVE, null);
        NFAResponse[] ledger = fetch(fetcher, ConfigFetcher.NATIVE, "Daily Ledger");
        // both answers are in (and cached) before the main looper delivers either
        for (int i = 0; i < 300 && (SharedPreference.readLong(feedExpiry, 0) == 0
                || SharedPreference.readLong(ledgerExpiry, 0) == 0); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        AdsKit.idle(500);
        assertEquals(5, feed[0].getNetworks().size());
        assertEquals(Arrays.asList("Facebook", "DFP", "AppLovin"), names(ledger[0]));
    }

    /**
     * The comments' ad goes after the seventh thread and all its replies, also when its replies
     * are not in the list.
     */
    @Test
    public void commentsAdFollowsTheSeventhThread() {
        Context context = RuntimeEnvironment.getApplication();
        StringBuilder json = new StringBuilder("{\"comments\":[");
        for (int i = 1; i <= 8; i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"time\":").append(100 - i)
                    .append(i == 7 ? ",\"replies\":[{\"id\":71,\"time\":98},{\"id\":72,\"time\":99}]}" : "}");
        }
        List<RecyclerViewModel<?, RecyclerView.ViewHolder>> rows = new ArrayList<>();
        for (Comment comment : new Gson().fromJson(json + "]}", ClusterComments.class).getAllCommentsFiltered()) {
            rows.add((RecyclerViewModel) new CommentModel(context, comment, null, null, Comment.TYPE_ARTICLE));
        }
        CommentsAdConsumerV2 consumer = new CommentsAdConsumerV2(new NativeAdsManager(context, ConfigFetcher.COMMENTS));
        assertEquals(Collections.singletonList(9), consumer.getPositions(rows, new ArrayList<>()));
        assertEquals(Collections.singletonList(7), consumer.getPositions(rows.subList(0, 7), new ArrayList<>()));
    }

    /**
     * The waterfall: a network is tried twice, then the next by priority, wrapping to the best;
     * each network's ads show in its own layout.
     */
    @Test
    public void waterfallRetriesOnceThenTakesTheNextNetworkInItsLayout() throws Exception {
        NativeAdsManager manager = AdsKit.launch().get().getManagers().get(0);
        assertTrue(AdsKit.waitFor(() -> manager.getNetworksAt(0) != null));
        Network facebook = manager.getNetworksAt(0);
        Network appLovin = manager.getNetworksAt(4);
        assertEquals("Facebook", manager.getNetworkByRetryCount(1, facebook).getNetworkName());
        assertEquals("DFP", manager.getNetworkByRetryCount(2, facebook).getNetworkName());
        assertEquals("Facebook", manager.getNetworkByRetryCount(2, appLovin).getNetworkName());

        ConfigFetcher fetcher = new ConfigFetcher(RuntimeEnvironment.getApplication());
        int loads = nativeEvents("ad_load");
        int impressions = nativeEvents("ad_impression");
        String[] names = {"DFP", "Sharethrough", "Teads", "AppLovin"};
        int[] layouts = {ViewTypes.DFP_UNIFIED_AD, ViewTypes.SHARETHROUGH, ViewTypes.TEADS,
                ViewTypes.MOPUB_COLLAPSED};
        for (int i = 0; i < names.length; i++) {
            SharedPreference.writeString(fetcher.getCacheKey(ConfigFetcher.NATIVE, null), "{\"networks\":[{\"name\":\""
                    + names[i] + "\",\"priority\":1,\"customFields\":{\"placementID\":\"12345\",\"placementKey\":\"12345\"}}]}");
            SharedPreference.writeLong(fetcher.getCacheExpirationKey(ConfigFetcher.NATIVE, null), System.currentTimeMillis());
            Activity feed = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(names[i], AdsKit.waitFor(() -> AdsKit.adPositions(feed).size() == 2));
            assertEquals(names[i], layouts[i], (int) AdsKit.types(feed).get(3));
            AdsKit.list(feed).scrollToPosition(3);
        }
        // an AppLovin ad's impression is logged once, as its row shows it
        assertTrue(AdsKit.waitFor(() -> nativeEvents("ad_load") > loads));
        assertEquals(nativeEvents("ad_load") - loads, nativeEvents("ad_impression") - impressions);
    }

    /** The native ads' analytics events of the given name. */
    private static int nativeEvents(String name) {
        return (int) FirebaseAnalytics.getInstance(null).getLoggedEvents().stream().filter(event -> event.name.equals(name)
                && "NATIVE".equals(event.params.getString("ad_type"))).count();
    }

    private static List<Integer> adPositionsAmong36Stories() {
        Context context = RuntimeEnvironment.getApplication();
        NativeAdsManager manager = new NativeAdsManager(context, ConfigFetcher.NATIVE);
        List<Object> stories = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            stories.add("story " + i);
        }
        new SummaryAdConsumer(context, manager, Constants.PERSPECTIVE_MAJOR).fillAds(stories);
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < stories.size(); i++) {
            if (stories.get(i) instanceof NativeAdItem) {
                positions.add(i);
            }
        }
        return positions;
    }

    private static void record(CapLimiter limiter, int impressions) {
        for (int i = 0; i < impressions; i++) {
            limiter.recordImpression();
        }
    }

    /** The first config the listener gets: at once from the cache, else once delivered. */
    private static NFAResponse[] fetch(ConfigFetcher fetcher, int adType, String source) {
        NFAResponse[] fetched = new NFAResponse[1];
        fetcher.fetchConfig(adType, source, new ConfigFetcher.onConfigFetchedListener() {
            @Override
            public void onFetched(NFAResponse result) {
                if (fetched[0] == null) {
                    fetched[0] = result;
                }
            }

            @Override
            public void onError() {
            }
        });
        return fetched;
    }

    private static List<String> names(NFAResponse response) {
        List<String> names = new ArrayList<>();
        for (Network network : response.getNetworks()) {
            names.add(network.getNetworkName());
        }
        return names;
    }

    private static int configRequests(String url) {
        int count = 0;
        for (String request : StandInServer.start().requests()) {
            if (request.equals(url)) {
                count++;
            }
        }
        return count;
    }

    /** A fourth entry in the community's first mailbox, posted by another user. */
    private static int postToCommunity() throws Exception {
        JsonObject author = AdsKit.socialIdentity();
        JsonObject post = new JsonObject();
        post.addProperty("title", "Which bridge should open first?");
        post.addProperty("body", "The council has to pick one of the two river bridges for next spring.");
        JsonObject body = new JsonObject();
        body.add("post", post);
        body.add("author", author);
        return AdsKit.post(AdsKit.CONTENT + "api/world/create_post.json?mailbox=General", body)
                .get("postID").getAsInt();
    }

    private static void deletePost(int id) throws Exception {
        AdsKit.post(AdsKit.CONTENT + "api/delete_post/" + id + ".json", AdsKit.socialIdentity());
    }
}
