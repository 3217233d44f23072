/*
 * Pages through stories one ItemViewFragment at a time. The intent carries the ids to page over
 * (bundle_key_id), the page to open (bundle_index; when missing, the page of bundle_rel_item_id),
 * whether the items are shown as part of their clusters (bundle_showing_cluster) and, for a
 * comment opened from a notification or a card, the comment to scroll to (bundle_comment_id),
 * which only the opened item's page receives. The activity owns the three native ad managers its
 * fragments fill, handed out by getManagers in the order comments, item view, full content, and
 * the comment box under the pager, which posts to the item on the current page. The fragments'
 * comment listeners add the posted comment and call hideCommentProgress and hideKeyboard; this
 * activity's own listener handles login and errors while it is started.
 */
package com.elnovik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.List;

public class ItemViewActivity extends ActionBarFragmentActivity implements ItemViewActionListener,
        NativeAdsManager.INativeAdActivity {

    private ViewPager viewPager;
    private ItemViewPagerAdapter pagerAdapter;

    private long[] itemIds;
    private long openedItemId;
    private long commentId;
    private boolean showingCluster;

    NativeAdsManager commentsAdsManager;
    NativeAdsManager itemViewAdsManager;
    NativeAdsManager fullContentAdsManager;
    List<NativeAdsManager> nativeAdsManagers;

    CommentsManager commentsManager;

    // Comments
    EditText editComment;
    ImageView sendComment;
    ImageView commentAvatar;
    ContentLoadingProgressBar commentsProgressBar;

    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onError(int error, Object... args) {
            hideCommentProgress();
            handleError(error, args);
        }

        @Override
        public void onLogin(boolean newUser, boolean userLogin, ArrayList<LoginIdentity> loginIdentities) {
            // Silent logins need no word to the user.
            if (!userLogin) {
                return;
            }
            Snackbar.make(viewPager, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("CommentLogin");
            if (loginFragment != null) {
                ((DialogFragment) loginFragment).dismiss();
            }
            if (loginIdentities != null && !loginIdentities.isEmpty()) {
                ChooseIdentityDialog.newInstance(loginIdentities).show(getSupportFragmentManager(), "choose_identity");
            }
            if (commentAvatar != null) {
                new ImageLoader(ItemViewActivity.this).loadUserAvatar(commentAvatar);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);

        // The fragments find the managers by position: comments, item view, full content.
        commentsAdsManager = new NativeAdsManager(this, ConfigFetcher.COMMENTS);
        itemViewAdsManager = new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW);
        fullContentAdsManager = new NativeAdsManager(this, ConfigFetcher.FULL_CONTENT);

        commentsManager = CommentsManager.getInstance(this);

        Intent intent = getIntent();
        openedItemId = intent.getLongExtra("bundle_rel_item_id", -1L);
        itemIds = intent.getLongArrayExtra("bundle_key_id");
        if (itemIds == null || itemIds.length == 0) {
            itemIds = new long[]{openedItemId};
        }
        commentId = intent.getLongExtra("bundle_comment_id", -1L);
        showingCluster = intent.getBooleanExtra("bundle_showing_cluster", true);
        int index = intent.getIntExtra("bundle_index", CommonUtilities.getIndex(openedItemId, itemIds));
        if (index < 0 || index >= itemIds.length) {
            index = 0;
        }

        markEngagementsAsSeen(intent);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ItemViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(index, false);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                hideKeyboard();
            }
        });

        initCommentView();
    }

    private void initCommentView() {
        if (CommentsManager.isEnabled()) {
            editComment = (EditText) findViewById(R.id.enter_comment);
            sendComment = (ImageView) findViewById(R.id.send_comment);
            commentsProgressBar = (ContentLoadingProgressBar) findViewById(R.id.comment_progress);
            commentAvatar = (ImageView) findViewById(R.id.enter_comment_avatar);
            new ImageLoader(this).loadUserAvatar(commentAvatar);
            sendComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelatedItems item = getCurrentItem();
                    // The page's item is still being fetched; there is nothing to comment on yet.
                    if (item == null || item.clusters == null) {
                        return;
                    }
                    String comment = editComment.getText().toString();
                    if (commentsManager.isValidComment(comment, item.getItemID())) {
                        showCommentProgress();
                        commentsManager.post(comment,
                                CommentPostData.createForArticle(item.clusters.clusterID, item.getItemID()));
                    }
                }
            });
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
        switch (error) {
            case 0:
                CommentLoginDialog loginDialog = new CommentLoginDialog();
                loginDialog.show(getSupportFragmentManager(), "CommentLogin");
                break;
            case 1:
                CommentTOSDialog tosDialog = new CommentTOSDialog();
                tosDialog.show(getSupportFragmentManager(), "tos");
                break;
            case 2:
                if (args != null && args.length > 0 && args[0] instanceof Long) {
                    String time = DateTimeUtil.getBanTime((Long) args[0]);
                    showSnackbar(getString(R.string.banned, time));
                }
                break;
            case 3:
                showSnackbar(getString(R.string.error_bad_words));
                break;
            case SoapboxManager.ERROR_NOT_LOGGED_IN:
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("login_activity_action_type", 2);
                startActivity(intent);
                break;
            default:
                showSnackbar(getString(R.string.unknown_error));
                break;
        }
    }

    private void showSnackbar(String message) {
        Snackbar.make(viewPager, message, Snackbar.LENGTH_LONG).show();
    }

    public void hideCommentProgress() {
        if (commentsProgressBar == null) {
            return;
        }
        commentsProgressBar.hide();
        sendComment.setVisibility(View.VISIBLE);
    }

    private void showCommentProgress() {
        commentsProgressBar.show();
        sendComment.setVisibility(View.GONE);
    }

    /**
     * Empties the comment box and closes the keyboard; called after a comment was added and when
     * the page changes.
     */
    public void hideKeyboard() {
        if (editComment == null) {
            return;
        }
        editComment.clearFocus();
        editComment.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }

    private ItemViewFragment getCurrentFragment() {
        if (viewPager == null || pagerAdapter == null) {
            return null;
        }
        return pagerAdapter.getFragment(viewPager.getCurrentItem());
    }

    private RelatedItems getCurrentItem() {
        ItemViewFragment fragment = getCurrentFragment();
        return fragment == null ? null : fragment.getItem();
    }

    @Override
    public void readOnWeb() {
        RelatedItems item = getCurrentItem();
        if (item != null) {
            CommonUtilities.readArticle(this, item);
        }
    }

    @Override
    public int currentPagerIndex() {
        return viewPager == null ? 0 : viewPager.getCurrentItem();
    }

    @Override
    public List<NativeAdsManager> getManagers() {
        if (nativeAdsManagers == null) {
            nativeAdsManagers = new ArrayList<>();
            nativeAdsManagers.add(commentsAdsManager);
            nativeAdsManagers.add(itemViewAdsManager);
            nativeAdsManagers.add(fullContentAdsManager);
        }
        return nativeAdsManagers;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        commentsManager.addListener(commentsListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (NativeAdsManager manager : getManagers()) {
            manager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (NativeAdsManager manager : getManagers()) {
            manager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (NativeAdsManager manager : getManagers()) {
            manager.onDestroy();
        }
    }

    /**
     * One ItemViewFragment per id. The fragments take their visibility from setUserVisibleHint,
     * which this adapter's default behaviour still calls. Only the fragment of the opened item gets
     * the comment to scroll to.
     */
    private class ItemViewPagerAdapter extends FragmentStatePagerAdapter {
        private final SparseArray<ItemViewFragment> fragments = new SparseArray<>();

        ItemViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            long id = itemIds[position];
            return ItemViewFragment.getInstance(id, showingCluster, id == openedItemId ? commentId : -1L);
        }

        @Override
        public int getCount() {
            return itemIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ItemViewFragment fragment = (ItemViewFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        ItemViewFragment getFragment(int position) {
            return fragments.get(position);
        }
    }
}
