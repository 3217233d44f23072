/*
 * Implemented by the screen that pages item views (ItemViewActivity). ItemViewFragment takes its
 * host as this listener in onAttach and hands it to ItemViewAdapter, whose article options call
 * readOnWeb when "read on site" is tapped; the item has already been marked read by then. The
 * fragment reads currentPagerIndex for the opened-item analytics event.
 */
package com.elnovik;

public interface ItemViewActionListener {

    /**
     * Opens the item on the current page at its source site.
     */
    void readOnWeb();

    /**
     * The index of the page now shown, counted in the ids the screen was opened with.
     */
    int currentPagerIndex();
}
