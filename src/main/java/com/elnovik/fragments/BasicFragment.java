/*
 * Shared base for fragments that show a scrolling list of news clusters; subclasses supply
 * fetchData and the empty-state texts. initViews, given the inflated layout, builds the
 * RecyclerView, adapter, decorations, image preloader and an end-of-list scroll listener that may
 * request an interstitial ad. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy reacts to app-wide events for topics, sources, font, list mode, language, read state,
 * profile updates and perspective. It handles each one by refreshing, filtering or patching the
 * adapter. getApiUrl picks the request URL from the selected tab and topic, and loadedClusters
 * mirrors the clusters handed to the adapter.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.NextBadgeInFeedItem;
import com.elnovik.grow.userprofile.infeeds.TotalPointInFeedItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.model.UserProfile;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.ApplovinInterstitialAdManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.RecyclerViewPreloader;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.LongTapOnSummaryItemDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base fragment for summary lists: handles the shared broadcast events, the progress and
 * empty states, and the interstitial ad shown at the end of the list.
 */
public abstract class BasicFragment extends Fragment
        implements SummaryViewAdapter.SummaryClickListener, ApplovinInterstitialAdManager.AdListener {

    /**
     * Log tag used by the broadcast receiver; it is protected and non-final, so subclasses can
     * replace it.
     */
    protected String TAG = "BasicFragment";

    /**
     * Host activity, cast and stored in onAttach. onCreate, hideEmptyText and
     * getSelectedPerspective dereference it, so they rely on attachment happening first, which the
     * fragment lifecycle provides.
     */
    protected MainActivity activity;

    /**
     * Compared with the all_topics string in getApiUrl and saved under "selected_topic". This
     * class never assigns it, so it stays null unless a subclass sets it.
     */
    protected String selectedTopicName;
    /**
     * Restored from "selected_tab" on recreation or taken from the activity otherwise. getApiUrl,
     * setupFlurryEvent and the receiver branch by comparing it with localized string resources.
     */
    protected String selectedTabName;
    protected RecyclerView recyclerView;
    protected ProgressBar progressBar;
    protected ViewGroup mEmpty;
    protected TextView mEmptyTextTitle;
    protected TextView mEmptyTextSubtitle;
    protected SwipeRefreshLayout mSwipeToRefresh;

    /**
     * Kept in step with loadedClusters: showClusterData and refresh clear or append both together.
     */
    protected SummaryViewAdapter adapter;
    protected List<Clusters> loadedClusters;
    /**
     * Cached favourite topics for the My Topics URL. It is set to null on a topics-changed event,
     * so the next getApiUrl rebuilds it from the database.
     */
    protected ArrayList<Topic> relatedTopics;
    protected ImageLoader imgLoader;
    /**
     * Replaced with a new instance on every showAd call.
     */
    private ApplovinInterstitialAdManager applovinInterstitialAdManager;
    /**
     * Holds the last value passed to setUserVisibleHint; it is separate from Fragment.isVisible().
     */
    protected boolean isVisible;
    /**
     * Set true when an ad is requested and false again in onAdHidden.
     */
    private boolean isAdInProgress;
    /**
     * The same provider is given to the adapter and the preloader, so preloading can use the item
     * view sizes.
     */
    private ViewPreloadSizeProvider<Photo> preLoadSizeProvider;

    /**
     * Both decorations are built once in initViews; updateRecyclerDecoration swaps which one is
     * attached.
     */
    private RecyclerView.ItemDecoration spaceDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;
    /**
     * Footer view handed to the adapter as its loading-completed view.
     */
    private View allDoneView;

    /**
     * Read from UIUtils.getListMode in onCreate, in resizeFont and on list-mode events; it decides
     * which decoration is attached.
     */
    int mListMode;

    /**
     * Delegates to the host activity; the receiver uses it as part of the DataManager key when
     * clearing cached clusters.
     */
    protected int getSelectedPerspective() {
        return activity.getSelectedPerspective();
    }

    /**
     * Both decorations are removed before one is added, so repeated calls never stack duplicates.
     * Nothing happens before initViews has set recyclerView.
     */
    private void updateRecyclerDecoration() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            recyclerView.removeItemDecoration(dividerDecoration);
            // list mode 0 separates items with spacing, other modes use dividers
            if (mListMode == Constants.MODE_EXPANDED) {
                recyclerView.addItemDecoration(spaceDecoration);
            } else {
                recyclerView.addItemDecoration(dividerDecoration);
            }
        }
    }

    /**
     * Both lookups hit the metadata database even while the adapter is still null; the results
     * reach the adapter only once it exists.
     */
    protected void updateReadItems() {
        List<Long> readLaterIds;
        readLaterIds = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItemsIds();

        HashMap readClusterMap;
        readClusterMap = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadClusterMap();

        if (adapter != null) {
            adapter.updateReadItems(readLaterIds, readClusterMap);
        }
    }

    /**
     * A fresh manager is created on each call and this fragment is registered for onAdHidden. The
     * in-progress flag is then set and an ad is requested under the "scroll_end" placement name.
     */
    private void showAd() {
        applovinInterstitialAdManager = new ApplovinInterstitialAdManager(getContext());
        applovinInterstitialAdManager.setAdListener(this);
        isAdInProgress = false;
        if (applovinInterstitialAdManager != null) {
            isAdInProgress = true;
            applovinInterstitialAdManager.createAndShowAd("scroll_end", getContext());
        } else {
            Log.e("AdManager", "ApplovinInterstitialAdManager is not initialized.");
        }
    }

    /**
     * Re-reads the list mode and notifies the adapter of the font size change
     */
    public void resizeFont() {
        SharedPreference.readInteger("font_size", 0);
        mListMode = UIUtils.getListMode(getActivity());
        if (mListMode == Constants.MODE_COLLAPSED) {
            SharedPreference.readInteger("font_size_collapsed", 0);
        }
        float fontSizeDefaultInDP = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_big);
        CommonUtilities.pixelsToSp(getActivity(), fontSizeDefaultInDP);

        // The adapter re-applies font sizes itself; before initViews has created it, nothing is
        // updated.
        if (adapter != null) {
            adapter.updateFontSize();
        }
    }

    /**
     * The isReset flag is not used at this level. Needs onCreate and initViews to have run, since
     * loadedClusters and adapter are dereferenced without checks.
     */
    public void refresh(boolean isReset) {
        loadedClusters.clear();
        adapter.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On recreation, a fragment that was hidden when saved is hidden again, and the tab comes
        // from the saved state with the all_news string as default. On first creation the tab
        // comes from the activity that onAttach stored.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("hidden", false)) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }

            selectedTabName = savedInstanceState.getString("selected_tab", getString(R.string.all_news));

        } else {
            selectedTabName = activity.getSelectedTab();
        }

        // One receiver handles all twelve actions. It is registered on the activity as not
        // exported, so other apps cannot deliver to it; onDestroy unregisters it from that same
        // activity.
        IntentFilter filter = new IntentFilter("event_topics_changed");
        filter.addAction("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("event_list_mode");
        filter.addAction("event_sources_changed");
        filter.addAction("event_remove_gi");
        filter.addAction("event_language_changed");
        filter.addAction("EVENT_UP_DATA");
        filter.addAction("event_infeed_seen");
        filter.addAction("massive_invite_active");
        filter.addAction("EVENT_ITEM_TAGGED");
        filter.addAction("event_perspective_changed");
        ContextCompat.registerReceiver(getActivity(), mMessageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // The image loader gets the list mode current at creation; later mode events update
        // mListMode but do not rebuild this loader.
        mListMode = UIUtils.getListMode(getActivity());
        imgLoader = new ImageLoader(getActivity(), mListMode);
        // The capacity of 50 only avoids early resizing; the list grows past it as pages are
        // appended.
        loadedClusters = new ArrayList<>(50);
    }

    /**
     * Showing progress hides the list and the empty view. Hiding it shows the list again only when
     * the empty view is not visible, so an empty state set during loading stays uncovered.
     * progressBar may be absent from a layout, but recyclerView and mEmpty must exist.
     */
    public void showProgress(boolean show) {
        LogUtils.LOGI("SHOW_PROG", show + "");
        if (show) {
            recyclerView.setVisibility(View.GONE);
            hideEmptyText();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        } else {
            if (mEmpty.getVisibility() != View.VISIBLE)
                recyclerView.setVisibility(View.VISIBLE);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Read states may have changed on another screen, so they are reloaded and the whole list
        // is rebound on every resume.
        super.onResume();
        updateReadItems();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Scroll listeners are dropped so the preloader and the end-of-list listener no longer
        // refer to this fragment.
        getActivity().unregisterReceiver(mMessageReceiver);
        if (recyclerView != null)
            recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    /**
     * Must run before showProgress, showEmptyText, showClusterData or refresh, which use these
     * views without null checks. The adapter gets the ad consumer, this fragment as click listener
     * and the shared size provider.
     */
    public void initViews(View view, SummaryAdConsumer adConsumer) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_fragment);
        mEmpty = view.findViewById(R.id.empty_view);
        mEmptyTextTitle = (TextView) view.findViewById(R.id.text_empty_title);
        mEmptyTextSubtitle = (TextView) view.findViewById(R.id.text_empty_subtitle);
        mSwipeToRefresh = view.findViewById(R.id.swipe_view);
        preLoadSizeProvider = new ViewPreloadSizeProvider<>();
        adapter = new SummaryViewAdapter(getActivity(), adConsumer, this, preLoadSizeProvider);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // 16 converted by getSizeInDp is the gap used by the spacing decoration of the expanded
        // mode.
        int spaceInDP = CommonUtilities.getSizeInDp(getContext(), 16);
        spaceDecoration = new VerticalSpaceItemDecoration(spaceInDP);
        dividerDecoration = new DividerItemDecoration(getContext());
        updateRecyclerDecoration();
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Inflated with a null parent, so no layout params come from a container; the adapter
        // shows it once loading is complete.
        allDoneView = LayoutInflater.from(getActivity()).inflate(R.layout.all_done_view,null,false);
        adapter.setLoadingCompletedView(allDoneView);
        RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(adapter, preLoadSizeProvider, 3);
        recyclerView.addOnScrollListener(preloader);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) returns false when the list cannot move further down, so
                // this fires once scrolling stops at the bottom. An ad is requested only when the
                // cached ads-removal state allows ads.
                if(!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE){
                    Log.d("-----","end");
                    if (AdsRemovalHelper.canShowAdsCached()) {
                        showAd();
                    }
                }
            }
        });
    }

    @Override
    public void onAdHidden() {
        // Called by the ad manager when the interstitial closes.
        isAdInProgress = false;
    }

    public void hideEmptyText() {
        // Needs initViews to have set mEmpty.
        mEmpty.setVisibility(View.GONE);
        // content is shown again, so bring back the perspectives if the activity wants them
        if (activity.shouldShowPerspectives()) {
            activity.showPerspectives();
        }
    }

    public void showEmptyText() {
        // Title, subtitle and drawable come from subclass hooks. The subtitle view is optional in
        // the layout, but the title is not. The drawable sits above the title with 32 converted by
        // getSizeInDp as padding.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getEmptyTextTitle());
        if (mEmptyTextSubtitle != null) {
            mEmptyTextSubtitle.setText(getEmptyTextSubtitle());
        }
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null, getEmptyDrawable(), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));
        // This is Fragment.isVisible(), not the isVisible field, so a hidden or detached fragment
        // does not run the hook.
        if (isVisible()) {
            onEmptyViewShown();
        }
    }

    /**
     * Called when a visible empty view is shown.
     * <p>
     * Base implementation ensure the user can see the empty view
     */
    protected void onEmptyViewShown() {
        // The app bar is looked up on the activity and expanded so the empty message is not
        // scrolled under it; layouts without it skip this.
        AppBarLayout appBarLayout = activity.findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true);
        }
    }

    /**
     * @return true if empty view is shown
     */
    protected boolean isShowingEmptyView() {
        return mEmpty.getVisibility() == View.VISIBLE;
    }

    public abstract void fetchData();

    /**
     * Chooses the endpoint by comparing selectedTabName with localized strings, and the first
     * match wins. All News comes first; My Topics with the all_topics topic uses the lazily built
     * favourites list. Notifications is next, and everything else, including My Topics with a
     * specific topic, takes the per-topic URL.
     */
    public String getApiUrl(int fromIndex, int size, int listMode) {
        String requestUrl;
        LocaleManager localeManager = LocaleManager.getInstance();

        if (selectedTabName.equals(getResources().getString(R.string.all_news))) {
            requestUrl = localeManager.getAllNewsURL(fromIndex, size, listMode);
        } else if (selectedTabName.equals(getResources().getString(R.string.my_topics)) && selectedTopicName.equals(getResources().getString(R.string.all_topics))) {
            if (relatedTopics == null) {
                relatedTopics = generateFavTopicsList();
            }
            requestUrl = localeManager.getMyTopicsURL(fromIndex, size, listMode, relatedTopics);
        } else if (selectedTabName.equals(getResources().getString(R.string.notifications))) {
            requestUrl = localeManager.getNotificationsURL(fromIndex, size);
            // A non-zero summaryID on the launching intent is appended as a query; for example 42
            // gives the notifications URL followed by ?summaryID=42. 0 means the extra is absent.
            long summaryID = getActivity().getIntent().getLongExtra("summaryID", 0);
            if (summaryID != 0) {
                requestUrl += "?summaryID=" + summaryID;
            }
        } else {
            requestUrl = localeManager.getTopicURL(fromIndex, size, selectedTopicName, listMode);
        }

        LogUtils.LOGI("Api URL :", requestUrl);
        return requestUrl;
    }

    /**
     * Queries topics whose type is favourite or favourite-and-read-later; the result is cast to
     * ArrayList.
     */
    public ArrayList<Topic> generateFavTopicsList() {
        ArrayList<Topic> list;
        list = (ArrayList) TopicDBAdapter.getInstance(getActivity()).getTopicsByTypeIn(new ArrayList<>(Arrays.asList(Constants.FAVOURITE, Constants.FAVOURITE_AND_READ_LATER)));
        return list;
    }

    /**
     * Subclasses override this to place an image above the empty title; null leaves no drawable.
     */
    public Drawable getEmptyDrawable() {
        return null; // no drawable
    }

    public abstract String getEmptyTextTitle();

    public abstract String getEmptyTextSubtitle();

    /**
     * Empty hooks called by the receiver when the invite challenge is active.
     */
    public void addMassiveInviteProgress() {
    }

    public void addMassiveInvitePromoter() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is rethrown with the context's description, so the fragment can only
            // be attached to a MainActivity.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " This fragment activity must be TabsFragmentActivity ");
        }
    }

    public boolean isMyNewsTopic() {
        // Case-insensitive comparison with the localized my_topics label; isSavedItemsTopic does
        // the same with read_later.
        return selectedTabName.equalsIgnoreCase(getString(R.string.my_topics));
    }

    public boolean isSavedItemsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.read_later));
    }

    /**
     * Appends a page to both loadedClusters and the adapter, clearing both first when asked. The
     * empty view is hidden even when the page is empty.
     */
    public void showClusterData(List<Clusters> clustersList, boolean clearData) {
        if (clearData) {
            loadedClusters.clear();
            adapter.clear();
        }
        loadedClusters.addAll(clustersList);
        adapter.addClusters(clustersList);
        hideEmptyText();
    }

    /**
     * Logs one "User changed view" event with the item count. The View parameter is a fixed label
     * for the four known tabs; any other tab is reported as a topic with its name.
     */
    protected void setupFlurryEvent(int clustersCount) {
        EventParameter itemsCount = EventParameter.from("Number of items in view", clustersCount);
        if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.all_news))) {
            AnalyticsManager.log("User changed view", itemsCount, EventParameter.from("View", "All News"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.my_topics))) {
            AnalyticsManager.log("User changed view", itemsCount, EventParameter.from("View", "My News"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.read_later))) {
            AnalyticsManager.log("User changed view", itemsCount, EventParameter.from("View", "Saved items"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.notifications))) {
            AnalyticsManager.log("User changed view", itemsCount, EventParameter.from("View", "Notifications"));
        } else {
            AnalyticsManager.log("User changed view", itemsCount, EventParameter.from("View", "One of My Topics"), EventParameter.from("Topic", selectedTabName));
        }
    }

    /**
     * Returns the first native ad manager the host exposes. Null comes back when the host does not
     * implement the interface or exposes no managers.
     */
    public NativeAdsManager getAdManager() {
        if (getActivity() instanceof NativeAdsManager.INativeAdActivity) {
            List<NativeAdsManager> managers = ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers();
            if (managers != null && !managers.isEmpty()) {
                return managers.get(0);
            }
        }
        return null;
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each action has its own if instead of else-if, so every block whose action matches runs,
        // in order.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore events while the fragment is not attached
            if (!isAdded()) return;
            LogUtils.LOGI(TAG, "New event " + intent.getAction());

            // On My Topics, unless the change was a block, or when sent from the drawer, the
            // favourites cache is dropped and the list is refreshed. Otherwise a block filters the
            // current items in place and shows the empty state if none remain.
            if (intent.getAction().equals("event_topics_changed")) {
                boolean topicsBlocked = intent.getBooleanExtra("topic_block", false);
                boolean eventComesFromDrawer = intent.getBooleanExtra("event_from_drawer", false);

                if ((selectedTabName.equals(getString(R.string.my_topics)) && !topicsBlocked)
                        || eventComesFromDrawer) {
                    relatedTopics = null;
                    refresh(true);
                } else {
                    if (adapter != null) {
                        if (topicsBlocked) {
                            adapter.filterBlockedTopics();
                            if (adapter.getClusters().isEmpty()) {
                                showEmptyText();
                            }
                        }
                    }
                }
            }

            // A source block filters the current items in place and shows the empty state if none
            // remain; any other source change refreshes.
            if (intent.getAction().equals("event_sources_changed")) {
                boolean sourcesBlocked = intent.getBooleanExtra("blocked_source", false);
                if (!sourcesBlocked) {
                    refresh(true);
                } else {
                    adapter.filterBlockedSources();
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();
                    }
                }
            }

            // The decorations are swapped first; the empty view is shown if nothing is loaded,
            // then the subclass hook and the adapter react.
            if (intent.getAction().equals("event_list_mode")) {
                mListMode = UIUtils.getListMode(context);
                updateRecyclerDecoration();
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();
                    }
                    onListModeChanged();
                    adapter.onListModeChanged();
                }
            }

            if (intent.getAction().equals("event_font")) {
                resizeFont();
            }

            if (intent.getAction().equals("event_remove_gi")) {
                LogUtils.LOGI(TAG, "New event : remove grow item");
                // The massive-invite promoter type is the default when the intent carries no type.
                int type = intent.getIntExtra("grow_item_type", InFeedItem.TYPE_MASSIVE_INVITE_PROMOTER);
                if (adapter != null)
                    adapter.removeGrowItem(type);
            }

            if (intent.getAction().equals("event_language_changed")) {
                LogUtils.LOGI(TAG, "New event : lang changed");
                // The DataManager cache for this tab, topic and perspective is cleared before
                // refreshing, so cached clusters are not reused.
                DataManager.getInstance().getClusters(selectedTabName, selectedTopicName, getSelectedPerspective()).clear();
                refresh(true);
            }

            if (intent.getAction().equals("EVENT_UP_DATA")) {
                LogUtils.LOGI(TAG, "New event user profile ");
                UserProfile up = intent.getParcelableExtra("bundle_up");
                if (up != null && adapter != null) {
                    // When in-feed items come with the intent, each one is wrapped and added if
                    // GrowManager allows it. Otherwise one item is added only when randInt(1, 10)
                    // returns at most 2.
                    if (intent.getExtras().containsKey("bundle_infeeds")) {
                        ArrayList<InFeed> inFeeds = intent.getParcelableArrayListExtra("bundle_infeeds");
                        for (InFeed inFeed : inFeeds) {
                            InFeedItem gi = InFeedItem.create(up, inFeed);
                            if (GrowManager.canAddItem(gi))
                                adapter.addGrowItem(gi);
                        }
                    } else if (CommonUtilities.randInt(1, 10) <= 2) { /*
                        only add next badge if progress is at least 40%
                         */
                        Badge nextBadge = InFeedItem.getNextUpdateBadge(up);
                        // Progress of 0.4 or more, e.g. 0.5, picks the next-badge item; 0.3 or a
                        // null badge falls through to the total-points item.
                        if (nextBadge != null && nextBadge.getProgress(up) >= 0.4) {
                            InFeed iF = new InFeed(InFeed.TYPE_NEXT_BADGE);
                            InFeedItem gi = new NextBadgeInFeedItem(up, iF, nextBadge);
                            if (GrowManager.canAddItem(gi))
                                adapter.addGrowItem(gi);
                        } else {
                            InFeed iF = new InFeed(InFeed.TYPE_TOTAL_POINTS);
                            InFeedItem gi = new TotalPointInFeedItem(up, iF);
                            if (GrowManager.canAddItem(gi))
                                adapter.addGrowItem(gi);
                        }
                    }
                }
            }

            // This block also matches event_list_mode, so it runs after the earlier one: it
            // re-reads the mode and rebinds every item.
            if (intent.getAction().equals("event_list_mode")) {

                mListMode = UIUtils.getListMode(context);
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty()) {
                        showEmptyText();
                    }
                    updateRecyclerDecoration();
                    adapter.notifyDataSetChanged();
                }
            }

            // Read states for all items are reloaded, then the single changed item is rebound when
            // an itemID extra is present; -1 means none.
            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                LogUtils.LOGI(TAG, "New event : read state changed");

                updateReadItems();

                long itemId = intent.getLongExtra("itemID", -1);
                if (adapter != null && itemId != -1) {
                    adapter.notifyOnArticleChanged(itemId);
                }
            }
            if (intent.getAction().equals("event_infeed_seen")) {
                // Forwarded to the onInFeedSeen hook, with -1 when no type extra is present.
                int type = intent.getIntExtra("type", -1);
                onInFeedSeen(type);
            }

            if (intent.getAction().equals("massive_invite_active")) {
                // Acts only when the invite manager has a status: a started challenge gets the
                // progress item, otherwise the promoter.
                MassiveInviteManager massiveInviteManager = MassiveInviteManager.getInstance(BasicFragment.this.getContext());
                if (massiveInviteManager.getStatus() != null) {
                    if (massiveInviteManager.hasUserStartedChallenge()) {
                        addMassiveInviteProgress();
                    } else {
                        addMassiveInvitePromoter();
                    }
                }
            }

            if (intent.getAction().equals("event_perspective_changed")) {
                if (isAdded() && !isDetached()) {
                    boolean userAction = intent.getBooleanExtra("user_action", false);
                    // The subclass hook runs before the refresh, so state it changes is in place
                    // for the reload.
                    onPerspectiveChanged(userAction);
                    refresh(true);
                }
            }
        }
    };

    /**
     * No-op hooks for subclasses, called from the receiver.
     */
    void onInFeedSeen(int type) {
    }

    void onListModeChanged() {

    }

    protected void onPerspectiveChanged(boolean userAction) {
    }

    /**
     * Collects, in list order, the shown item id of each loaded cluster that has related items and
     * whose shown item is not a video. The ids are reversed when isHebrewApp() is true. For
     * example, shown ids 5, 7 (a video) and 9 give [5, 9], or [9, 5] when reversed.
     */
    protected long[] getItemViewsIds() {
        ArrayList<Long> list = new ArrayList<>();
        for (int ind = 0; ind < loadedClusters.size(); ind++) {
            if (loadedClusters.get(ind).getRelatedItems().size() != 0 && !loadedClusters.get(ind).getShowedItem().isVideo()) {
                list.add(loadedClusters.get(ind).getShowedItem().getItemID());
            }
        }
        long[] ids;
        ids = new long[list.size()];
        int index = 0;
        for (Long id : list) {
            ids[index++] = id;
        }
        if (ElnoVikApplication.isHebrewApp()) {
            CommonUtilities.reverse(ids);
        }
        return ids;
    }


    @Override
    public void onRelatedItemClicked(RelatedItems itemToDisplay, Clusters selectedSummary) {
        // The viewer gets the ids of all eligible loaded items along with the clicked one.
        CommonUtilities.onRelatedItemClicked(getActivity(),itemToDisplay, selectedSummary, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onLatestCommentClick(RelatedItems itemToDisplay, long mId) {
        CommonUtilities.startItemViewActivity(getContext(), itemToDisplay, mId, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems relatedItems, Clusters selectedSummary) {
        // The dialog opens only for clusters with a filedUnder value. On dismiss it broadcasts
        // topic or source changes scoped to this app's package, and this fragment's own receiver
        // then handles them.
        final LongTapOnSummaryItemDialog longTapSummaryDialog = LongTapOnSummaryItemDialog.newInstance(selectedSummary);
        if (selectedSummary.filedUnder != null) {
            longTapSummaryDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            longTapSummaryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    try {
                        // The dialog's activity is cast to ActionBarFragmentActivity; if the cast
                        // fails, the stack trace is printed and both broadcasts are skipped.
                        ActionBarFragmentActivity activity = (ActionBarFragmentActivity) longTapSummaryDialog.getActivity();
                        if (longTapSummaryDialog.hasChangedTopics()) {
                            Intent intent = new Intent("event_topics_changed");
                            intent.putExtra("topic_block", longTapSummaryDialog.hasBlockedTopics());
                            activity.sendBroadcast(intent.setPackage(getActivity().getPackageName()));
                            // After a topic change, the notification registration task runs again.
                            new RegisterNotificationIdTaskV7(getActivity()).execute();
                        }

                        if (longTapSummaryDialog.hasChangedSource()) {
                            Intent intent = new Intent("event_sources_changed");
                            intent.putExtra("blocked_source", longTapSummaryDialog.hasBlockedSource());
                            activity.sendBroadcast(intent.setPackage(getActivity().getPackageName()));
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            });
            AnalyticsManager.log("Long-top menu opened for item");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_topic", selectedTopicName);
        outState.putString("selected_tab", selectedTabName);
        // "hidden" and "selected_tab" are read back in onCreate.
        outState.putBoolean("hidden", isHidden());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only records the hint; showEmptyText checks Fragment.isVisible() instead.
        this.isVisible = isVisibleToUser;
    }
}
