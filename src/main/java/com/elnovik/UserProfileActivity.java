/*
 * A user's profile: avatar, name and tagline over the reputation, badges and posts tabs
 * (UserProfilePagerAdapter). The intent names the user with bundle_username, bundle_network_name
 * and bundle_display_name; bundle_server_key comes with the user's own profile, and showBadges
 * opens the badges tab. UserProfileAndPostsTask fetches the profile and the user's posts; the tabs
 * take them from broadcasts while they are resumed, the profile as EVENT_UP_DATA (bundle_up) and
 * the posts as bundle_sp_entries, and both are sent again when a tab is selected so a tab that
 * was not yet resumed gets them too. The user's own profile has a notifications tab too: its
 * engagements come with the EVENT_UP_DATA that GetUserProfileTask sends (bundle_engagements). The
 * user's own tagline can be edited (EditTaglineDialog, which calls updateTagline when the server
 * took it).
 */
package com.elnovik;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.grow.userprofile.UserProfilePagerAdapter;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetUserProfileTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.UserProfileAndPostsTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;

public class UserProfileActivity extends ActionBarFragmentActivity {

    private static final int BADGES_TAB = 1;

    private String userName;
    private String networkName;
    private String serverKey;
    private String displayName;
    private boolean isCurrentUser;

    private ViewPager viewPager;
    private TextView taglineText;
    private ProgressBar progressBar;

    private UserProfile userProfile;
    private ArrayList<SoapboxEntry> posts;
    private UserProfileAndPostsTask task;
    private GetUserProfileTask engagementsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Intent intent = getIntent();
        userName = intent.getStringExtra("bundle_username");
        networkName = intent.getStringExtra("bundle_network_name");
        displayName = intent.getStringExtra("bundle_display_name");
        serverKey = intent.getStringExtra("bundle_server_key");
        isCurrentUser = CommentsManager.isCurrentUser(userName);
        if (TextUtils.isEmpty(serverKey) && isCurrentUser) {
            serverKey = CommentsManager.getServerKey();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle("");
        }

        ImageView avatar = (ImageView) findViewById(R.id.user_avatar);
        new ImageLoader(this).loadUserAvatar(avatar, networkName, userName);
        ((TextView) findViewById(R.id.text_name)).setText(displayName);
        taglineText = (TextView) findViewById(R.id.text_user_tagline);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        View changeTagline = findViewById(R.id.change_tagline);
        changeTagline.setVisibility(isCurrentUser ? View.VISIBLE : View.GONE);
        changeTagline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagline = userProfile == null ? null : userProfile.tagline;
                EditTaglineDialog.newInstance(tagline).show(getSupportFragmentManager(), EditTaglineDialog.TAG);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        UserProfilePagerAdapter pagerAdapter = new UserProfilePagerAdapter(this, getSupportFragmentManager(),
                displayName, isCurrentUser);
        viewPager.setAdapter(pagerAdapter);
        // All tabs stay alive, so every one of them hears the data broadcasts.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sendData();
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        if (savedInstanceState == null && intent.getBooleanExtra("showBadges", false)) {
            // the badges tab is the second one in the reading direction
            viewPager.setCurrentItem(CommonUtilities.isRTL() ? pagerAdapter.getCount() - 1 - BADGES_TAB
                    : BADGES_TAB, false);
        }

        if (savedInstanceState != null) {
            userProfile = savedInstanceState.getParcelable("bundle_up");
            posts = savedInstanceState.getParcelableArrayList("bundle_sp_entries");
        }
        if (userProfile != null) {
            showProfile();
        } else {
            fetchProfile();
        }
        if (isCurrentUser) {
            fetchEngagements();
        }
    }

    /**
     * The engagements of the identity the user's requests are made with, for the notifications
     * tab; GetUserProfileTask sends them to the tabs.
     */
    private void fetchEngagements() {
        String ownUserName = CommentsManager.isLoggedIn() ? CommentsManager.getUserName()
                : CommentsManager.getSilentUserName();
        if (TextUtils.equals(userName, ownUserName)) {
            engagementsTask = new GetUserProfileTask(this, null);
            engagementsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void fetchProfile() {
        progressBar.setVisibility(View.VISIBLE);
        task = new UserProfileAndPostsTask(this, networkName, serverKey, userName,
                new TaskListener<UserProfileAndPostsTask.Response>() {
                    @Override
                    public void onSuccess(UserProfileAndPostsTask.Response response) {
                        progressBar.setVisibility(View.GONE);
                        userProfile = response.userProfile;
                        posts = new ArrayList<>(response.posts);
                        showProfile();
                        // after the pager's pending layout, which makes and resumes the tabs
                        viewPager.post(() -> sendData());
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        Snackbar.make(viewPager, R.string.connection_error, Snackbar.LENGTH_LONG)
                                .setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fetchProfile();
                                    }
                                }).show();
                    }
                });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showProfile() {
        if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(userProfile.displayName)) {
            displayName = userProfile.displayName;
            ((TextView) findViewById(R.id.text_name)).setText(displayName);
        }
        updateTagline(userProfile.tagline);
    }

    /**
     * Hands the fetched profile and posts to the tabs.
     */
    private void sendData() {
        if (userProfile == null) {
            return;
        }
        Intent profileIntent = new Intent("EVENT_UP_DATA");
        profileIntent.putExtra("bundle_up", userProfile);
        sendBroadcast(profileIntent.setPackage(getPackageName()));

        Intent postsIntent = new Intent("bundle_sp_entries");
        postsIntent.putParcelableArrayListExtra("bundle_sp_entries", posts);
        sendBroadcast(postsIntent.setPackage(getPackageName()));
    }

    /**
     * Shows the tagline; EditTaglineDialog calls it once the server accepted a new one.
     */
    public void updateTagline(String tagline) {
        if (userProfile != null) {
            userProfile.tagline = tagline;
        }
        taglineText.setText(tagline);
        taglineText.setVisibility(TextUtils.isEmpty(tagline) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("bundle_up", userProfile);
        outState.putParcelableArrayList("bundle_sp_entries", posts);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
        }
        if (engagementsTask != null) {
            engagementsTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
