/*
 * Shows the user's read-later items as a list of clusters read from the item metadata database,
 * and reloads them on resume and whenever the fragment is unhidden. Each saved item is wrapped in
 * a cluster of its own when it has none, and its cluster is told which item to show. When the user
 * unmarks an item, onChanged removes it from the adapter and switches to the empty state once no
 * rows remain. Swipe-to-refresh is turned off for this screen.
 */
package com.elnovik.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.ArrayList;
import java.util.List;

public class SavedItemsFragment extends BasicFragment implements
        ArticleOptionsListener.OnReadLaterChangedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        // Drops any adapter left from an earlier view; fetchData only touches the adapter after
        // showClusterData has supplied one.
        adapter = null;
        initViews(rootView, null);
        mSwipeToRefresh.setEnabled(false);
        resizeFont();
        // Re-applies the inherited visibility flag so the override below can hide perspectives
        // once the view exists.
        setUserVisibleHint(isVisible);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets the list pick up items saved or unsaved on other screens.
        fetchData();
    }

    @Override
    public void refresh(boolean showHourglass) {
        super.refresh(showHourglass);
    }

    @Override
    public String getEmptyTextTitle() {
        return getString(R.string.no_results_read_later);
    }

    @Override
    public String getEmptyTextSubtitle() {
        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.ic_saved_empty_state);
    }

    @Override
    public void fetchData() {
        List<Clusters> clusters = new ArrayList<>();
        List<RelatedItems> readLaterItems = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItems();
        // A null result is treated the same as an empty one and leads to the empty state.
        if (readLaterItems != null && readLaterItems.size() > 0) {
            for (RelatedItems item : readLaterItems) {
                // An item with no cluster gets a new one holding only itself. For example, three
                // saved items where one has no cluster still give three clusters, one of them new.
                if (item.clusters == null) {
                    item.clusters = new Clusters();
                    item.clusters.getRelatedItems().add(item);
                }
                item.clusters.setItemToShow(item.getItemID());
                clusters.add(item.clusters);
            }
            hideEmptyText();
            recyclerView.setVisibility(View.VISIBLE);

            showClusterData(clusters, true);
            // The listener is set after showClusterData, the call that provides the adapter used
            // here.
            adapter.setOnReadLaterChangedListener(this);
        } else {
            showEmptyText();
        }

        // The count is reported even when nothing is saved, in which case it is 0.
        setupFlurryEvent(clusters.size());
    }

    @Override
    public void onChanged(boolean isSelected, long itemId) {
        // Only unsaving removes a row; a change to the selected state is ignored here.
        if (!isSelected) {
            adapter.removeRelatedItem(itemId);
            if (adapter.getItemCount() == 0) {
                showEmptyText();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (activity != null) {
                activity.hidePerspectives();
            }
            // Showing the fragment again re-reads the database, since the saved set may have
            // changed while it was hidden.
            fetchData();
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && activity != null) {
            activity.hidePerspectives();
        }
    }
}
