/*
 * The manage-topics screen: two tabs of TopicsListFragment, the favourite topics (type 0) and the
 * blocked ones (type 1), where each topic can be moved between the lists. The fragments write the
 * topic table themselves. When the screen is left and either list differs from what it held on
 * opening, the result is RESULT_OK and event_topics_changed (event_from_drawer, topic_block when a
 * topic was newly blocked) tells the open feeds to reload or filter.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.TopicsListFragment;
import com.elnovik.model.Topic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ManageTopicsActivity extends ActionBarFragmentActivity {

    private static final int TYPE_FAVOURITE = 0;
    private static final int TYPE_BLOCKED = 1;

    private TopicDBAdapter topicDBAdapter;
    private Set<String> favouritesOnOpen;
    private Set<String> blockedOnOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_topics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            getSupportActionBar().setTitle(R.string.topics_management);
        }

        topicDBAdapter = TopicDBAdapter.getInstance(this);
        favouritesOnOpen = topicNames(TYPE_FAVOURITE);
        blockedOnOpen = topicNames(TYPE_BLOCKED);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new TopicsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private Set<String> topicNames(int type) {
        Set<String> names = new HashSet<>();
        List<Topic> topics = topicDBAdapter.getTopicsByType(type);
        if (topics != null) {
            for (Topic topic : topics) {
                names.add(topic.getTopicName());
            }
        }
        return names;
    }

    @Override
    public void finish() {
        if (topicDBAdapter != null) {
            Set<String> favourites = topicNames(TYPE_FAVOURITE);
            Set<String> blocked = topicNames(TYPE_BLOCKED);
            if (!favourites.equals(favouritesOnOpen) || !blocked.equals(blockedOnOpen)) {
                Intent intent = new Intent("event_topics_changed");
                intent.putExtra("event_from_drawer", true);
                intent.putExtra("topic_block", !blockedOnOpen.containsAll(blocked));
                sendBroadcast(intent.setPackage(getPackageName()));
                setResult(Activity.RESULT_OK);
                favouritesOnOpen = favourites;
                blockedOnOpen = blocked;
            }
        }
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Favourites first, then blocked. The fragments refresh from setUserVisibleHint, which this
     * adapter's default behaviour calls.
     */
    private class TopicsPagerAdapter extends FragmentPagerAdapter {

        TopicsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TopicsListFragment.newInstance(position == 0 ? TYPE_FAVOURITE : TYPE_BLOCKED);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.favorite : R.string.blocked);
        }
    }
}
