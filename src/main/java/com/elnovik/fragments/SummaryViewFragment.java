/*
 * Shows a paged feed of article clusters for the selected tab, topic and perspective, and once per
 * calendar day checks for an in-app update. onActivityCreated and onResume call refresh, which
 * resets the paging counters and reaches getClusterData through fetchData. getClusterData starts a
 * GetClustersTask whose URL provider reads the current offset and page size, and its callbacks
 * feed onReceived or the error branch. The scroll listener asks for further pages until the
 * fetched total reaches the reported maximum. onStop stores the adapter's clusters in DataManager
 * so a recreated view can show them without a network call. The update manager and its listener
 * are created in onCreate only on the daily check, so every later update call depends on that.
 */
package com.elnovik.fragments;

import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.PerspectivesView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment to load article feed summary based on topic and perspective
 */

public class SummaryViewFragment extends BasicFragment{

    // lazy load a few extra items before list reaches the bottom
    private static final int LAZY_LOAD_THRESHOLD = 5;
    /**
     * Page size for the next request: refresh sets 15 in collapsed mode or 10 otherwise, and lazy
     * loads set 25. The URL provider reads it only when the task builds its URL.
     */
    private int fetchCount;
    /**
     * The task in flight or the last one started. getClusterData will not start another while this
     * one is unfinished and not cancelled, and refresh and onDestroy cancel it.
     */
    private GetClustersTask getClustersTask;
    /**
     * Running sum of items from every response since the last reset. It is the offset of the next
     * page and is compared with maxArticles to detect the end.
     */
    private int totalArticlesFetched;
    /**
     * Running sum of filtered items. Zero means nothing is shown, which forces refreshes, blocks
     * lazy loading and selects the empty or error state.
     */
    private int totalVisibleArticlesFetched;
    /**
     * Total available results as reported by the latest response.
     */
    private int maxArticles;
    /**
     * True until the first response after a reset. While it is true the full-screen progress shows
     * instead of the list footer, and the first response also shows perspectives and logs the
     * analytics event.
     */
    private boolean isFirstLoad;
    /**
     * Set when totalArticlesFetched equals maxArticles, which stops the scroll listener from
     * requesting more.
     */
    private boolean isDoneLoading;
    /**
     * Created only when a native ad unit id is configured. Otherwise it stays null, so every use
     * below checks for null first.
     */
    private SummaryAdConsumer summaryAdConsumer;
    /**
     * Set just before a task runs and cleared in onReceived or onError. The scroll listener checks
     * it so one lazy load is not stacked on another.
     */
    private boolean isLoading;
    /**
     * Mirrors setUserVisibleHint and is saved in the bundle. It gates perspectives, ads, the
     * analytics event and grow items.
     */
    private boolean isVisible;
    /**
     * Last value passed to onPerspectiveChanged. getClusterData folds it into the task's second
     * argument.
     */
    private boolean isUserAction;

    // Flexible in app update code here
    private AppUpdateManager appUpdateManager;
    /**
     * Created in onCreate only when the daily update check runs, so it is null on other days.
     */
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Request code passed to startUpdateFlowForResult for both the flexible and the resumed flow.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;
    private static final int FLEXIBLE_APP_UPDATE_REQ_CODE = 123;


    /**
     * Packs perspective and topic into the fragment arguments, which the framework restores on
     * recreation. onCreateView reads the topic back under "selected_topic".
     */
    public static SummaryViewFragment getInstance(int perspective, String topic) {

        final SummaryViewFragment articlesViewFragment = new SummaryViewFragment();
        final Bundle args = new Bundle();
        args.putInt("selected_perspective", perspective);
        args.putString("selected_topic", topic);
        articlesViewFragment.setArguments(args);

        return articlesViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        SharedPreferences settings = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        // check for app updates at most once a day
        if(settings.getInt("day",0) != day){
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("day",day);
            // commit writes synchronously, so the day is recorded before the update work starts.
            editor.commit();
            // This is the only place the manager is assigned. The other update paths either test
            // it for null or run only inside callbacks of this manager.
            appUpdateManager = AppUpdateManagerFactory.create(getContext());
            /*creates instance of the listener*/
            installStateUpdatedListener=state -> {
                LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"App update state ",String.valueOf(state));
                if (state != null) {
                    LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"Processing install status ",String.valueOf(state.installStatus()));
                    if (InstallStatus.INSTALLED == state.installStatus()) {
                        removeInstallStateUpdateListener();
                    } else if (InstallStatus.DOWNLOADED == state.installStatus()) {
                        popupSnackbarForCompleteUpdateAndUnregister();
                    } else {
                        LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"Unable to process install status ",String.valueOf(state.installStatus()));
                    }
                }
            };
            /*register the listener*/
            appUpdateManager.registerListener(installStateUpdatedListener);
            checkUpdate();
        }
    }

    // Checks update availability and starts or completes the update

    private void checkUpdate(){
        /*requests the current update info*/
        Task<AppUpdateInfo> appUpdateInfo = appUpdateManager.getAppUpdateInfo();
        /*checks that the platform will allow the specified type of update*/
        appUpdateInfo.addOnSuccessListener(updateInfo -> {
            // The success callback can arrive after the fragment is detached, and the flow and
            // toast below need the activity and context.
            if (!isAdded()) {
                return;
            }
            LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"App update availablity ",String.valueOf(updateInfo.updateAvailability()));
            // The flexible flow is offered only when an update is available and that type is
            // allowed. The DOWNLOADED branch is reached only when availability matches neither of
            // the first two cases.
            if(UpdateAvailability.UPDATE_AVAILABLE == updateInfo.updateAvailability() && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){

                /*Open Popup to show update status and its type*/
                startUpdateFlow(updateInfo);
            }else if(UpdateAvailability.UPDATE_NOT_AVAILABLE == updateInfo.updateAvailability()){
                LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"Already updated",String.valueOf(updateInfo.updateAvailability()));
            }else if (InstallStatus.DOWNLOADED == updateInfo.installStatus()) {
                /*The update is already downloaded, complete it.*/
               popupSnackBarForCompleteUpdate();
            }else {
                LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"Unable to process update availability ",String.valueOf(updateInfo.updateAvailability()));
            }
        });
        // Failure is only logged. Nothing retries until the next day's check, or until onResume
        // queries the manager again.
        appUpdateInfo.addOnFailureListener(e ->{
            LogUtils.LOGI(LogUtils.TAG_UPDATE_PROMPT+"Not shows the install ststus ",e.getMessage());
        });
    }

    // Displays the UI for a user to start update
    private void startUpdateFlow(final AppUpdateInfo appUpdateInfo) {
        try {
            // Launches the Play update dialog from the host activity. If the intent cannot be
            // sent, the stack trace is printed and no flow starts.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.FLEXIBLE, getActivity(), REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /* Shows a toast and completes the downloaded update */
    private void popupSnackBarForCompleteUpdate() {
        Toast.makeText(getContext(),"App is downloaded successfully.",Toast.LENGTH_LONG).show();
        // completeUpdate asks Play Core to install the downloaded update, which restarts the app.
        appUpdateManager.completeUpdate();
    }

    /* Unregisters the install state listener */
    private void removeInstallStateUpdateListener() {
        // The manager exists only on days when the check ran, so this must tolerate null.
        if ( appUpdateManager != null ) {
            /*unregister the listener for update change*/
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }



    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated before the detach check, so the items exist even when the method
        // returns early.
        inflater.inflate(R.menu.menu_summary, menu);
        if (getActivity() == null || isDetached()) {
            return;
        }
        if (UIUtils.isLandscape(getActivity())) {
            // In landscape the list mode toggle is removed entirely. In portrait its checked state
            // shows whether collapsed mode is active.
            menu.removeItem(R.id.list_mode);
        } else {
            menu.findItem(R.id.list_mode).setChecked
                    (UIUtils.getListMode(getActivity())== Constants.MODE_COLLAPSED);
            MenuItem item = menu.findItem(R.id.list_mode);
            Drawable drawable = item.getIcon();
            // mutate gives this item its own drawable state, so the tint does not change other
            // users of the same icon resource.
            drawable.mutate().setColorFilter(ContextCompat.getColor(getContext()
            , R.color.secondary), PorterDuff.Mode.SRC_IN);
            item.setIcon(drawable);
        }
    }

    @Override
    public String getEmptyTextTitle() {
        // Chosen by tab, then topic. My topics with all topics and nothing saved gives the
        // empty-state title, and with saved topics gives the no-results title. My topics with a
        // custom topic formats that topic's name into the message. All news gives the generic
        // no-results text, and any other tab gives an empty string.
        if (selectedTabName.equals(getString(R.string.my_topics))) {
            if (selectedTopicName.equals(getString(R.string.all_topics))) {
                if (!hasTopics()) {
                    return getString(R.string.empty_state_my_topics_title);
                } else {
                    return getString(R.string.no_results_my_topics);
                }
            }
            return getString(R.string.no_results_custom_topic, selectedTopicName);
        } else if (selectedTabName.equals(getString(R.string.all_news))) {
            return getString(R.string.no_results);
        }
        return "";
    }

    /**
     * Counts topics of both FAVOURITE and FAVOURITE_AND_READ_LATER types from the database on
     * every call, returning true when at least one exists or false when the query returns null or
     * nothing.
     */
    public boolean hasTopics() {
        TopicDBAdapter db = TopicDBAdapter.getInstance(getActivity());
        List<Integer> topicTypes = new ArrayList<>();
        topicTypes.add(Constants.FAVOURITE);
        topicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
        List<Topic> savedTopics = db.getTopicsByTypeIn(topicTypes);
        return savedTopics != null && savedTopics.size() > 0;
    }

    @Override
    public String getEmptyTextSubtitle() {
        // A subtitle appears only for My topics with no saved topics; otherwise it is an empty
        // string.
        if (selectedTabName.equals(getString(R.string.my_topics)) && !hasTopics()) {
            return getString(R.string.empty_state_my_topics_subtitle);
        }

        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        // The My topics empty illustration is used for that topic, and the sad face for everything
        // else.
        if (this.isMyNewsTopic()) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.ic_mytopics_empty_state);
        }
        return ContextCompat.getDrawable(getActivity(), R.drawable.icon_sad_face);
    }

    @Override
    public void refresh(boolean isUserAction) {
        // Last fetch time is stored per tab and perspective, not per topic, so topics in one tab
        // share this throttle.
        String cacheKey = getTopicCacheKey();
        long lastFetchAgeMillis = DateTimeUtil.millisSince(SharedPreference.readLong(cacheKey, 0L));

        // A refresh proceeds when the last fetch is over a minute old, when it is forced, or when
        // nothing is shown. For example, a fetch 30 seconds ago that is not forced, with 12
        // visible items, only stops the swipe spinner in the else branch.
        if (lastFetchAgeMillis > DateUtils.MINUTE_IN_MILLIS || isUserAction || totalVisibleArticlesFetched == 0) {
            LogUtils.LOGI(TAG, String.format(
                    "Refreshing perspective %d of %s, forced %b",
                    getSelectedPerspective(), selectedTopicName, isUserAction)
            );
            // The timestamp is written before fetching, so a failed fetch still counts toward the
            // one-minute throttle.
            SharedPreference.writeLong(cacheKey, System.currentTimeMillis());
            super.refresh(isUserAction);

            // Cancelling lets the new first-page request pass getClusterData's guard, which
            // ignores cancelled tasks.
            if (getClustersTask != null) {
                getClustersTask.cancel(true);
            }

            this.isFirstLoad = true;
            this.isDoneLoading = false;
            // Collapsed rows are shorter, so a larger first page is requested to fill the screen.
            fetchCount = mListMode == Constants.MODE_COLLAPSED
                    ? 15 :
                    10;
            this.totalVisibleArticlesFetched = 0;
            this.totalArticlesFetched = 0;
            this.maxArticles = 0;
            // Resets the footer to state 0, the same value used after a lazy page arrives or
            // fails. Lazy loading sets 1 and the end of data sets 2.
            adapter.onLoadingStateChanged(0);
            recyclerView.getLayoutManager().scrollToPosition(0);
            fetchData();
        } else {
            setListTaskCompleted();
        }
    }

    @Override
    public void fetchData() {
        // Marks the cache entry for this tab and perspective as expired via CacheUtil, then
        // requests the first page as a non-lazy load.
        CacheUtil.forceExpiration(getTopicCacheKey());
        getClusterData(false);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        loadedClusters = new ArrayList<>(50);
        // The topic comes from the factory arguments and defaults to an empty string.
        selectedTopicName = getArguments().getString("selected_topic", "");

        if (!TextUtils.isEmpty(ElnoVikApplication.getDFPNativeUnitID())) {
            summaryAdConsumer = new SummaryAdConsumer(
                    getActivity(), getAdManager(), getSelectedPerspective()
            );
        }
        // Receives the ad consumer, which may be null when ads are off. The adapter is wired to
        // the consumer only when one exists.
        initViews(rootView, summaryAdConsumer);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setAdapter(adapter);
        }
        // On recreation the counters are restored first. They are then reset if the perspective,
        // topic or favourite list changed; otherwise the clusters stored in onStop repopulate the
        // adapter without a network call.
        if (savedInstanceState != null) {
            totalArticlesFetched = savedInstanceState.getInt("bundle_total_fetched");
            totalVisibleArticlesFetched = savedInstanceState.getInt("bundle_total_fetched_filtered");
            maxArticles = savedInstanceState.getInt("bundle_max_results");
            isDoneLoading = savedInstanceState.getBoolean("bundle_done_loading");
            int perspective = savedInstanceState.getInt("selected_perspective");
            isFirstLoad = savedInstanceState.getBoolean("bundle_first_load");
            isVisible = savedInstanceState.getBoolean("bundle_is_visible");
            String lastSelectedTopic = savedInstanceState.getString("bundle_last_selected_topic", "");
            // Has the side effect of replacing relatedTopics with the current favourites when the
            // bundle held a saved list.
            boolean hasTopicsChanged = hasTopicsChanged(savedInstanceState);
            if (perspective != getSelectedPerspective() || !lastSelectedTopic.equals(selectedTopicName) || hasTopicsChanged) {
                isFirstLoad = true;
                isDoneLoading = false;
                maxArticles = 0;
                totalVisibleArticlesFetched = 0;
                totalArticlesFetched = 0;
            } else {
                List<Clusters> clusters = DataManager.getInstance().getClusters(
                        selectedTabName, selectedTopicName,
                        getSelectedPerspective());
                if (!clusters.isEmpty()) {
                    if (activity.shouldShowPerspectives() && isVisible) {
                        activity.showPerspectives();
                    }
                    loadedClusters.addAll(clusters);
                    adapter.addClusters(clusters);
                    showProgress(false);
                } else {
                    // Nothing was cached, so the next response is treated as a first load and
                    // shows the full progress.
                    isFirstLoad = true;
                }
                // Restores the end-of-list footer, or the empty text when nothing is visible.
                if (isDoneLoading) {
                    showAllDoneIfNeeded();
                }
            }
        } else {
            isFirstLoad = true;
        }
        // Reapplies the restored flag so the ad consumer and perspectives match it. On a fresh
        // creation the flag is still false here.
        setUserVisibleHint(isVisible);
        mSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_view);
        mSwipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                mSwipeToRefresh.setRefreshing(true);
                // Forced only when nothing has been fetched. Otherwise the one-minute throttle
                // applies, and a throttled refresh just stops the spinner.
                if (totalArticlesFetched == 0) {
                    refresh(true);
                } else {
                    refresh(false);
                }

            }
        });
        View loadingFooter = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_loading, recyclerView, false);
        // The inflated footer is handed to the adapter, which switches it between the states 0, 1
        // and 2 set elsewhere.
        adapter.setLoadingIndicator(loadingFooter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Position at which ads were last filled, or -1 before the first fill.
            int lastVisiblePosition = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls never trigger loading or ad fills.
                if (dy < 0) {
                    return;
                }

                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                /*
                 * Lazy load the next page when nearing the end of the list
                 */
                if (visibleItemCount != 0 && !isDoneLoading && !activity.isSearching()) {

                    // For example, with the first visible item at 20, 8 items visible and 30 in
                    // total, 20+8+5 is 33, which exceeds 30, so 25 more are requested starting at
                    // totalArticlesFetched. Requiring visible items keeps this from competing with
                    // the first load.
                    if (!isLoading && totalVisibleArticlesFetched > 0 && firstVisibleItem + visibleItemCount + LAZY_LOAD_THRESHOLD > totalItemCount) {
                        fetchCount = 25;
                        getClusterData(true);
                    }
                }

                int currentLastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                // A fill needs either no fill yet or a last visible position that is a multiple of
                // 5, plus a move of more than 5. For example, after a fill at 10, reaching 15
                // differs by exactly 5 and is skipped, while 20 fills and is recorded.
                if ((lastVisiblePosition == -1 || currentLastVisiblePosition % 5 == 0) &&
                        summaryAdConsumer != null && Math.abs(currentLastVisiblePosition - lastVisiblePosition) > 5) {
                    lastVisiblePosition = currentLastVisiblePosition;
                    // Posting runs the fill after the current scroll callback returns.
                    recyclerView.post(fillAdsRunnable);
                }
            }
        });
        resizeFont();
        return rootView;
    }

    /**
     * False when there is no bundle or no saved list. Otherwise it compares the saved favourites
     * with a freshly generated list, which it also stores in relatedTopics.
     */
    private boolean hasTopicsChanged(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Topic> savedTopics = savedInstanceState.getParcelableArrayList("related_topics");
            if (savedTopics != null) {
                relatedTopics = generateFavTopicsList();
                return !TopicDBAdapter.sameTopicLists(savedTopics, relatedTopics);
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forces a load on a fresh creation, or when restoration left nothing visible, including
        // the case where onCreateView reset the counters.
        if (savedInstanceState == null|| totalVisibleArticlesFetched == 0) {
            refresh(true);
        }
    }

    public void setListTaskCompleted() {
        // Posted to the list's view so the spinner is stopped on the main thread even when called
        // from task callbacks.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipeToRefresh.isRefreshing()) {
                    mSwipeToRefresh.setRefreshing(false);
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (summaryAdConsumer != null) {
            summaryAdConsumer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the running task, releases the ad consumer and drops the update listener, so no
        // callback holds this fragment after it is destroyed.
        if (getClustersTask != null) {
            getClustersTask.cancel(true);
        }
        if(summaryAdConsumer != null) {
            summaryAdConsumer.onDestroy();
        }
        unregisterInstallStateUpdListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An expired entry for this tab and perspective writes 0 under the tab name and forces a
        // full reload.
        if (CacheUtil.isCacheExpired(getTopicCacheKey())) {
            //Makes the network calls to retrieve the new articles when the cache expires
            SharedPreference.writeInteger(selectedTabName, 0);
            refresh(true);
        }

        // The manager is non-null only if today's check ran in this fragment. Both conditions
        // below are tested, so one callback can show the restart prompt and also resume the flow.
        if ( appUpdateManager != null ) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (!isAdded()) {
                    return;
                }
                if (InstallStatus.DOWNLOADED == appUpdateInfo.installStatus()) {
                    popupSnackbarForCompleteUpdateAndUnregister();
                }

                if(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS == appUpdateInfo.updateAvailability()){
                    //If an in-app update is already running, resume the update.
                    try {
                        // An update already in progress is resumed as an immediate flow with the
                        // same request code.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE, getActivity(), REQ_CODE_VERSION_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


    }

    private void popupSnackbarForCompleteUpdateAndUnregister() {

        /*Displays the snackbar notification and call to action*/
        Toast.makeText(getContext(),"App is downloaded successfully.",Toast.LENGTH_LONG).show();
        // The snackbar stays until the user acts, and its restart action calls completeUpdate to
        // install. The listener is dropped afterwards because no later state is handled.
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.restart, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.white));
        snackbar.show();
        unregisterInstallStateUpdListener();
    }

    /*unregisters the install state listener*/
    private void unregisterInstallStateUpdListener() {
        // Both are null when the daily check did not run in this fragment.
        if (appUpdateManager != null && installStateUpdatedListener != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    private String getTopicCacheKey() {
        // Concatenates the tab name and the perspective number. For example, tab "News" with
        // perspective 3 gives "SharePref_News3".
        return "SharePref_" + selectedTabName + getSelectedPerspective();
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            // Stored before super so that onCreateView can restore these clusters under the same
            // tab, topic and perspective.
            DataManager.getInstance().storeClusters(adapter.getClusters(),
                    selectedTabName, selectedTopicName, getSelectedPerspective());
        }
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Perspectives are shown again each time this fragment is unhidden.
        if (!hidden) {
            activity.showPerspectives();
        }
    }

    public int onReceived(GetClustersTask.Response response) {
        LogUtils.LOGI("TASK", "Received response " + response);
        // dont do any thing if fragment is not attached to activity
        if (isRemoving() || !isAdded() || isDetached() || getActivity() == null) {
            // Returns 0 without changing any state when the fragment is no longer attached.
            return 0;
        }
        totalArticlesFetched += response.totalItemsFetchedInTask;
        totalVisibleArticlesFetched += response.totalFilteredItemsFetchedInTask;
        maxArticles = response.maxResults;
        // For example, with 40 results, pages of 10 then 25 give 35, so loading continues, and a
        // final 5 reaches 40 and sets done. A total that passes the maximum without matching it is
        // not treated as done.
        if (totalArticlesFetched == maxArticles) {
            isDoneLoading = true;
        } else {
            isDoneLoading = false;
        }

        if (isFirstLoad) {
            // show perspectives only outside my news topic
            if(!isMyNewsTopic()&&isVisible) {
                activity.showPerspectives();
            }
            showProgress(false);
            isFirstLoad = false;
            if(isVisible) {
                setupFlurryEvent(response.maxResults);
            }
        } else if (response.isLazyLoad) {
            // The lazy-load footer set in getClusterData is reset once the page arrives.
            adapter.onLoadingStateChanged(0);
        }

        // The second argument tells showClusterData whether this response is a fresh load rather
        // than a lazy page.
        if (totalVisibleArticlesFetched > 0) {
            // call update only if we have items
            showClusterData(response.data,!response.isLazyLoad);
        }

        setListTaskCompleted();
        isLoading = false;
        // At the end of data, or when every filtered count is zero, this shows the end footer or
        // the empty text.
        if (isDoneLoading || totalVisibleArticlesFetched == 0) {
            showAllDoneIfNeeded();
        }


        return this.totalArticlesFetched;
    }

    private void showAllDoneIfNeeded() {
        // State 2 marks the end of the list. With nothing visible, the empty text is shown
        // instead.
        if(totalVisibleArticlesFetched > 0) {
            adapter.onLoadingStateChanged(2);
        } else {
            showEmptyText();
        }
    }

    public void getClusterData(final boolean lazyLoading) {
        // Returns silently while a task is unfinished and not cancelled, so overlapping scroll
        // triggers start only one request.
        if (this.getClustersTask != null &&
                this.getClustersTask.getStatus() != AsyncTask.Status.FINISHED
                && !this.getClustersTask.isCancelled()) {
            return;
        }

        // Without a network connection, the spinner is stopped, a toast and the error view are
        // shown, the event is logged, and no task starts.
        if (NetworkUtil.isNetworkAvailable(getActivity()) == false) {
            // set state for internet connection not available

            setListTaskCompleted();
            Toast.makeText(getActivity(), R.string.check_internet_connection_,
                    Toast.LENGTH_LONG).show();
            showNetworkErrorText();
            AnalyticsManager.log("Network error reported");
            return;
        }
        if (isRemoving() || !isAdded() || isDetached()) {
            return;
        }

        // My news without any favourite topic URL shows the empty state instead of requesting.
        if (isMyNewsTopic() && !assertTopics()) {
            showEmptyText();
            return;
        }

        GetClustersTask.URLProvider urlProvider = new GetClustersTask.URLProvider() {
            @Override
            public String provideURL() {
                // Fields are read when the task asks for the URL, so the offset is the running
                // total at that moment.
                return getApiUrl(
                        totalArticlesFetched,
                        fetchCount,
                        getSelectedPerspective());
            }

            @Override
            public int getCurrentPerspective() {
                LogUtils.LOGD("TASK GetClustersTask Current perspective %d", getSelectedPerspective());
                return getSelectedPerspective();
            }

            @Override
            public void onEmptyResponse(final int perspective) {
                LogUtils.LOGD("TASK GetClustersTask onEmptyResponse %d", perspective);
                MainActivity activity = (MainActivity) getActivity();
                if (activity == null) {
                    return;
                }
                // The perspective view is changed on the UI thread, because this callback may come
                // from the task's background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PerspectivesView perspectivesView = activity.getPerspectivesView();


                        int nextPerspective = getNextPerspective(perspective);
                        LogUtils.LOGD("TASK GetClustersTask onEmptyResponse changing perspective to %d", nextPerspective);

                        // Perspectives outside the two switch cases map to themselves, so the view
                        // is left unchanged.
                        if (perspective != nextPerspective) {
                            perspectivesView.setPerspective(nextPerspective, false);
                        }
                    }

                    // falls back 102 -> 101 -> 103 when a perspective returns nothing
                    private int getNextPerspective(int perspective) {
                        int nextPerspective = perspective;

                        switch (perspective) {
                            case Constants.PERSPECTIVE_NEWEST: {
                                nextPerspective = Constants.PERSPECTIVE_MAJOR;
                                break;
                            }
                            case Constants.PERSPECTIVE_MAJOR: {
                                nextPerspective = Constants.PERSPECTIVE_DISCUSSED;
                                break;
                            }
                        }
                        return nextPerspective;
                    }
                });
            }
        };

        // The perspective is fixed when the task is created, while the URL provider reads it again
        // when asked.
        this.getClustersTask = new GetClustersTask(getActivity(), lazyLoading, urlProvider, new TaskListener<GetClustersTask.Response>() {
            @Override
            public void onSuccess(GetClustersTask.Response response) {
                LogUtils.LOGD("TASK GetClustersTask onSuccess %s", response);
                onReceived(response);
            }

            @Override
            public void onError() {
                // dont do any thing if fragment is not attached to activity
                if (isRemoving() || !isAdded() || isDetached()) {
                    return;
                }

                setListTaskCompleted();
                isLoading = false;
                LogUtils.LOGI(TAG, " TASK Error ");
                // show network error
                if (totalVisibleArticlesFetched == 0) {
                    showNetworkErrorText();
                    showProgress(false);
                } else {
                    adapter.onLoadingStateChanged(0);
                }
            }
        }, getSelectedPerspective());

        // Full-screen progress appears only on the first page; lazy pages use footer state 1.
        if (this.isFirstLoad) {
            showProgress(true);
        }
        isLoading = true;
        LogUtils.LOGI(TAG, String.format(
                "Task fetching: perspective: %d topic: %s",
                getSelectedPerspective(), ""));
        if (lazyLoading) {
            adapter.onLoadingStateChanged(1);
        }
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting on the serial executor. The second argument is "true" for lazy loads, or when
        // the fragment is visible and the last perspective change was not a user action.
        getClustersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                selectedTabName,
                Boolean.toString((!isUserAction && isVisible) || lazyLoading));
    }

    public boolean assertTopics() {
        // if topic url is empty we should show empty state as there are no topics fav or other
        return !TextUtils.isEmpty(CommonUtilities.getMyTopicUrl(TopicDBAdapter.getInstance(getActivity()).getTopicsByType(Constants.FAVOURITE)));
    }

    private void showNetworkErrorText() {
        // Hides the list and shows the timeout message with the sad face icon above it, padded by
        // 16 dp.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getString(R.string.timeout_error));
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null, this
                .getResources().getDrawable(R.drawable.icon_sad_face), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }


    /*
    * If application comes from notification, this method clears notification after summary was loaded
    * */
    private void clearNotificationAfterSummaryWasLoaded() {
        String notificationText = getActivity().getIntent().getStringExtra("NOTIFICATION");
        if(notificationText != null) {
            getActivity().getIntent().putExtra("NOTIFICATION", (String) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Also called from onCreateView with the restored flag. When visible, the consumer becomes
        // the shared ad manager's active consumer and perspectives are shown.
        isVisible = visible;
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setVisible(isVisible);
            if (isVisible) {
                NativeAdsManager adManager = getAdManager();
                if (adManager != null) {
                    adManager.setActiveConsumer(summaryAdConsumer);
                }
            }
        }
        if (isVisible && activity != null) {
            activity.showPerspectives();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreateView. The related topics are saved only when
        // present, so hasTopicsChanged returns false when they are missing.
        outState.putInt("bundle_total_fetched", totalArticlesFetched);
        outState.putInt("bundle_total_fetched_filtered", totalVisibleArticlesFetched);
        outState.putInt("bundle_max_results", maxArticles);
        outState.putBoolean("bundle_first_load", isFirstLoad);
        outState.putBoolean("bundle_done_loading", isDoneLoading);
        outState.putInt("selected_perspective", getSelectedPerspective());
        outState.putString("bundle_last_selected_topic", selectedTopicName);
        outState.putBoolean("bundle_is_visible", isVisible);
        if (relatedTopics != null) {
            outState.putParcelableArrayList("related_topics", relatedTopics);
        }
    }

    private void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    void onInFeedSeen(int type) {
        // A grow item of the given type is removed only when this fragment is not visible.
        if (!isVisible) {
            adapter.removeGrowItem(type);
        }
    }

    @Override
    public void addMassiveInvitePromoter() {
        // The promoter is added only while a challenge is running and not yet won, and only to the
        // visible fragment.
        if (isVisible) {
            MassiveInviteManager massiveInviteManager = MassiveInviteManager.getInstance(getContext());
            if (MassiveInviteManager.isSupported() && massiveInviteManager.isChallengeGoing()
                    && !massiveInviteManager.hasWonChallenge() && adapter != null) {
                adapter.addGrowItem(new MassiveInvitePromoter());
            }
        }
    }

    @Override
    public void addMassiveInviteProgress() {
        // The progress item is added whenever the fragment is visible, the feature is supported
        // and the adapter exists.
        if (isVisible && MassiveInviteManager.isSupported() && adapter != null) {
            adapter.addGrowItem(new MassiveInviteProgress(getActivity()));
        }
    }

    /**
     * Kept as a field so the same instance can be posted by the scroll listener and run directly
     * after a perspective change. It does nothing without an activity or ad manager.
     */
    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
          if ((getActivity() != null) && (getAdManager() != null)) {
            getAdManager().fillConsumer(summaryAdConsumer);
          }
        }
    };

    @Override
    void onListModeChanged() {
        // Ads are cleared from this consumer and the shared manager is notified, so that ads built
        // for the old row layout are not reused.
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
        }
        if (getAdManager() != null) {
            getAdManager().onListModeChanged();
        }
    }

    @Override
    protected void onPerspectiveChanged(boolean isUserAction) {
        // Stored before the super call so that a fetch started later sees the new value. Ads are
        // then cleared and refilled immediately for the new perspective.
        this.isUserAction = isUserAction;
        super.onPerspectiveChanged(isUserAction);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
            fillAdsRunnable.run();
        }
    }
}
