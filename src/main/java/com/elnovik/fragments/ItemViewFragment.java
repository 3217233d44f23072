/*
 * Displays one related item as a scrolling list: onCreateView looks the item up in the local
 * database by the server id passed to getInstance, or fetches its cluster in the background, then
 * fills an ItemViewAdapter and calls fetchExtras to load metadata and cluster comments. Once
 * comments arrive, a main-thread handler re-fetches them every 30 seconds, but only fetches while
 * the fragment is user-visible. Three native ad managers owned by the host activity feed three ad
 * consumers wired both ways to the adapter, and a consumer becomes its manager's active one only
 * while this page is visible. Broadcasts update text size and redraw the first row, and comment
 * actions go through CommentsManager, whose listener callbacks patch the adapter for this item
 * only. onStop cancels unfinished tasks and clears the handler, and onStart re-registers the
 * listener and resumes polling.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.ItemViewActionListener;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.GetItemViewExtrasTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.TaskListener2;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.CommentActionListener;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ItemViewFragment extends Fragment implements CommentActionListener {

    private static final int MAX_OPENED_ITEMS = 2;
    public static String TAG = "ItemView";
    /**
     * Delay between comment refreshes, 30000 ms = 30 s, used for the first post in handleComments,
     * for each repost by the runnable and for the restart in onStart.
     */
    private static final long RE_FETCH_COMMENTS_DELAY_MILLS = 30000;
    /**
     * Background tasks are kept in fields so onStop can cancel any that have not finished and
     * onStart can tell that the extras load was cut off.
     */
    private GetItemViewExtrasTask itemExtrasTask;
    private GetSingleClusterTask singleClusterTask;
    private GetClustersCommentsTask commentsTask;

    /**
     * Created on the main looper in onCreateView; it carries the comment polling runnable and the
     * posted fillAds calls, and both onStop and the language broadcast drop everything queued on
     * it.
     */
    private Handler mHandler;

    //current related item
    private RelatedItems relatedItem;

    //metadata of the current item, kept across saved instance state
    private ItemMetadata metadata;

    private ItemViewActionListener itemViewActionListener;

    private RecyclerView recyclerView;
    private ItemViewAdapter adapter;
    private ProgressBar progress;
    private Animation extra_zoom_in_animation;
    private boolean isShowingCluster;
    private PopupWindow popup;
    /**
     * scrollToComment acts only when both flags are true; commentsFetched also tells onStart
     * whether to restart polling, and fetchedMetadata is set from a restored state as well as from
     * a network load.
     */
    private boolean commentsFetched, fetchedMetadata;
    /**
     * Mirrors the last setUserVisibleHint value; it gates comment polling, ad consumer activation,
     * scroll-driven ad filling, analytics and the connection error snackbar.
     */
    private boolean isVisible;

    private DetailedAdConsumerV2 detailedAdConsumer;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private FullContentAdConsumer fullContentAdConsumer;


    private ImageLoader imageLoader;

    /**
     * Reposts itself every 30 s whether or not the page is visible, so the chain keeps ticking
     * while the user is on another page but only calls fetchComments while visible; it stops only
     * when the handler's callbacks are removed.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible) {
                fetchComments();
            }

            mHandler.postDelayed(this, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    };
    /**
     * Server id of the item from the arguments; the comment listener compares it against each
     * event's item id, and it keys the cluster and comments tasks.
     */
    private long relatedId;
    private CommentsManager commentsMgr;
    /**
     * Registered in onStart and removed in onStop; every callback ignores events whose
     * relatedItemID differs from relatedId, since CommentsManager is obtained through getInstance
     * and its events can concern other items.
     */
    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onReplied(Comment c, int position, long relatedItemID) {
            if (relatedItemID == relatedId) {
                addComment(c, position);
            }
        }

        @Override
        public void onPosted(Comment c, int position, long relatedItemID) {
            if (relatedItemID == relatedId) {
                addComment(c, position);
            }
        }

        // Only redraws the row of the voted comment; getCommentIndex returns -1 when the comment
        // is not in the list, and then nothing is refreshed.
        @Override
        public void onVoted(Comment c, boolean value, long relatedItemID) {
            if (relatedItemID == relatedId) {
                int index = adapter.getCommentIndex(c.getId());
                if (index != -1) {
                    adapter.notifyItemChanged(index);
                }
            }
        }

        // Removes the reported comment together with every comment in its flatten() list, matching
        // adapter entries by id rather than by reference, then refreshes the displayed count; the
        // inner parameter c shadows the outer one.
        @Override
        public void onReported(final Comment c, long relatedItemID) {
            if (relatedItemID == relatedId) {
                final List<Comment> flatten = c.flatten();
                adapter.removeEntries(new Predicate<Comment>() {
                    @Override
                    public boolean apply(Comment c) {
                        for (Comment f : flatten) {
                            if (f.getId() == c.getId()) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
                adapter.notifyCommentCountChanged();
            }
        }
    };

    /**
     * Called for new posts and replies on this item; the casts require the host to be an
     * ItemViewActivity. addModel returns -1 when the model was not placed, and then no scroll
     * happens, but the comment count is refreshed either way.
     */
    public void addComment(Comment c, int commentPosition) {
        ((ItemViewActivity) getActivity()).hideCommentProgress();
        ((ItemViewActivity) getActivity()).hideKeyboard();
        CommentModel model = new CommentModel(getActivity(), c, this, imageLoader, Comment.TYPE_ARTICLE); // TODO do we consider the user liked comment if it's just added
        int position = adapter.addModel(model, commentPosition);
        if (position != -1) {
            recyclerView.scrollToPosition(position);
        }
        adapter.notifyCommentCountChanged();
    }

    public ItemViewFragment() {
    }

    /**
     * The font action is the same one changeFont broadcasts, so the page that changed the size
     * also updates itself. Read and tag changes redraw row 0 with a payload only when the intent
     * carries an itemID, which is not compared with this item. A language change clears every
     * handler callback, which stops comment polling until onStart posts it again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_font")) {
                //update text size
                updateTextSize();
            } else if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                long itemId = intent.getLongExtra("itemID", -1);
                if (adapter != null && itemId != -1) {
                    adapter.notifyItemChanged(0, "EVENT_READ_ITEM_CHANGED");
                }
            }
            if(intent.getAction().equals("event_language_changed")){
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * Builds the fragment with the three arguments it reads later: the item id and cluster flag in
     * onCreateView and the comment id in scrollToComment. For example, getInstance(42, true, -1)
     * opens item 42 in summary mode without jumping to a comment.
     */
    public static ItemViewFragment getInstance(long relatedItemId, boolean shouldShowCluster, long commentId) {
        ItemViewFragment fragment = new ItemViewFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("bundle_rel_item_id", relatedItemId);
        arguments.putBoolean("bundle_showing_cluster", shouldShowCluster);
        arguments.putLong("bundle_comment_id", commentId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        IntentFilter intentFilter = new IntentFilter("event_font");
        intentFilter.addAction("EVENT_READ_ITEM_CHANGED");
        intentFilter.addAction("event_language_changed");
        intentFilter.addAction("EVENT_ITEM_TAGGED");

        // Registered in onCreate and unregistered in onDestroy, so the receiver outlives the view;
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
        ContextCompat.registerReceiver(getContext(), mMessageReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        commentsMgr = CommentsManager.getInstance(getActivity());

        imageLoader = new ImageLoader(getContext());
    }

    /**
     * Only metadata survives recreation; onCreateView reads it back and marks it as fetched, so
     * fetchExtras takes the cached path and does not reload it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (metadata != null) {
            outState.putParcelable("bundle_item_metadata", metadata);
        }
    }

    /**
     * Fails fast at attach time if the host does not implement ItemViewActionListener, because the
     * adapter and analytics call it later.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            itemViewActionListener = (ItemViewActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " This fragment activity must implement ReadOnWebListener ");
        }
    }
    private SharedPreferences sharedPreferences;

    private int openedItemCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item_view, container, false);
        mHandler = new Handler(Looper.getMainLooper());

        fontIncrement = SharedPreference.readInteger("font_size", 0);

        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);
        popup = new PopupWindow(getActivity());
        popup.setAnimationStyle(R.style.popupAnimation);
        progress = view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        // A missing item id reads as 0 and a missing cluster flag as true.
        relatedId = getArguments().getLong("bundle_rel_item_id", 0);
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);

        recyclerView = view.findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // A saved state marks metadata as fetched even when no metadata was saved, because
        // onSaveInstanceState writes it only when it is non-null.
        if (savedInstanceState != null) {
            this.metadata = savedInstanceState.getParcelable("bundle_item_metadata");
            this.fetchedMetadata = true;
        }

        sharedPreferences = requireActivity().getPreferences(Context.MODE_PRIVATE);
        openedItemCount = sharedPreferences.getInt("openedItemCount", 0);

        LogUtils.LOGI("Related item query", relatedId + "");
        // The database lookup takes an int, so relatedId is narrowed with a cast here.
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity()).getRelatedItemsWithServerId((int) relatedId);



        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Consumers must exist before the adapter because its constructor takes them, and each is
        // then handed the adapter back so it can insert ads into the list.
        commentsAdConsumer = new CommentsAdConsumerV2(getCommentsAdManager());
        detailedAdConsumer= new DetailedAdConsumerV2(getCrossPromoAdManager(), ItemViewTagsModel.class);
        fullContentAdConsumer= new FullContentAdConsumer(getFullContentAdManager());
        FullContentToViewModelTransformer transformer = new FullContentToViewModelTransformer(getActivity(), imageLoader);
        adapter = new ItemViewAdapter(getActivity(), recyclerView, itemViewActionListener, commentsAdConsumer, detailedAdConsumer, fullContentAdConsumer, transformer);
        detailedAdConsumer.setAdapter(adapter);
        commentsAdConsumer.setAdapter(adapter);
        fullContentAdConsumer.setAdapter(adapter);

        // Seeds visibility because setUserVisibleHint can run before onCreateView, while the
        // consumers are still null and are skipped.
        commentsAdConsumer.setVisible(isVisible);
        detailedAdConsumer.setVisible(isVisible);
        fullContentAdConsumer.setVisible(isVisible);

        recyclerView.setAdapter(adapter);
        // Any positive scroll delta marks the list as scrolled, and ad filling is throttled to
        // once per 5 s while visible: lastLoadTime starts at 0, so the first scroll fills, a
        // scroll 3 s later is skipped, and one 6 s after the fill fills again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            long lastLoadTime = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx > 0 || dy > 0) {
                    adapter.setHasScrolled(true);
                }
                if(DateTimeUtil.millisSince(lastLoadTime) > 5000 && isVisible){
                    lastLoadTime = System.currentTimeMillis();
                    mHandler.post(()->fillAds());
                }
            }
        });

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // With a cached item that already has its cluster, the list is filled at once; otherwise
        // the list is hidden behind the progress bar while the cluster is downloaded by relatedId.
        if (relatedItem != null && relatedItem.clusters != null) {
            adapter.setModels(relatedItem, isShowingCluster);
            initFullContentAdManager();
            fetchExtras();
        } else {
            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            singleClusterTask = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onError() {
                    if (progress != null && adapter != null) {
                        progress.setVisibility(View.GONE);
                        CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                        getActivity().finish();
                    }
                }

                @Override
                public void onSuccess(Clusters result) {
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    if (singleClusterTask.isCancelled() || !isAdded()) return;
                    result.setRelatedItems(null);
                    relatedItem = result.getRelatedItem(relatedId);
                    if (relatedItem == null) {
                        return;
                    }
                    relatedItem.clusters = result;
                    adapter.setModels(relatedItem, isShowingCluster);
                    initFullContentAdManager();
                    fetchExtras();
                }
            }, getActivity(), isFromNotification());
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
        }

        // When the page is already visible at creation, it takes over the active consumer slot of
        // all three managers.
        if(isVisible) {

            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
            getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
        }
        return view;
    }

    public void initFullContentAdManager(){
        fetchConfig();
    }

    /**
     * Only proprietary items load a full-content ad configuration, keyed by the item's associated
     * source; fillAds uses the same condition.
     */
    private void fetchConfig() {
        if (relatedItem != null && relatedItem.proprietaryContent) {
            getFullContentAdManager().fetchConfigWithSource(relatedItem.associatedSource);
        }
    }

    int fontIncrement;

    private void setFontOnClickListeners(View view) {

        ImageView fontPlusButton = view.findViewById(R.id.imgFontPlus);
        ImageView fontMinusButton = view.findViewById(R.id.imgFontMinus);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.startAnimation(extra_zoom_in_animation);

                if (v.getId() == R.id.imgFontPlus) {
                    changeFont(true);
                } else if (v.getId() == R.id.imgFontMinus) {
                    changeFont(false);
                }
            }
        };
        fontPlusButton.setOnClickListener(onClickListener);
        fontMinusButton.setOnClickListener(onClickListener);
    }

    /**
     * Each increase or decrease is reread from storage and is blocked at the ends, keeping the
     * value within -3 to 3: at 2 a plus step gives 3, at 3 it is ignored, and at -3 a minus step
     * is ignored. The broadcast is limited to this package, and this fragment's receiver then
     * calls updateTextSize.
     */
    private void changeFont(boolean increase) {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if ((increase && fontIncrement > 2) || (!increase && fontIncrement < -2)) {
            return;
        }
        fontIncrement = increase ? (fontIncrement + 1) : fontIncrement - 1;
        SharedPreference.writeInteger("font_size_item", fontIncrement);

        Intent intent = new Intent("event_font");
        //send broadcast to update views
        getActivity().sendBroadcast(intent.setPackage(getActivity().getPackageName()));
    }

    /**
     * Inflates the font buttons into the activity's popupRight layout and shows them in the
     * top-right corner 25 dp down; each button is 35 dp wide and as tall as the theme's action bar
     * size minus 16 dp.
     */
    protected void showPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout rightLayout = getActivity().findViewById(R.id.popupRight);
        View popUpView = inflater.inflate(R.layout.font_popup_layout, rightLayout);

        ImageView fontMinus = popUpView.findViewById(R.id.imgFontMinus);
        ImageView fontPlus = popUpView.findViewById(R.id.imgFontPlus);

        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0) - CommonUtilities.getSizeInDp(getActivity(), 16);
        styledAttributes.recycle();

        fontMinus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionBarHeight));
        fontPlus.setLayoutParams(new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35), actionBarHeight));

        setFontOnClickListeners(popUpView);

        //anchor for popup at top right corner
        popup.setContentView(popUpView);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        //offset of 25dp from the top
        popup.setFocusable(true);
        // A background drawable is set together with focusable so that a touch outside the popup
        // dismisses it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(popUpView, Gravity.TOP | Gravity.RIGHT,
                0, CommonUtilities.getSizeInDp(getActivity(), 25));
    }

    /**
     * Toggles the font popup for the font-size action; every item, including that one, still falls
     * through to the superclass and returns its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() ==R.id.actionFontSize){
            if(popup.isShowing()){
                popup.dismiss();
            }else {
                showPopupWindow();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the stored increment again instead of trusting the field, because the broadcast can
     * come from another page that changed it.
     */
    private void updateTextSize() {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        adapter.onTextSizeChanged(fontIncrement);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onResume();
        }
    }

    /**
     * A cancelled extras task means onStop interrupted the load, so it is restarted. The pending
     * poll is removed before posting so that only one polling chain runs, and it waits a full 30
     * s.
     */
    @Override
    public void onStart() {
        super.onStart();
        commentsMgr.addListener(commentsListener);
        if (itemExtrasTask != null && itemExtrasTask.isCancelled()) {
            fetchExtras();
        }
        if (commentsFetched) {
            mHandler.removeCallbacks(fetchCommentsRunnable);
            mHandler.postDelayed(fetchCommentsRunnable, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    }

    /**
     * Tears down in the reverse of setup: receiver, adapter observer, the three ad consumers and
     * the scroll listener; this assumes onCreateView ran, since adapter and consumers are used
     * without null checks.
     */
    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(mMessageReceiver);
        adapter.unregisterObserver();
        detailedAdConsumer.onDestroy();
        commentsAdConsumer.onDestroy();
        fullContentAdConsumer.onDestroy();
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    /**
     * Has two paths: with metadata already known, it applies it and takes comments synchronously
     * from CommentsManager's cache; otherwise one background task returns metadata and cluster
     * comments together. In both paths, comments are skipped entirely for one specific package
     * name. The network path needs relatedItem to be non-null.
     */
    private void fetchExtras() {

        //i hide comments for a single barca arabic app
        PackageInfo pInfo;
        //get package info to hide the comments on proprietary packages
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, and a failure is rethrown unchecked rather
            // than continuing without package info.
            throw new RuntimeException("Could not get package name: " + e);
        }


        if (this.metadata != null) {
            adapter.setItemData(metadata);
            if (pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")) {
                LogUtils.LOGI(TAG, "Hided the comments");
            } else {

                //fetch comments
                if (relatedItem != null && relatedItem.clusters != null && relatedItem.clusters.clusterID > 0) {
                    long clusterId = relatedItem.clusters.clusterID;
                    ClusterComments comments = CommentsManager.getInstance(getContext()).getClusterComments(clusterId);
                    handleComments(comments);
                }
            }
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // Start time of the load, used for the load time reported in analytics.
        final long previewTaskStart = System.currentTimeMillis();


        //fetch the metadata
        itemExtrasTask = new GetItemViewExtrasTask(new TaskListener2<ItemMetadata, ClusterComments>() {
            @Override
            public void onSuccess(ItemMetadata itemMetadata, ClusterComments clusterComments) {
                handleMetadata(itemMetadata);

                //hide the comments on proprietary packages
                if (pInfo.packageName.equals("com.sportfusion.arabsport.barca_ar")) {
                    LogUtils.LOGI(TAG, "Hided the comments");
                }

                //fetch comments
                else {
                    if (clusterComments != null) {
                        commentsMgr.addClusterComments(clusterComments);
                        handleComments(clusterComments);
                    }
                }
                // Ads are filled after metadata and comments are in place, whether or not comments
                // were shown.
                fillAds();
                progress.setVisibility(View.GONE);
            }

            // Analytics and the possible activity result happen only for the visible page.
            // metadata is stored before fetchedMetadata is set, so onSaveInstanceState can keep
            // it. A null result shows a connection error only when visible.
            void handleMetadata(ItemMetadata itemMetadata) {
                if (itemMetadata != null) {
                    if (isVisible) {
                        long loadTime = System.currentTimeMillis() - previewTaskStart;
                        String from = isShowingCluster ? "Summary" : "More coverage";
                        AnalyticsManager.log("User opened on item", EventParameter.from("Source", relatedItem.associatedSource), EventParameter.from("Primary topic of item", relatedItem.clusters.getPrimaryTopic()), EventParameter.from("From", from), EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex()), EventParameter.from("Load time", loadTime));
                        sendResultBasedOnRandomValue();
                    }
                    metadata = itemMetadata;
                    adapter.setProgressBarVisibility(View.GONE);
                    adapter.setItemData(itemMetadata);
                    fetchedMetadata = true;
                } else if (isVisible) {
                    showSnackbar(R.string.connection_error);
                }
            }

            @Override
            public void onError() {
                progress.setVisibility(View.GONE);
            }
        }, getActivity(), relatedItem.proprietaryContent, isFromNotification());

        itemExtrasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
    }

    /**
     * nextInt(100) yields 0 to 99, so the chance is percentage in 100: 25 matches 0 to 24, a 25%
     * chance, 0 never passes, and 100 or more always passes.
     */
    public static boolean shouldShowAd(int percentage) {
        Random random = new Random();
        int randomNumber = random.nextInt(100);
        return randomNumber < percentage;
    }

    /**
     * On a passing 25% draw, marks the host activity's result as OK with result_key set to 1;
     * otherwise the result is left as it was.
     */
    private void sendResultBasedOnRandomValue() {
        // Create the intent
        Intent intent = new Intent();
        // Check if the ad should be shown based on the random value
        if (shouldShowAd(25 )) {
            System.out.println("shouldShowAd()"+shouldShowAd(25));
            // Set the result OK and attach the intent with the extra data
            intent.putExtra("result_key", 1);
            requireActivity().setResult(Activity.RESULT_OK, intent);
        }


    }

    /**
     * A null argument is ignored. Otherwise it swaps in models built from the filtered comments,
     * marks comments as fetched, tries the pending comment scroll and starts the 30 s polling
     * chain.
     */
    private void handleComments(ClusterComments clusterComments) {
        if (clusterComments != null) {
            List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> comments = getRecyclerViewCommentModels(clusterComments.getAllCommentsFiltered());
            adapter.setComments(comments);
            commentsFetched = true;
            scrollToComment();
            LogUtils.LOGI(CommentsManager.TAG, " fetched comments");
            mHandler.postDelayed(fetchCommentsRunnable, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    }

    /**
     * Refetches by relatedId and replaces all comment models on success, while errors are only
     * logged; it runs only from the polling runnable while visible.
     */
    private void fetchComments() {
        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        commentsTask = new GetClustersCommentsTask(getActivity(), new TaskListener<ClusterComments>() {
            @Override
            public void onSuccess(ClusterComments result) {
                adapter.setComments(getRecyclerViewCommentModels(result.getAllCommentsFiltered()));
            }

            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
    }

    /**
     * Raw types let CommentModel instances go into a list typed with the adapter's generic model
     * type; one model is built per comment, in input order.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> getRecyclerViewCommentModels(List<Comment> comments) {
        List result = new ArrayList<>();
        for (Comment comment : comments) {
            result.add(new CommentModel(getActivity(), comment, this, imageLoader, Comment.TYPE_ARTICLE));
        }
        return result;
    }

    /**
     * Runs once both comments and metadata are in. The requested comment id is consumed on first
     * use by resetting the argument to -1, so later calls do not jump again. For example, an
     * argument of 77 is cleared, and the list scrolls only if comment 77 is present.
     */
    private void scrollToComment() {
        if (commentsFetched && fetchedMetadata) {
            long commentId = getArguments().getLong("bundle_comment_id", -1);
            if (commentId != -1) {
                getArguments().putLong("bundle_comment_id", -1);
            }
            int commentIndex = adapter.getCommentIndex(commentId);
            if (commentIndex != -1) {
                recyclerView.scrollToPosition(commentIndex);
            }
        }
    }

    /**
     * Cancels any task that has not finished, stops listening to comment events and drops all
     * queued handler work, which stops polling and any posted fillAds until onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (itemExtrasTask != null && itemExtrasTask.getStatus() != AsyncTask.Status.FINISHED) {
            itemExtrasTask.cancel(true);
        }
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }
        if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsTask.cancel(true);
        }
        commentsMgr.removeListener(commentsListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Can be called before the view exists, when it only records the flag for onCreateView to
     * apply. Once the consumers exist, becoming visible claims all three managers for this page's
     * consumers and fills them at once.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (commentsAdConsumer != null && detailedAdConsumer != null && fullContentAdConsumer != null) {

            commentsAdConsumer.setVisible(isVisibleToUser);
            fullContentAdConsumer.setVisible(isVisible);
            detailedAdConsumer.setVisible(isVisible);

            if(isVisible) {

                getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
                getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
                getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
                fillAds();

            }
        }
    }

    public RelatedItems getItem() {
        return relatedItem;
    }

    public long getRelatedId() {
        return relatedId;
    }

    /**
     * Fills the ad consumers that are still missing ads.
     */
    private void fillAds() {

        Context context = getActivity();
        if(context == null) return;

        if (getCommentsAdManager() != null && isVisible) {
            if (commentsAdConsumer.missingAdsCount() > 0) {
                getCommentsAdManager().fillConsumer(commentsAdConsumer);
            }
        }

        if (getCrossPromoAdManager() != null) {
            if(detailedAdConsumer.missingAdsCount() > 0){
                getCrossPromoAdManager().fillConsumer(detailedAdConsumer);
            }
        }

        if (getFullContentAdManager() != null) {
            if (relatedItem != null && relatedItem.proprietaryContent) {
                if(fullContentAdConsumer.missingAdsCount() > 0){
                    getFullContentAdManager().fillConsumer(fullContentAdConsumer);
                }
            }
        }

    }

    /**
     * The three managers are taken by position 0, 1 and 2 from the host's list, so the host must
     * implement INativeAdActivity and keep that order.
     */
    public NativeAdsManager getCommentsAdManager(){
        return ((NativeAdsManager.INativeAdActivity)getActivity()).getManagers().get(0);
    }

    public NativeAdsManager getCrossPromoAdManager(){
        return ((NativeAdsManager.INativeAdActivity)getActivity()).getManagers().get(1);
    }

    public NativeAdsManager getFullContentAdManager(){
        return ((NativeAdsManager.INativeAdActivity)getActivity()).getManagers().get(2);
    }

    @Override
    public void onCommentReportPressed(Comment comment) {
        // Requires the item's cluster to be loaded. Only the snackbar happens here; the list is
        // pruned when CommentsManager calls onReported back.
        boolean reported = commentsMgr.report(comment, Comment.TYPE_ARTICLE, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID));
        if (reported) {
            showSnackbar(R.string.please_wait);
        }
    }

    private void showSnackbar(int message){
        Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onCommentBlockPressed(Comment comment) {
        // On success every entry by that author is dropped from the adapter and the count is
        // refreshed.
        boolean blocked = commentsMgr.blockUser(comment.getAuthorNetworkID(), relatedId, Comment.TYPE_ARTICLE, comment.getDisplayName());
        if (blocked) {
            adapter.onUserBlocked(comment.getAuthorNetworkID());
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onCommentReplyPressed(Comment comment) {
        // Unlike report and delete, which pass relatedItem.itemID, the reply data uses relatedId;
        // the new reply comes back through the listener's onReplied.
        androidx.fragment.app.DialogFragment replyDialog = CommentReplyDialog.newInstance(CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedId), comment);
        replyDialog.show(getActivity().getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onCommentDeletePressed(Comment comment) {
        // The reply tree is captured before deletion, so all matching entries can be removed
        // locally by id once the delete call returns true.
        final List<Comment> flatten = comment.flatten();
        boolean deleted = commentsMgr.delete(comment, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID));
        if (deleted) {
            adapter.removeEntries(new Predicate<Comment>() {
                @Override
                public boolean apply(Comment c) {
                    for (Comment f : flatten) {
                        if (f.getId() == c.getId()) {
                            return true;
                        }
                    }
                    return false;
                }
            });
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onCommentVotePressed(Comment comment, int type, boolean upvote) {
        // Redraws the row at once after the vote call; the listener's onVoted redraws it again
        // when the manager reports the vote.
        commentsMgr.vote(comment, type, upvote, relatedItem.itemID);
        int index = adapter.getCommentIndex(comment.getId());
        if (index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Reads a flag from the host activity's intent, false when absent, and passes it to both
     * background loads.
     */
    public boolean isFromNotification(){
        return getActivity().getIntent() !=null && getActivity().getIntent().getBooleanExtra("from_notification", false);
    }
}
