/*
 * Drives infinite scrolling for a RecyclerView. On each scroll event, it compares the adapter
 * position of the last visible item with the total item count and calls the abstract onLoadMore
 * with the next page number once the list is within visibleThreshold items of the end. A loading
 * flag blocks further calls until the item count grows, so each page is requested once. A drop in
 * item count restarts paging from startPage, and resetState does the same on demand.
 */
package com.dranonia.tongpro.util;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

@SuppressWarnings("HardCodedStringLiteral")
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * The number of positions from the end at which the next page is requested.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    /**
     * Starts true, so no page is requested until the first batch of items arrives and clears it.
     */
    private boolean loading = true;
    private int startPage = 0;

    RecyclerView.LayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(final RecyclerView view, int dx, int dy) {
        // Despite its name, visibleItemCount below holds the adapter position of the last visible
        // item, not a count.
        int totalItemCount = layoutManager.getItemCount();

        int visibleItemCount = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int lastVisibleItemPositions[] = ((StaggeredGridLayoutManager)layoutManager).findLastVisibleItemPositions(null);
            visibleItemCount = findMax(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            visibleItemCount = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
        }
        else if (layoutManager instanceof LinearLayoutManager) {
            visibleItemCount = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
        }

        // A smaller count means the data was replaced or cleared, so paging restarts from
        // startPage. At zero, loading is set so that the next arrival of items only records a new
        // baseline instead of triggering a load.
        if (totalItemCount < previousTotal) {
            this.currentPage = this.startPage;
            this.previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // Items have arrived since the last request, so loading ends and the new total becomes the
        // baseline for detecting the next growth.
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // For example, with 20 items and a threshold of 5, last position 15 gives 20, which is not
        // greater than 20; position 16 gives 21, which fires page currentPage+1.
        if (!loading && (visibleItemCount + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    //StaggeredGridLayoutManager 는 스팬별 위치 배열을 반환하므로 그 중 가장 큰 값을 리턴한다.
    public int findMax(int[] lastVisiblePositions) {
        // An empty array returns 0. The first element seeds max, so arrays whose values are all
        // -1, meaning no visible item in any span, return -1.
        int max = 0;
        for (int i = 0; i < lastVisiblePositions.length; i ++) {
            if (i == 0) {
                max = lastVisiblePositions[i];
            } else if (lastVisiblePositions[i] > max) {
                max = lastVisiblePositions[i];
            }
        }
        return max;
    }

    /**
     * Called from onScrolled with the page number already incremented, so the first call receives
     * startPage+1. The implementation should append items, because loading stays true until the
     * item count grows.
     */
    public abstract void onLoadMore(int page, int totalItemCount, RecyclerView view);

    /**
     * Call this when the list is replaced outright; it waits for the first batch again, just as a
     * new listener would.
     */
    public void resetState() {
        this.currentPage = this.startPage;
        this.previousTotal = 0;
        this.loading = true;
    }
}
