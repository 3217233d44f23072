/*
 * Shows a tabbed pager of community lists, one tab per mailbox name loaded in the background. It
 * adds its own tab strip to the host activity's app bar and uses the host's floating button to
 * start composing. onCreateView restores the mailboxes and fetch time from saved state, then
 * either starts a fetch when the data is stale or builds the pager at once. A successful fetch
 * also builds the pager. Visibility arrives through setUserVisibleHint and onHiddenChanged, which
 * control the tab strip and button and refetch stale data. The nested adapter mirrors positions in
 * right-to-left layouts.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetUserGeneratedContentTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CommunityFragment
        extends Fragment {
    private MainActivity mainActivity;
    private ViewPager viewPager;
    private CommunityPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Last value passed to setUserVisibleHint; the tab strip and button are shown only while it is
     * true.
     */
    private boolean isVisible;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    /**
     * Wall-clock millis of the last successful fetch, restored from saved state; zero until one of
     * those happens.
     */
    private long fetchTime;
    /**
     * Mailbox names, one per tab; null until restored or fetched.
     */
    private List<String> mailboxes;
    private GetUserGeneratedContentTask getUserGeneratedContentTask;
    private SoapboxManager soapboxManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community_main, container, false);

        soapboxManager = SoapboxManager.getInstance(getContext());
        viewPager = view.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
            }
        });

        AppBarLayout appBar = getActivity().findViewById(R.id.appbar);
        // The strip is inflated against the app bar only for layout params and then inserted as
        // its second child; onDestroyView removes it, so recreating the view does not stack extra
        // strips.
        tabLayout = (TabLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, appBar, false);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white_alpha), ContextCompat.getColor(getActivity(), R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        appBar.addView(tabLayout, 1);

        progressBar = view.findViewById(R.id.progress_bar);

        // FAB
        fab = getActivity().findViewById(R.id.fab);
        // Stays hidden until initPager has built an adapter and called showFAB.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Composes directly when allowed, otherwise opens login with action type 1 for an
                // unlinked anonymous user and 2 for anyone else. Both requests expect a result, so
                // a successful login goes on to compose in onActivityResult.
                if (SoapboxManager.isAllowedToCompose()) {
                    startComposeActivity();
                } else if (CommentsManager.isLoggedInAnonymously() && !CommentsManager.isAnonymousLinkedToSocial()) {
                    startSignInActivity(1, true);
                } else {
                    startSignInActivity(2, true);
                }
            }
        });
        // getStringArrayList can return null here, which the adapter later turns into a single
        // empty mailbox.
        if (savedInstanceState != null) {
            mailboxes = savedInstanceState.getStringArrayList("mailbox");
            fetchTime = savedInstanceState.getLong("fetchTime", 0);
        }
        if (hasDataExpired()) {
            fetchDataAsync();
        } else {
            initPager();
        }
        // Reapplies the stored visibility hint now that the tab strip, button and pager exist,
        // since an earlier hint may have arrived before any of them did.
        setUserVisibleHint(isVisible);
        return view;
    }

    private void fetchDataAsync() {
        // Skips a second fetch while one is still running; a finished or cancelled task is simply
        // replaced.
        if (getUserGeneratedContentTask != null && getUserGeneratedContentTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        getUserGeneratedContentTask = new GetUserGeneratedContentTask(new TaskListener<GetUserGeneratedContentTask.Response>() {
            @Override
            public void onSuccess(GetUserGeneratedContentTask.Response result) {
                // The time is recorded only on success, so after an error the data stays expired
                // and the next reshow refetches.
                fetchTime = System.currentTimeMillis();
                progressBar.setVisibility(View.GONE);
                mailboxes = result.mailboxes;
                initPager();
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                showSnackbar(R.string.connection_error);
            }
        }, getContext());
        // Runs on the shared thread pool rather than AsyncTask's default serial executor.
        getUserGeneratedContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSnackbar(int textId) {
        Snackbar.make(viewPager, textId, Snackbar.LENGTH_LONG).show();
    }

    public void initPager() {
        // The callback can arrive after the fragment is detached, when getChildFragmentManager
        // would throw IllegalStateException.
        if (!isAdded()) {
            return;
        }
        // Tab visibility is updated even if the view is gone and the method stops below.
        handleTabLayoutVisibility();
        if (viewPager == null) {
            return;
        }
        // A new adapter is built on every call, from whatever mailboxes currently holds.
        pagerAdapter = new CommunityPagerAdapter(getChildFragmentManager(), mailboxes);
        showFAB();
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);
        // The adapter reverses order in RTL, so the first mailbox sits at the last position. With
        // three mailboxes, position 2 shows mailbox 0, so selecting the last page and tab opens
        // the first mailbox.
        if (CommonUtilities.isRTL()) {
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getAdapter().getCount() - 1);
            if (tab != null) {
                tab.select();
            }
        }
    }

    public void handleTabLayoutVisibility() {
        if (tabLayout == null) {
            return;
        }
        if (isVisible) {
            // Tabs appear only when the fragment is visible and there are at least two mailboxes.
            // Zero or one mailbox leaves the strip hidden.
            if (mailboxes != null && mailboxes.size() > 1) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On reshow the strip is reattached to the pager and stale data is refetched. On hide it
        // is detached and hidden, and engagements are marked as seen.
        if (!hidden) {
            handleTabLayoutVisibility();
            tabLayout.setupWithViewPager(viewPager);
            if (hasDataExpired()) {
                refresh();
            }
        } else {
            tabLayout.setupWithViewPager(null);
            tabLayout.setVisibility(View.GONE);

            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }

    private void refresh() {
        fetchDataAsync();
    }

    private boolean hasDataExpired() {
        long elapsed = DateTimeUtil.millisSince(fetchTime);
        // The limit is 600000 ms, and only strictly greater elapsed time counts as expired.
        return elapsed > TimeUnit.MINUTES.toMillis(10);
    }

    public void hideFAB() {
        if (fab != null) {
            fab.hide();
        }
    }

    public void showFAB() {
        if (fab != null && isVisible) {
            fab.show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean userVisibleHint) {
        super.setUserVisibleHint(userVisibleHint);
        this.isVisible = userVisibleHint;
        // Only a change to visible is forwarded to the current page, and only once the pager is
        // attached.
        if (isVisible && viewPager != null && isAdded()) {
            Fragment f = getCurrentVisibleFragment();
            if (f instanceof CommunityListFragment) {
                f.setUserVisibleHint(isVisible);
            }
        }
        if (fab != null) {
            // The button is shown only once initPager has created an adapter.
            if (isVisible && pagerAdapter != null) {
                fab.show();
            } else {
                fab.hide();
            }
        }
        handleTabLayoutVisibility();
        if (isVisible) {
            if (mainActivity != null) {
                mainActivity.hidePerspectives();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the page listener added in onCreateView so it does not outlive the view.
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys that onCreateView reads back, so a recreated fragment can skip the
        // fetch while the data is fresh.
        outState.putStringArrayList("mailbox", (ArrayList<String>) mailboxes);
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login started from the button goes straight into composing.
        if (requestCode == Constants.LOGIN_ACTIVITY_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startComposeActivity();
            }
        } else if (requestCode == Constants.COMPOSE_SOAPBOX_REQ_CODE) {
            // A successful compose is rebroadcast as the new-entry action with the returned
            // extras, limited to this app's package.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Intent i = new Intent(data);
                i.setAction("event_new_community_entry");
                requireContext().sendBroadcast(i.setPackage(getContext().getPackageName()));
            } else {
                // A cancelled compose that saved a draft offers a Delete action, which clears the
                // draft by writing an empty string.
                if (data != null && data.getBooleanExtra("savedDraft", false)) {
                    Snackbar.make(viewPager, R.string.last_draft_saved, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setAction(R.string.delete, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreference.writeString("sp_draft", "");
                        }
                    }).show();
                }
            }
        }
    }

    public void startComposeActivity() {
        Intent intent;
        intent = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
        // Uses the mailbox of the current tab, or an empty string before a pager exists;
        // getMailBoxByPosition applies the RTL mirroring.
        final String mailBox = null == pagerAdapter || null == viewPager ? "" : pagerAdapter.getMailBoxByPosition(viewPager.getCurrentItem());
        intent.putExtra("mailbox", mailBox);
        startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public void startSignInActivity(int actionType, boolean isResult) {
        Intent signInIntent = new Intent(getActivity(), LoginActivity.class);
        signInIntent.putExtra("login_activity_action_type", actionType);
        // Only with isResult does the login outcome come back through onActivityResult.
        if (isResult)
            startActivityForResult(signInIntent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        else
            startActivity(signInIntent);

    }

    public CommunityListFragment getCurrentVisibleFragment() {
        if (viewPager != null && pagerAdapter != null) {
            // The cast holds because getItem only creates CommunityListFragment pages. The result
            // is null if the page is not instantiated or has been collected.
            return (CommunityListFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getUserGeneratedContentTask != null) {
            // Cancels with interruption so the callback does not run against a destroyed fragment.
            getUserGeneratedContentTask.cancel(true);
        }
    }

    /**
     * Builds one list page per mailbox and tracks the live pages by position.
     */
    private class CommunityPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> adapterMailboxes;
        private SparseArray<WeakReference<Fragment>> fragments;

        public CommunityPagerAdapter(FragmentManager fm, List<String> adapterMailboxes) {
            super(fm);
            this.adapterMailboxes = adapterMailboxes;
            // A null or empty list becomes a single empty mailbox, so the pager always has at
            // least one page. A non-null empty list gets the empty entry added in place, which
            // also changes the fragment's mailboxes.
            if (adapterMailboxes == null) {
                this.adapterMailboxes = new ArrayList<>();
            }
            if (this.adapterMailboxes.isEmpty()) {
                this.adapterMailboxes.add("");
            }
            fragments = new SparseArray<>();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Weak references let getFragment find live pages without keeping them from being
            // collected.
            fragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass destroys the page, so lookups never
            // return a page being torn down.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            if (CommonUtilities.isRTL()) {
                // Mirrors the index in RTL. With a count of 3, position 0 maps to index 2.
                position = getCount() - 1 - position;
            }
            return CommunityListFragment.getInstance(adapterMailboxes.get(position));
        }

        @Override
        public int getCount() {
            return adapterMailboxes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (CommonUtilities.isRTL()) {
                position = getCount() - 1 - position;
            }
            return adapterMailboxes.get(position);
        }

        Fragment getFragment(int position) {
            WeakReference<Fragment> fragmentWeakReference = fragments.get(position);
            if (fragmentWeakReference != null) {
                return fragmentWeakReference.get();
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager recreate every page whenever the data set
            // changes.
            return POSITION_NONE;
        }

        public String getMailBoxByPosition(int position) {
            if (CommonUtilities.isRTL()) {
                position = getCount() - 1 - position;
            }
            // Any index past the end yields an empty mailbox instead of an exception.
            if (position < adapterMailboxes.size()) {
                return adapterMailboxes.get(position);
            }
            return "";
        }
    }
}
