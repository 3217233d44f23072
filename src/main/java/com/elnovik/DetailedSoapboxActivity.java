/*
 * Shows one soapbox entry (a post or a poll) above its comments in a RecyclerView, with native ads
 * and an optional comment input bar. onCreate resolves the entry from the intent extras and
 * DataManager, builds the adapter and ad consumers, and fills the list from cached data. onResume
 * starts AsyncTasks that reload the entry and its comments, and their callbacks replace the main
 * model or add comment models. User actions go to the shared SoapboxManager and CommentsManager
 * singletons, whose listeners are attached only between onStart and onStop; they report back
 * through soapboxListener and commentsListener, which redraw row 0 (the entry) or the affected
 * comment rows.
 */
package com.elnovik;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.data.DataManager;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.tasks.GetPollResultsTask;
import com.elnovik.tasks.GetSoapboxCommentsTask;
import com.elnovik.tasks.GetSoapboxPostTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.CommentActionListener;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.NativeAdModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the ad-hosting activity and as the action listener that every post, poll and comment
 * model receives, so presses inside list rows arrive at the handlers below.
 */
public class DetailedSoapboxActivity extends ActionBarFragmentActivity implements NativeAdsManager.INativeAdActivity,
        SoapboxActionListener, CommentActionListener {
    DetailedSoapboxAdapter adapter;
    RecyclerView recyclerView;
    TextView emptyView;
    /**
     * Either the entry cached in DataManager or a placeholder that holds only the poll or post id.
     * It stays null only when there is no cached entry and the intent has no itemID.
     */
    SoapboxEntry entry;
    ProgressBar progressBar;
    ImageLoader imageLoader;

    CommentsManager commentsManager;
    SoapboxManager soapboxManager;

    /**
     * Read from the intent and handed to the adapter. It is cleared after the first successful
     * comments load, so only that load can jump to the comments.
     */
    boolean scrollToComments;

    // Comments
    EditText editComment;
    ImageView sendComment;
    ImageView commentAvatar;
    ContentLoadingProgressBar commentsProgressBar;

    NativeAdsManager commentsAdsManager;
    NativeAdsManager itemViewAdsManager;

    /**
     * Stays -1 when the intent has no "itemID" extra, and in that case no placeholder entry is
     * built.
     */
    private long itemId;

    /**
     * Forces a reload of the entry and comments in every onResume, and is passed to the comments
     * task.
     */
    private boolean fromNotification;
    private boolean activityResultRefresh;

    GetSoapboxPostTask getSoapboxPostTask;
    GetSoapboxCommentsTask commentsTask;
    GetPollResultsTask pollResultsTask;

    /**
     * Built lazily by getNativeAdsManagers and then reused on later calls.
     */
    List<NativeAdsManager> nativeAdsManagers;

    /**
     * Poll results and poll votes change only the entry, so each callback redraws just row 0.
     * Errors go through the shared handleError.
     */
    SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int error, Object... args) {
            handleError(error, args);
        }

        @Override
        public void onPollResultReceived(SoapboxEntry result) {
            adapter.notifyItemChanged(0);
        }

        @Override
        public void onPollVoted(SoapboxEntry result, boolean isSuccessful) {
            adapter.notifyItemChanged(0);
        }
    };

    /**
     * Handles the results of comment actions started by the handlers further down. Replies and new
     * posts both go through addComment, which places the row where the manager says.
     */
    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onError(int error, Object... args) {
            // handleError already hides the comment progress. The second hide in onError repeats
            // it and has no effect beyond that.
            handleError(error, args);
            hideCommentProgress();
        }

        @Override
        public void onReplied(Comment comment, int position, long itemId) {
            addComment(comment, position);
        }

        @Override
        public void onPosted(Comment comment, int position, long itemId) {
            addComment(comment, position);
        }

        @Override
        public void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> loginIdentities) {
            Snackbar.make(sendComment, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("CommentLogin");
            if (loginFragment != null) {
                ((DialogFragment) loginFragment).dismiss();
            }
            if (userLogin && loginIdentities != null && !loginIdentities.isEmpty()) {
                ChooseIdentityDialog.newInstance(loginIdentities).show(getSupportFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onVoted(Comment comment, boolean isSuccessful, long itemId) {
            // getCommentIndex returns -1 when the comment is not in the list, so hidden or removed
            // comments are skipped.
            int commentIndex = adapter.getCommentIndex(comment);
            if (commentIndex != -1)
                adapter.notifyItemChanged(commentIndex);
        }

        @Override
        public void onReported(final Comment comment, long itemId) {
            // Every adapter entry whose id matches any comment in the flattened list is removed.
            // Row 0 is then redrawn.
            final List<Comment> comments = comment.flatten();
            adapter.removeEntries(new Predicate<Comment>() {
                @Override
                public boolean apply(Comment c) {
                    for (Comment subComment : comments)
                        if (subComment.getId() == c.getId())
                            return true;
                    return false;
                }
            });
            adapter.notifyItemChanged(0);
        }
    };

    /**
     * Clears and hides the input, then inserts a model for the comment at the position given by
     * the manager. It scrolls only when the adapter returns a real index. Finally it increments
     * the entry's comment count and redraws row 0 to show the new count.
     */
    public void addComment(Comment comment, int position) {
        hideKeyboard();
        hideCommentProgress();

        CommentModel commentModel = new CommentModel(DetailedSoapboxActivity.this, comment,
                DetailedSoapboxActivity.this, imageLoader, entry.getCommentType());
        int index = adapter.addModel(commentModel, position);
        if (index != -1)
            recyclerView.scrollToPosition(index);

        ++entry.commentsCount;
        adapter.notifyItemChanged(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_soapbox);

        // One ads manager is created for each ConfigFetcher placement. The item-view consumer is
        // given the poll and post model classes, and the comments consumer serves ads placed among
        // the comments.
        commentsAdsManager = new NativeAdsManager(this, ConfigFetcher.COMMENTS);
        itemViewAdsManager = new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW);

        DetailedAdConsumerV2 detailedAdConsumerV2 = new DetailedAdConsumerV2(itemViewAdsManager, SoapboxPollModel.class, SoapboxPostModel.class);
        CommentsAdConsumerV2 commentsAdConsumerV2 = new CommentsAdConsumerV2(commentsAdsManager);

        detailedAdConsumerV2.setVisible(true);
        commentsAdConsumerV2.setVisible(true);

        itemViewAdsManager.setActiveConsumer(detailedAdConsumerV2);
        commentsAdsManager.setActiveConsumer(commentsAdConsumerV2);

        imageLoader = new ImageLoader(this);
        commentsManager = CommentsManager.getInstance(this);
        soapboxManager = SoapboxManager.getInstance(this);

        // The extra is removed after being read, so later reads of this intent see false.
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        getIntent().removeExtra("from_notification");

        // Example: itemID 42 with entry type TYPE_POLL and nothing cached gives a new SoapboxEntry
        // whose pollID is 42. Any other type would set postID to 42 instead.
        itemId = getIntent().getLongExtra("itemID", -1);
        int entryType = getIntent().getIntExtra("bundle_sp_entry_type", 0);
        String mailbox = getIntent().getStringExtra("mailbox");
        entry = DataManager.getInstance().getSoapboxEntry(mailbox, itemId, entryType);
        if (entry == null && itemId != -1) {
            entry = new SoapboxEntry();
            if (entryType == SoapboxEntry.TYPE_POLL)
                entry.pollID = itemId;
            else
                entry.postID = itemId;
        }

        markEngagementsAsSeen(getIntent());
        scrollToComments = getIntent().getBooleanExtra("bundle_scroll_comments", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A 16 dp gap, converted by CommonUtilities, goes between rows that the supervisor allows.
        final int space = CommonUtilities.getSizeInDp(this, 16);
        VerticalSpaceItemDecoration decoration = new VerticalSpaceItemDecoration(space,
                new VerticalSpaceItemDecoration.SpaceItemDecorationSupervisor() {
                    @Override
                    public boolean isSpaceAllowed(int pos) {
                        if (pos == RecyclerView.NO_POSITION) return false;
                        RecyclerViewModel model = adapter.getModelAt(pos);
                        if (model instanceof NativeAdModel) {
                            NativeAdItem nativeAdItem = ((NativeAdItem) model.getModel());
                            if (nativeAdItem.getAdType() == ConfigFetcher.COMMENTS)
                                return false;
                            return nativeAdItem.isLoaded();
                        }
                        if (model instanceof CommentModel)
                            return false;
                        return true;
                    }
                });
        recyclerView.addItemDecoration(decoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only positive deltas set the flag, so scrolling back up or left alone never
                // marks the list as scrolled.
                if (dx > 0 || dy > 0)
                    adapter.setHasScrolled(true);
            }
        });

        // Without an item animator, the frequent notifyItemChanged(0) calls redraw row 0 in place
        // with no change animation.
        recyclerView.setItemAnimator(null);

        // The adapter and both ad consumers hold each other. Both links are set before the adapter
        // is attached to the RecyclerView.
        adapter = new DetailedSoapboxAdapter(this, recyclerView, scrollToComments, detailedAdConsumerV2, commentsAdConsumerV2);
        detailedAdConsumerV2.setAdapter(adapter);
        commentsAdConsumerV2.setAdapter(adapter);

        // With a known entry, row 0 is filled right away from cached data. On recreation, comments
        // already held by the CommentsManager singleton are restored so the list is not empty
        // while the fetch in onResume runs.
        if (entry != null) {
            RecyclerViewModel entryModel = createModel();
            adapter.setMainEntry(entryModel);
            if (savedInstanceState != null) {
                SoapboxComments soapboxComments = commentsManager.getSoapboxComments(entry.getId());
                if (soapboxComments != null) {
                    List<Comment> comments = soapboxComments.getAllCommentsFiltered();
                    if (comments != null)
                        adapter.addComments(getCommentModels(comments));
                }
            }
        }

        recyclerView.setAdapter(adapter);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        emptyView = (TextView) findViewById(R.id.empty);
        // Must run after setContentView, because it looks up the input views and hides their
        // container when comments are disabled.
        initCommentView();
    }

    /**
     * Chooses the poll or the post model from the entry's own type and uses the same arguments for
     * both.
     */
    private RecyclerViewModel createModel() {
        return entry.isPoll() ?
                SoapboxPollModel.create(this, imageLoader, entry, this, true)
                : SoapboxPostModel.create(this, imageLoader, entry, this, true);
    }

    private void fetchComments() {
        // Cancels a running comments task so that at most one is in flight and a stale result does
        // not add comments twice.
        if (commentsTask != null && commentsTask.getStatus() == AsyncTask.Status.RUNNING)
            commentsTask.cancel(true);
        commentsTask = new GetSoapboxCommentsTask(this, new TaskListener<SoapboxComments>() {
            @Override
            public void onSuccess(SoapboxComments soapboxComments) {
                List<Comment> comments = soapboxComments.getAllCommentsFiltered();
                List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> models = getCommentModels(comments);
                adapter.addComments(models);
                // A specific "bundle_comment_id" takes priority over the first comment row.
                // Example: for id 7 that is not in the list, getCommentIndex gives -1, so there is
                // no scroll and the extras stay, but scrollToComments is already false.
                if (scrollToComments) {
                    scrollToComments = false;
                    long commentId = getIntent().getLongExtra("bundle_comment_id", -1);
                    int scrollTo = adapter.getFirstCommentPosition();
                    if (commentId != -1)
                        scrollTo = adapter.getCommentIndex(commentId);
                    if (scrollTo != -1) {
                        getIntent().removeExtra("bundle_scroll_comments");
                        getIntent().removeExtra("bundle_comment_id");
                        recyclerView.scrollToPosition(scrollTo);
                    }
                }
            }

            @Override
            public void onError() {
                LogUtils.LOGD("Error fetching comments");
            }
        }, fromNotification);
        // THREAD_POOL_EXECUTOR lets this task run alongside the post or poll task instead of
        // queueing behind it on AsyncTask's serial executor.
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
    }

    /**
     * The raw cast lets CommentModel fit the generic list type that the adapter's addComments
     * takes.
     */
    public List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> getCommentModels(List<Comment> comments) {
        List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> models = new ArrayList<>();
        for (Comment comment : comments)
            models.add((RecyclerViewModel) new CommentModel(this, comment, this, imageLoader, entry.getCommentType()));
        return models;
    }

    /**
     * Any entry that is not a post goes to fetchPollResults, which checks isPoll again, so an
     * entry that is neither fetches nothing.
     */
    private void fetchAsync() {
        if (entry.isPost()) fetchPost();
        else fetchPollResults();
    }

    private void fetchPollResults() {
        if (entry.isPoll()) {
            if (pollResultsTask != null && pollResultsTask.getStatus() == AsyncTask.Status.RUNNING)
                pollResultsTask.cancel(true);
            // The full-screen progress appears only when there is no poll result yet, so a cached
            // poll stays visible while it refreshes.
            if (entry.pollResult == null)
                showProgressBar();
            pollResultsTask = new GetPollResultsTask(new TaskListener<SoapboxEntry>() {
                @Override
                public void onSuccess(SoapboxEntry data) {
                    hideProgressBar();
                    // Storing the fresh entry under its mailbox lets the next onCreate lookup find
                    // it. Row 0 is then replaced with a model built from the fresh data.
                    DataManager.getInstance().storeSoapboxEntry(data.mailbox, data);
                    SoapboxPollModel pollModel = new SoapboxPollModel(DetailedSoapboxActivity.this,
                            data, imageLoader, DetailedSoapboxActivity.this, true);
                    adapter.setMainEntry((RecyclerViewModel) pollModel);
                }

                @Override
                public void onError() {
                    hideProgressBar();
                }
            }, this);
            pollResultsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
        }
    }

    /**
     * INVISIBLE, unlike GONE, keeps the list's layout while the spinner shows, so nothing shifts
     * when it returns.
     */
    private void showProgressBar() {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void fetchPost() {
        if (entry.isPost()) {
            if (getSoapboxPostTask != null && getSoapboxPostTask.getStatus() == AsyncTask.Status.RUNNING)
                getSoapboxPostTask.cancel(true);
            // The spinner appears only when the post body is still empty, as it is for the id-only
            // placeholder built in onCreate.
            if (TextUtils.isEmpty(entry.body))
                showProgressBar();
            getSoapboxPostTask = new GetSoapboxPostTask(new TaskListener<SoapboxEntry>() {
                @Override
                public void onSuccess(SoapboxEntry data) {
                    DataManager.getInstance().storeSoapboxEntry(data.mailbox, data);
                    hideProgressBar();
                    SoapboxPostModel postModel = new SoapboxPostModel(DetailedSoapboxActivity.this,
                            data, imageLoader, DetailedSoapboxActivity.this, true);
                    adapter.setMainEntry((RecyclerViewModel) postModel);
                }

                @Override
                public void onError() {
                    hideProgressBar();
                }
            }, this);
            getSoapboxPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
        }
    }

    /**
     * Cancelling all three tasks means AsyncTask delivers onCancelled instead of onSuccess, so no
     * callback touches the views after pause. The ad managers are paused to match.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (getSoapboxPostTask != null)
            getSoapboxPostTask.cancel(true);
        if (commentsTask != null)
            commentsTask.cancel(true);
        if (pollResultsTask != null)
            pollResultsTask.cancel(true);
        if (itemViewAdsManager != null)
            itemViewAdsManager.onPause();
        if (commentsAdsManager != null)
            commentsAdsManager.onPause();
    }

    /**
     * The fetch checks always return true, so every resume reloads the entry and its comments. Row
     * 0 is also redrawn to show vote or count changes made while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shouldFetchData() || fromNotification)
            fetchAsync();
        if (shouldFetchComments() || fromNotification)
            fetchComments();
        if (itemViewAdsManager != null)
            itemViewAdsManager.onResume();
        if (commentsAdsManager != null)
            commentsAdsManager.onResume();
        if (adapter != null)
            adapter.notifyItemChanged(0);
    }

    /**
     * The comment views exist only when comments are enabled, hence the null check.
     * showCommentProgress needs none, because its only caller is the send listener, which is set
     * only in that case.
     */
    private void hideCommentProgress() {
        if (commentsProgressBar == null)
            return;
        commentsProgressBar.hide();
        sendComment.setVisibility(View.VISIBLE);
    }

    private void showCommentProgress() {
        commentsProgressBar.show();
        sendComment.setVisibility(View.GONE);
    }

    @Override
    public void onCommentsPressed(SoapboxEntry selectedEntry) {
    }

    @Override
    public void onSoapboxEntryPressed(SoapboxEntry selectedEntry) {
    }

    @Override
    public void onPollOptionPressed(SoapboxEntry selectedEntry, String pollChoiceID) {
        SoapboxManager.getInstance(this).castPollVote(selectedEntry, pollChoiceID);
    }

    @Override
    public void onSoapboxEntryVotePressed(SoapboxEntry selectedEntry, boolean voteState) {
        // Row 0 is redrawn right after the vote call. A later error such as
        // ERROR_CANNOT_VOTE_TWICE redraws it again from handleError.
        SoapboxManager.getInstance(this).vote(selectedEntry, voteState);
        adapter.notifyItemChanged(0);
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry selectedEntry) {
        SoapboxBottomSheetFragment fragment = SoapboxBottomSheetFragment.newInstance(selectedEntry);
        fragment.show(getSupportFragmentManager(), SoapboxBottomSheetFragment.TAG);
    }

    /**
     * Block, delete and report each close the screen only when the manager returns true.
     */
    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        if (soapboxManager.block(entry))
            finish();
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        if (soapboxManager.delete(entry))
            finish();
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        if (soapboxManager.report(entry))
            finish();
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        // Sends the same three extras that onCreate reads, so the compose screen can look up the
        // entry the same way.
        Intent intent = new Intent(this, ComposeSoapboxEntryActivity.class);
        intent.putExtra("itemID", entry.getId());
        intent.putExtra("bundle_sp_entry_type", entry.getType());
        intent.putExtra("mailbox", entry.mailbox);
        startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }


    /**
     * Only a "please wait" snackbar appears here. The comment rows are removed later, in
     * commentsListener.onReported.
     */
    @Override
    public void onCommentReportPressed(Comment comment) {
        int soapboxType = entry.getCommentType();
        if (commentsManager.report(comment, soapboxType, CommentPostData.createForSoapbox(entry)))
            showSnackbar(R.string.please_wait);
    }

    @Override
    public void onCommentBlockPressed(Comment comment) {
        // When the block succeeds, the adapter hides that author's comments and row 0 is redrawn.
        if (commentsManager.blockUser(comment.getAuthorNetworkID(), entry.getId(),
                entry.getCommentType(), comment.getDisplayName())) {
            adapter.onUserBlocked(comment.getAuthorNetworkID());
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onCommentReplyPressed(Comment comment) {
        // The reply dialog posts through the manager, and the new comment arrives in
        // commentsListener.onReplied.
        CommentReplyDialog.newInstance(CommentPostData.createWithSoapboxIds(entry), comment)
                .show(getSupportFragmentManager(), "CommentReply");
    }

    @Override
    public void onCommentDeletePressed(final Comment comment) {
        // The comment is flattened before the delete call. The number of rows actually removed is
        // taken from the count, e.g. a comment with two displayed replies removes three rows and
        // lowers commentsCount by 3.
        final List<Comment> comments = comment.flatten();
        if (commentsManager.delete(comment, CommentPostData.createWithSoapboxIds(entry))) {
            int deletedCount = adapter.removeEntries(new Predicate<Comment>() {
                @Override
                public boolean apply(Comment comment) {
                    for (Comment subComment : comments) {
                        if (subComment.getId() == comment.getId()) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            entry.commentsCount -= deletedCount;
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void onCommentVotePressed(Comment comment, int type, boolean upvote) {
        // The comment row is redrawn at once, and commentsListener.onVoted redraws it again when
        // the result arrives.
        commentsManager.vote(comment, type, upvote, entry.getId());
        int commentIndex = adapter.getCommentIndex(comment);
        if (commentIndex != -1)
            adapter.notifyItemChanged(commentIndex);
    }

    /**
     * Also empties the input, which is why addComment calls it after a post succeeds. It does
     * nothing when comments are disabled.
     */
    private void hideKeyboard() {
        if (editComment == null)
            return;
        editComment.clearFocus();
        editComment.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }

    /**
     * Manager callbacks reach this screen only while it is started. Each listener added here is
     * removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        commentsManager.addListener(commentsListener);
        soapboxManager.addListener(soapboxListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentsListener);
        soapboxManager.removeListener(soapboxListener);
    }

    /**
     * The list holds the comments manager first and the item-view manager second.
     */
    public List<NativeAdsManager> getNativeAdsManagers() {

        if (nativeAdsManagers == null) {
            nativeAdsManagers = new ArrayList<>();
            nativeAdsManagers.add(commentsAdsManager);
            nativeAdsManagers.add(itemViewAdsManager);
        }

        return nativeAdsManagers;
    }

    @Override
    public List<NativeAdsManager> getManagers() {
        return null;
    }

    @Override
    protected void initAdManagers() {
        // Both ad managers receive the same showAds flag from adsRemovalHelper.
        boolean canShowAds = adsRemovalHelper.showAds();
        if (commentsAdsManager != null)
            commentsAdsManager.setCanShowAds(canShowAds);
        if (itemViewAdsManager != null)
            itemViewAdsManager.setCanShowAds(canShowAds);
    }

    @Override
    protected void onDestroy() {
        // Releases both ad managers, the scroll listeners added in onCreate, and the adapter.
        super.onDestroy();
        if (itemViewAdsManager != null)
            itemViewAdsManager.onDestroy();

        if (commentsAdsManager != null)
            commentsAdsManager.onDestroy();
        if (recyclerView != null)
            recyclerView.clearOnScrollListeners();
        adapter.onDestroy();
    }

    private void initCommentView() {
        // When comments are disabled, the input container is hidden and the comment view fields
        // stay null, which hideKeyboard and hideCommentProgress check for.
        if (CommentsManager.isEnabled()) {
            editComment = (EditText) findViewById(R.id.enter_comment);
            sendComment = (ImageView) findViewById(R.id.send_comment);
            commentsProgressBar = (ContentLoadingProgressBar) findViewById(R.id.comment_progress);
            commentAvatar = (ImageView) findViewById(R.id.enter_comment_avatar);
            ImageLoader loader = new ImageLoader(this);
            loader.loadUserAvatar(commentAvatar);
            sendComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment = editComment.getText().toString();
                    // Only a comment the manager accepts for this entry id is sent. The progress
                    // shown here is hidden by onPosted through addComment, or by onError.
                    if (commentsManager.isValidComment(comment, entry.getId())) {
                        showCommentProgress();
                        commentsManager.post(comment, entry);
                    }
                }
            });
            // Sending starts disabled, and the watcher enables it only while the text is not
            // empty.
            sendComment.setEnabled(false);
            editComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    sendComment.setEnabled(s.length() > 0);
                }
            });
        } else {
            View container = findViewById(R.id.enter_comment_container);
            container.setVisibility(View.GONE);
        }
    }

    private void handleError(int error, Object[] args) {
        // The comment progress is always hidden first, whatever the error is. Codes that match no
        // case fall to a generic unknown-error snackbar.
        hideCommentProgress();
        switch (error) {
            case 0:
                CommentLoginDialog loginDialog = new CommentLoginDialog();
                loginDialog.show(getSupportFragmentManager(), "CommentLogin");
                break;
            case 1:
                CommentTOSDialog tosDialog = new CommentTOSDialog();
                tosDialog.show(getSupportFragmentManager(), "tos");
                break;
            case 3:
                showSnackbar(R.string.error_bad_words);
                break;
            case SoapboxManager.ERROR_CANNOT_VOTE_TWICE:
                adapter.notifyItemChanged(0);
                showSnackbar(R.string.error_cannot_vote_twice);
                break;
            case SoapboxManager.ERROR_CANNOT_VOTE_SELF_POST:
                showSnackbar(R.string.error_cannot_vote_self_post);
                break;
            case 2:
                // The ban message appears only when the first argument is a Long, which is
                // converted to the displayed time. Otherwise this case shows nothing.
                if (args[0] != null && args[0] instanceof Long) {
                    String time = DateTimeUtil.getBanTime((Long) args[0]);
                    showSnackbar(getString(R.string.banned, time));
                }
                break;
            case SoapboxManager.ERROR_NOT_LOGGED_IN:
                Intent intent = new Intent(this, LoginActivity.class);
                // The login screen opens with action type 2.
                intent.putExtra("login_activity_action_type", 2);
                startActivity(intent);
                break;
            default:
                showSnackbar(R.string.unknown_error);
                break;
        }
    }

    /**
     * Both snackbar helpers anchor to emptyView.
     */
    private void showSnackbar(String message) {
        Snackbar.make(emptyView, message, Snackbar.LENGTH_LONG).show();
    }

    private void showSnackbar(int messageId) {
        Snackbar.make(emptyView, messageId, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for every menu item. Only home is handled here, as a back press.
        hideKeyboard();
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both checks are constants, so onResume fetches on every call, whatever fromNotification
     * holds.
     */
    private boolean shouldFetchComments() {
        return true;
    }

    private boolean shouldFetchData() {
        return true;
    }
}
