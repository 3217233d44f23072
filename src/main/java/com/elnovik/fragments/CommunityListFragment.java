/*
 * Shows one mailbox's community feed of posts and polls in a list, with native ads mixed in
 * through an ad consumer that shares the adapter. On view creation a cached feed from DataManager
 * is shown if it has not expired. onResume and onHiddenChanged refetch through a background task
 * whenever that cache is null or expired. Every load passes through transform, which drops
 * reported, deleted and blocked-author entries before the adapter gets them. Manager listeners are
 * attached only between onResume and onPause, while the broadcast receiver lives from onCreate to
 * onDestroy. User actions on rows come back through the SoapboxActionListener callbacks.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.DefaultFeedConsumer;
import com.elnovik.nfa.SoapboxAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetUserGeneratedContentTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row model built in transform or createModel receives this fragment as its action listener,
 * so taps, votes, edits, deletes and reports on any row arrive at the callbacks below.
 */
public class CommunityListFragment extends Fragment implements SoapboxActionListener {

    private SoapboxAdapter soapboxAdapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private TextView emptyViewTitle;
    private LinearLayoutManager linearLayoutManager;
    private SwipeRefreshLayout swipeToRefresh;
    private CommentsManager commentsManager;

    private CommunityFragment parentFragment;

    private SoapboxManager soapboxManager;
    private ProgressBar progressBar;
    /**
     * Read from the arguments in onCreate. It selects the feed to load, is passed to the fetch
     * task, and is used to ignore new-entry broadcasts meant for other mailboxes.
     */
    private String mailbox;

    /**
     * Last loaded feed. Null means nothing is loaded or a refresh is pending. It is set only by a
     * successful non-empty fetch or by the cache lookup in onCreateView, so an empty result leaves
     * it null and the next resume fetches again.
     */
    private CachedDataWrapper<List<SoapboxEntry>> data;
    private GetUserGeneratedContentTask getUserGeneratedContentTask;

    private DefaultFeedConsumer adConsumer;
    private MainActivity mainActivity;
    /**
     * Mirrors the last setUserVisibleHint value. It gates the scroll handler and the identity
     * dialog.
     */
    private boolean isVisible;
    /**
     * True while fillAdsRunnable is queued, so repeated scroll events post it only once. The
     * runnable clears it.
     */
    private boolean postedFillRunnable;

    /**
     * The mailbox goes into the arguments so it survives fragment recreation. onCreate reads it
     * back with getArguments(), so an instance built without this factory has no arguments to
     * read.
     */
    public static CommunityListFragment getInstance(String mailbox) {
        final CommunityListFragment fragment = new CommunityListFragment();
        final Bundle args = new Bundle();

        args.putString("mailbox", mailbox);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only errors are handled here. They are routed to handleError, and the listener is registered
     * only while the fragment is resumed.
     */
    private SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int error, Object... args) {
            handleError(error, args);
        }
    };

    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> identities) {
            // The dialog appears only when there is at least one identity to choose and the
            // fragment is visible to the user.
            if (identities != null && !identities.isEmpty() && isVisible) {
                ChooseIdentityDialog.newInstance(identities)
                        .show(getFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onUserBlocked(String networkId) {
            super.onUserBlocked(networkId);
            // After a block, rows from blocked authors are filtered out. If that empties the list,
            // the empty state replaces it.
            if (soapboxAdapter != null) {
                soapboxAdapter.filterBlocked();
                if (soapboxAdapter.getItemCount() == 0) {
                    showEmptyView();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soapboxManager = SoapboxManager.getInstance(getContext());
        commentsManager = CommentsManager.getInstance(getContext());
        // Restores the hidden flag written in onSaveInstanceState, hiding this fragment again with
        // a new transaction if it was hidden when saved.
        if (savedInstanceState != null) {
            boolean hidden = savedInstanceState.getBoolean("hidden", false);
            if (hidden) {
                getFragmentManager()
                        .beginTransaction()
                        .hide(this)
                        .commit();
            }
        }

        // The receiver listens for three actions and is registered as not exported. onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("event_language_changed");
        filter.addAction("event_new_community_entry");
        ContextCompat.registerReceiver(getActivity(), eventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mailbox = getArguments().getString("mailbox");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity. Any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_live, container, false);
        swipeToRefresh = view.findViewById(R.id.swipe_view);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary), getResources().getColor(R.color.secondary));
        progressBar = view.findViewById(R.id.progress_bar_fragment);
        emptyView = view.findViewById(R.id.empty_view);

        emptyViewTitle = view.findViewById(R.id.text_empty_title);
        emptyViewTitle.setText(getString(R.string.empty_state_live));

        // getParentFragment() returns null when the fragment is not nested. The scroll handler
        // checks for that before touching the FAB.
        parentFragment = (CommunityFragment)getParentFragment();
        recyclerView = view.findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isVisible) return;

                if (parentFragment != null) {
                    // Positive dy means the content moved up (the user scrolls down the feed),
                    // which hides the parent's FAB. Negative dy shows it again, and zero leaves it
                    // unchanged.
                    if (dy > 0) {
                        parentFragment.hideFAB();
                    } else if (dy < 0) {
                        parentFragment.showFAB();
                    }
                }
                // An ad refill is considered only when the last visible position is a multiple of
                // 5 (0, 5, 10, …). Posting defers the fill until after this scroll callback
                // returns.
                if (linearLayoutManager.findLastVisibleItemPosition() % 5 == 0) {
                    if (!postedFillRunnable && adConsumer != null && adConsumer.missingAdsCount() > 0) {
                        postedFillRunnable = true;
                        recyclerView.post(fillAdsRunnable);
                    }
                }
            }
        });

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The consumer and adapter reference each other. The adapter receives the consumer at
        // construction and the consumer receives the adapter right after, so both links exist
        // before any ad fill.
        adConsumer = new SoapboxAdConsumer(getContext(), getAdManager());
        soapboxAdapter = new SoapboxAdapter(getActivity(), adConsumer);
        recyclerView.setAdapter(soapboxAdapter);
        adConsumer.setAdapter(soapboxAdapter);

        // A size of 16 is converted by getSizeInDp, and the result is used as the gap between
        // rows.
        int spacePixels = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(spacePixels);
        recyclerView.addItemDecoration(verticalSpaceItemDecoration);

        // A fresh cache is shown at once. An expired one is still stored, so onResume, which runs
        // after view creation, sees isExpired() and refetches.
        data = DataManager.getInstance().getSoapboxFeedEntries(mailbox);
        if (data != null && !data.isExpired()) {
            List<RecyclerViewModel<?, RecyclerView.ViewHolder>> list = transform(data.getData());
            // transform never returns null. An empty result here means every cached entry was
            // filtered out, for example all reported, so the empty state is shown.
            if (list == null || list.isEmpty()) {
                showEmptyView();
            } else {
                soapboxAdapter.setData(list);
                soapboxAdapter.notifyDataSetChanged();
            }
        }

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeToRefresh.setRefreshing(true);
                refresh();
            }
        });

        // The hint may have arrived before the view existed, when adConsumer was still null.
        // Reapplying it passes the stored visibility to the new consumer and, if visible, makes it
        // the ad manager's active consumer.
        setUserVisibleHint(isVisible);

        return view;
    }

    /**
     * actionType travels as an intent extra. With forResult the login result is delivered to this
     * fragment under LOGIN_ACTIVITY_REQ_CODE.
     */
    public void startSignInActivity(int actionType, boolean forResult) {
        final Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        loginIntent.putExtra("login_activity_action_type", actionType);
        if (forResult) {
            startActivityForResult(loginIntent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(loginIntent);
        }
    }

    /**
     * Skips the fill when the fragment has no activity, but clears the flag in every case so later
     * scrolls can post again.
     */
    private Runnable fillAdsRunnable = new Runnable() {
        public void run() {
            if (getActivity() != null) {
                if (getAdManager() != null) {
                    getAdManager().fillConsumer(adConsumer);
                }
            }
            postedFillRunnable = false;
        }
    };

    private void refresh() {
        // Clearing data first means a failed or skipped fetch leaves it null, so the next resume
        // or unhide retries.
        this.data = null;
        fetchDataAsync();
    }

    /**
     * Builds one row model per entry, sharing a single ImageLoader. Entries that are reported,
     * deleted, written by a blocked author, or neither poll nor post are dropped. Null or empty
     * input yields an empty list, never null.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> transform(List<SoapboxEntry> soapboxEntries) {
        List<RecyclerViewModel<?, RecyclerView.ViewHolder>> newModels = new ArrayList<>();
        if (soapboxEntries != null && !soapboxEntries.isEmpty()) {
            ImageLoader imageLoader = new ImageLoader(getContext());
            for (SoapboxEntry soapboxEntry : soapboxEntries) {
                if (soapboxManager.isReported(soapboxEntry) || soapboxManager.isDeleted(soapboxEntry) ||
                        commentsManager.isCommentingUserBlocked(soapboxEntry.authorNetworkID)) {
                    continue;
                }
                if (soapboxEntry.isPoll()) {
                    RecyclerViewModel model = SoapboxPollModel.create(getContext(), imageLoader, soapboxEntry, this, false);
                    newModels.add(model);
                } else if (soapboxEntry.isPost()) {
                    RecyclerViewModel model = SoapboxPostModel.create(getContext(), imageLoader, soapboxEntry, this, false);
                    newModels.add(model);
                }
            }
        }
        return newModels;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown, the fragment refetches only if nothing fresh is loaded. When hidden, it
        // marks the user's engagements as seen.
        if (!hidden) {
            if (data == null || data.isExpired()) {
                refresh();
            }
        }
        if (hidden) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }

    private void fetchDataAsync() {
        // At most one fetch runs at a time. A call while one is running returns without touching
        // the views.
        if (getUserGeneratedContentTask != null &&
                getUserGeneratedContentTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // The list and empty view are hidden behind the progress bar while loading, so the old
        // rows are not visible during a refresh.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        getUserGeneratedContentTask = new GetUserGeneratedContentTask(new TaskListener<GetUserGeneratedContentTask.Response>() {
            @Override
            public void onSuccess(GetUserGeneratedContentTask.Response response) {
                stopRefresh();
                List<RecyclerViewModel<?, RecyclerView.ViewHolder>> list = transform(response.entries.getData());
                if (list == null || list.isEmpty()) {
                    showEmptyView();
                } else {
                    hideEmptyView();
                    // The new feed replaces data only when it has rows. The visibility calls that
                    // follow leave only the list showing.
                    CommunityListFragment.this.data = response.entries;
                    soapboxAdapter.setData(list);
                    soapboxAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                stopRefresh();
                // Rows from an earlier load may still be in the adapter. If any are, the list is
                // shown again instead of the empty state.
                if (soapboxAdapter.getItemCount() == 0) {
                    showEmptyView();
                } else {
                    hideEmptyView();
                }
                showSnackbar(R.string.connection_error);
            }
        }, getContext());
        // Runs on the shared thread pool with the mailbox as the task parameter, so it can overlap
        // other AsyncTasks.
        getUserGeneratedContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mailbox);
    }

    private void hideEmptyView() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Posted through the recycler view so it runs on the UI thread on a later loop pass. It stops
     * the spinner only if it is running.
     */
    public void stopRefresh() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (swipeToRefresh.isRefreshing()) {
                    swipeToRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Sets the illustration above the title with 32 of padding from getSizeInDp, then hides the
     * list and progress bar so the empty state is the only thing visible.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_empty_state_live);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));

        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any load still in flight. Removing scroll listeners stops new ad-fill posts, and
        // the receiver registered in onCreate is released here.
        if (getUserGeneratedContentTask != null) {
            getUserGeneratedContentTask.cancel(true);
        }
        recyclerView.clearOnScrollListeners();
        soapboxAdapter.onDestroy();
        requireContext().unregisterReceiver(eventReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the hidden state after recreation.
        outState.putBoolean("hidden", isHidden());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if (adConsumer != null) {
            adConsumer.setVisible(isVisible);
            if (isVisible) {
                NativeAdsManager adManager = getAdManager();
                if (adManager != null) {
                    adManager.setActiveConsumer(adConsumer);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // These removals pair with the adds in onResume, so manager callbacks are not handled
        // while paused.
        commentsManager.removeListener(commentsListener);
        soapboxManager.removeListener(soapboxListener);
        soapboxAdapter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached before the refresh check, so errors from actions taken after
        // resuming reach handleError.
        commentsManager.addListener(commentsListener);
        soapboxManager.addListener(soapboxListener);
        soapboxAdapter.onResume();

        //UI update in case of immediately change the blocking state
        soapboxAdapter.filterBlocked();
        if (soapboxAdapter.getItemCount() == 0) {
            showEmptyView();
        }

        // Fetch fresh data if there is none or it has expired
        if (data == null || data.isExpired()) {
            // Covers both the first load, when onCreateView found no cache, and an expired cache.
            refresh();
        }
    }

    @Override
    public void onSoapboxEntryPressed(SoapboxEntry entry) {
        startDetailedActivity(entry, false);
    }

    @Override
    public void onPollOptionPressed(SoapboxEntry entry, String value) {
        SoapboxManager.getInstance(getContext()).castPollVote(entry, value);
    }

    @Override
    public void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean voteUp) {
        // The vote is sent first and the row is redrawn with the entry's current state. A rejected
        // vote comes back through soapboxListener into handleError.
        SoapboxManager.getInstance(getContext()).vote(entry, voteUp);

        int index = soapboxAdapter.indexById(entry.getId());
        soapboxAdapter.notifyItemChanged(index);
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        SoapboxBottomSheetFragment fragment = SoapboxBottomSheetFragment.newInstance(entry);
        fragment.show(getChildFragmentManager(), SoapboxBottomSheetFragment.TAG);
    }

    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        soapboxManager.block(entry);
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        // The row is removed only when the manager reports success. The empty-state check runs
        // either way.
        boolean deletedSuccessfully = soapboxManager.delete(entry);
        if (deletedSuccessfully) {
            soapboxAdapter.removeEntry(entry);
        }
        if (soapboxAdapter.getItemCount() == 0) {
            showEmptyView();
        }
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        // Same flow as delete: the row is removed only on success, then the list is checked for
        // emptiness.
        boolean reportedSuccessfully = soapboxManager.report(entry);
        if (reportedSuccessfully) {
            soapboxAdapter.removeEntry(entry);
        }
        if (soapboxAdapter.getItemCount() == 0) {
            showEmptyView();
        }
    }

    @Override
    public void onCommentsPressed(SoapboxEntry entry) {
        startDetailedActivity(entry, true);
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        // Passes id, type and mailbox to the composer, and the result returns to this fragment
        // under COMPOSE_SOAPBOX_REQ_CODE.
        Intent composeSoapBoxIntent = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
        composeSoapBoxIntent.putExtra("itemID", entry.getId());
        composeSoapBoxIntent.putExtra("bundle_sp_entry_type", entry.getType());
        composeSoapBoxIntent.putExtra("mailbox", mailbox);
        startActivityForResult(composeSoapBoxIntent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public void startDetailedActivity(SoapboxEntry entry, boolean scrollComments) {
        Intent detailedSoapboxIntent = new Intent(getActivity(), DetailedSoapboxActivity.class);
        detailedSoapboxIntent.putExtra("itemID", entry.getId());
        detailedSoapboxIntent.putExtra("bundle_sp_entry_type", entry.getType());
        detailedSoapboxIntent.putExtra("bundle_scroll_comments", scrollComments);
        // Started through the activity, so the result goes to the activity's onActivityResult, not
        // this fragment's.
        getActivity().startActivityForResult(detailedSoapboxIntent, Constants.SOAPBOX_REQ_CODE);
    }

    /**
     * Maps manager error codes to user feedback. Not being logged in opens the login screen with
     * action type 2 and no result expected.
     */
    private void handleError(int error, Object[] args) {
        switch (error) {
            case SoapboxManager.ERROR_NOT_LOGGED_IN:
                startSignInActivity(2, false);
                break;
            case SoapboxManager.ERROR_CANNOT_VOTE_SELF_POST:
                showSnackbar(R.string.error_cannot_vote_self_post);
                break;
            case SoapboxManager.ERROR_CANNOT_VOTE_TWICE:
                // args[0] is cast to SoapboxEntry and its row redrawn if present in the adapter.
                // Without arguments the generic connection message is shown instead.
                if (args.length > 0) {
                    SoapboxEntry entry = (SoapboxEntry) args[0];
                    int index = soapboxAdapter.indexById(entry.getId());
                    if (index != -1) {
                        soapboxAdapter.notifyItemChanged(index);
                    }
                    showSnackbar(R.string.error_cannot_vote_twice);
                    break;
                } else {
                    showSnackbar(R.string.connection_error);
                    break;
                }
            case SoapboxManager.ERROR_NO_CONNECTION:
                showSnackbar(R.string.connection_error);
                break;
            default:
                // Unlike the vote-twice case, this branch checks for null args and the entry type
                // before redrawing the row.
                if (args != null && args.length > 0 && args[0] instanceof SoapboxEntry) {
                    SoapboxEntry entry = (SoapboxEntry) args[0];
                    int index = soapboxAdapter.indexById(entry.getId());
                    if (index != -1) {
                        soapboxAdapter.notifyItemChanged(index);
                    }
                }
                showSnackbar(R.string.unknown_error);
                break;
        }
    }

    private void showSnackbar(int rStringId) {
        // Anchored to emptyView, which exists in the layout whether or not it is visible.
        Snackbar.make(emptyView, rStringId, Snackbar.LENGTH_LONG).show();
    }

    public NativeAdsManager getAdManager() {
        // The host activity must implement INativeAdActivity, and the first manager in its list is
        // used.
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    /**
     * Single-entry counterpart of transform. Any non-poll becomes a post model, and no report,
     * delete or block filtering is applied.
     */
    private RecyclerViewModel createModel(SoapboxEntry entry) {
        if (entry.isPoll()) {
            return SoapboxPollModel.create(getActivity(), new ImageLoader(getContext()), entry, this, false);
        } else {
            return SoapboxPostModel.create(getActivity(), new ImageLoader(getContext()), entry, this, false);
        }
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment is detached, because the receiver stays
            // registered until onDestroy. Those are logged and ignored.
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                return;
            }
            if (intent.getAction().equals("event_font")) {
                if (soapboxAdapter != null) {
                    // A font change redraws every row in place without refetching.
                    soapboxAdapter.notifyItemRangeChanged(0, soapboxAdapter.getItemCount());
                }
            }

            if (intent.getAction().equals("event_language_changed")) {
                refresh();
            }

            if (intent.getAction().equals("event_new_community_entry")) {
                // Missing extras default to id -1 and type 0 and are looked up as given.
                long itemId = intent.getLongExtra("itemID", -1);
                String mailbox = intent.getStringExtra("mailbox");
                int type = intent.getIntExtra("bundle_sp_entry_type", 0);
                onNewEntryPosted(itemId, type, mailbox);
            }
        }
    };

    private void onNewEntryPosted(long itemId, int type, String mailbox) {
        // The entry must already be in DataManager. If it is not found, nothing changes.
        SoapboxEntry entry = DataManager.getInstance().getSoapboxEntry(mailbox, itemId, type);
        if (entry == null) {
            return;
        }

        // Entries posted to another mailbox are ignored.
        if (!this.mailbox.equals(mailbox)) {
            return;
        }

        int index = soapboxAdapter.indexById(entry.getId());
        // An unknown id is inserted at position 0 and scrolled into view, replacing the empty
        // state. A known id only has its row redrawn, so an edited entry shows its new content.
        if (index == -1) {
            soapboxAdapter.addModel(createModel(entry), 0);
            recyclerView.scrollToPosition(0);
            hideEmptyView();
        } else {
            //Updated soapbox entry
            soapboxAdapter.notifyItemChanged(index);
        }
    }
}
