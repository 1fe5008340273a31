/*
 * Scroll listener for paged lists that calls onLoadMore when the user nears the end of the list,
 * or its start when scrollDown is false. A loading flag blocks further requests until the item
 * count grows past the last count seen. A shrinking count resets the page counter, so a refreshed
 * list starts again from page 1.
 */
package com.dralevia.faxi.utils.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true so the first batch of items clears it without triggering a load.
     */
    private boolean loading = true;
    private RecyclerView.LayoutManager mLayoutManager;
    private boolean scrollDown;

    protected EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, boolean scrollDown) {
        this.mLayoutManager = layoutManager;
        this.scrollDown = scrollDown;
    }

    /**
     * Returns the largest position across the staggered spans; an empty array yields 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if(i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if(lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = 0;

        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            // Upward paging watches the first visible item instead of the last.
            if(scrollDown) {
                lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            } else {
                lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
            }
        }

        // A smaller count means the data was replaced. The page counter resets, and an empty list
        // waits for its first items before paging again.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = 0;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        int visibleThreshold = 5;
        if (scrollDown) {
            // Fires when fewer than five items remain past the last visible one. For example, with
            // 40 items and position 36 visible, 36 + 5 = 41 > 40, so page 1 loads.
            if (!loading && dy > 0 && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
                currentPage++;
                onLoadMore(currentPage, totalItemCount, view);
                loading = true;
            }
        } else {
            // The upward case fires once the first visible position is below 5 while the user
            // scrolls up.
            if (!loading && dy < 0 && lastVisibleItemPosition < visibleThreshold) {
                currentPage++;
                onLoadMore(currentPage, totalItemCount, view);
                loading = true;
            }
        }
    }

    /**
     * page counts from 1 and rises by one on each request.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
