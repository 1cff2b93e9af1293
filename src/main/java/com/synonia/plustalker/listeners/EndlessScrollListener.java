package com.synonia.plustalker.listeners;

import android.widget.AbsListView;

/**
 * Asks for the next page once each time the list is scrolled near its end.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // How many rows before the end the next page is asked for.
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            // The list was emptied: start over.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // A page has arrived once the list grew.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the given page after the totalItemsCount rows already shown. Returns true while more
     * rows are being loaded.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
