/*
 * Runs on every scroll event of a RecyclerView laid out by a LinearLayoutManager. It reads the
 * first visible position and the number of visible rows, then passes them, with the adapter's item
 * count, to one ListPreloader built once in the constructor. That preloader then asks the given
 * model and size providers what to load ahead of the visible rows.
 */
package com.elnovik.viewadapters.v2;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;

/**
 * Feeds the scroll position of a RecyclerView with a LinearLayoutManager to Glide's
 * ListPreloader, so the images of the next {@code maxPreload} items are loaded ahead of time.
 */
public class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {

    private final ListPreloader<T> listPreloader;

    public RecyclerViewPreloader(ListPreloader.PreloadModelProvider<T> modelProvider,
                                 ListPreloader.PreloadSizeProvider<T> sizeProvider,
                                 int maxPreload) {
        this.listPreloader = new ListPreloader<>(modelProvider, sizeProvider, maxPreload);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Scrolls under other layout managers give no visible range here, so they are ignored.
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // Before any row is laid out there is no position, so nothing is preloaded.
        if (firstVisible == RecyclerView.NO_POSITION) {
            return;
        }
        // The absolute difference plus one counts both ends, e.g. first 4 and last 7 give 4
        // visible rows.
        int visibleCount = Math.abs(layoutManager.findLastVisibleItemPosition() - firstVisible) + 1;
        int itemCount = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;
        listPreloader.onScroll(null, firstVisible, visibleCount, itemCount);
    }
}
