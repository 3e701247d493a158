/*
 * Provides a base list fragment with an optional pull-to-refresh container, a RecyclerView at
 * android.R.id.list and an optional empty view at android.R.id.empty. updateVisibility shows
 * either the list or the empty view, based on the fetching flag and the item count. A scroll
 * listener loads more items when the last visible row is within three of the end, but only if
 * canLoadMore allows it. Subclasses override onRefresh, onLoadMore and canLoadMore. A refresh
 * timestamp, kept in the saved state, makes isStale report true after five minutes or whenever the
 * adapter is empty.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.weldaza.fma.views.adapters.LoadMoreListener;
import com.weldaza.fma.views.decorations.DividerItemDecoration;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.Calendar;

public class RecyclerListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {


    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * While true, the list stays visible even with no items, so the empty view does not flash
     * during a fetch.
     */
    private boolean fetching;
    /**
     * Stops the scroll listener from starting another page while one is loading.
     */
    private boolean loadingMore;
    /**
     * Milliseconds since the epoch of the last markRefreshed; 0 means never marked, and a zero
     * timestamp alone never makes the list stale.
     */
    private long refreshTimestamp;
    /**
     * Kept so an adapter set before the views exist can be attached in onViewCreated.
     */
    private RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter;

    @Override
    public void onPause() {
        super.onPause();
        // Clears both loading indicators so they are not left spinning when the fragment returns.
        setRefreshing(false);
        setLoadingMore(false);
        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the timestamp so staleness survives recreation.
            refreshTimestamp = savedInstanceState.getLong("ScheduleMainAbstract.SAVED_STATE_TIMESTAMP");
        }
        bindViews(view);
        initEmptyView(view);
        if (adapter != null) {
            setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("ScheduleMainAbstract.SAVED_STATE_TIMESTAMP", refreshTimestamp);
        super.onSaveInstanceState(outState);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRefreshing(boolean refreshing) {
        // preconditions
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public boolean isRefreshing() {
        return swipeRefreshLayout != null ? swipeRefreshLayout.isRefreshing() : false;
    }

    @Override
    public void onRefresh() {
    }


    public View getEmptyView() {
        return emptyView;
    }

    protected void updateVisibility() {
        // The count is 0 when there is no list or no adapter yet.
        int itemCount = recyclerView != null && recyclerView.getAdapter() != null ? recyclerView.getLayoutManager().getItemCount() : 0;
        // For example, not fetching, an empty view present and 0 items gives false, so the empty
        // view is shown. Without an empty view the list always stays visible.
        boolean dataExists = fetching || emptyView == null || itemCount > 0;

        // When the refresh container exists, it is hidden as a whole; otherwise the RecyclerView
        // itself is hidden.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(dataExists ? View.VISIBLE : View.GONE);
        } else if (recyclerView != null) {
            recyclerView.setVisibility(dataExists ? View.VISIBLE : View.GONE);
        }

        if (emptyView != null) {
            emptyView.setVisibility(dataExists ? View.GONE : View.VISIBLE);
        }
    }

    protected void initEmptyView(View view) {
        emptyView = view.findViewById(android.R.id.empty);
        if (emptyView != null) {
            if (emptyView instanceof TextView) {
                IconDrawable exclamationCircle = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                        .colorRes(R.color.menuPrimaryText)
                        .sizeDp(150);

                ((TextView) emptyView).setCompoundDrawablesWithIntrinsicBounds(null, exclamationCircle, null, null);
            }
            // Starts hidden; updateVisibility decides when to show it.
            emptyView.setVisibility(View.GONE);
        }
    }

    public void bindViews(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.primaryAction,
                    R.color.navigationBarBackground,
                    R.color.neutralAction,
                    R.color.contactAction);
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        // The layout must contain android.R.id.list, because the view is used below without a null
        // check.
        recyclerView = (RecyclerView) rootView.findViewById(android.R.id.list);

        addDecoration(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // cancel if we're currently reloading or loading more results
                if (isRefreshing() || loadingMore) return;

                // calculate the position of the last visible item
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Assumes a LinearLayoutManager; any other layout manager fails this cast.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                if (canLoadMore()) {
                    // check if we're within 3 entries of the end of the current list
                    if (lastVisible + 3 >= totalItemCount) {
                        // The flag is set before onLoadMore, so scroll events during the call are
                        // ignored. setLoadingMore then informs the adapter.
                        loadingMore = true;
                        onLoadMore();
                        setLoadingMore(true);
                    }
                }
            }
        });

        updateVisibility();
    }

    public void addDecoration(RecyclerView view) {
        // add the dividers to the recycler view
        view.addItemDecoration(new DividerItemDecoration(getContext()));
    }

    public void setFetching(boolean isFetching) {
        fetching = isFetching;
        updateVisibility();
    }

    public void setAdapter(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        updateVisibility();
    }

    public RecyclerView.Adapter<? extends RecyclerView.ViewHolder> getAdapter2() {
        return adapter;
    }


    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void setLoadingMore(boolean status) {
        loadingMore = status;
        RecyclerView list = getRecyclerView();
        // Only adapters that implement LoadMoreListener are told about the loading state.
        if (list != null && list.getAdapter() != null &&
                list.getAdapter() instanceof LoadMoreListener) {
            ((LoadMoreListener) list.getAdapter()).setLoadingMore(status);
        }
    }

    protected void onLoadMore() {
        // Override to load the next page
    }

    protected boolean canLoadMore() {
        return false;
    }

    public void markRefreshed() {
        refreshTimestamp = Calendar.getInstance().getTime().getTime();
    }

    public boolean isStale() {
        long now = Calendar.getInstance().getTime().getTime();
        int itemCount = adapter != null ? adapter.getItemCount() : 0;
        // For example, a timestamp 300,001 ms old with 10 items is stale, while one 200,000 ms old
        // with 10 items is not. Any adapter with 0 items is always stale.
        boolean shouldRefresh = (refreshTimestamp > 0 && now - refreshTimestamp > 300000L) || itemCount == 0;
        return shouldRefresh;
    }

    public void forceStale() {
        markRefreshed();
        // Puts the timestamp 300,001 ms before now, just past the five-minute limit, so the next
        // isStale returns true.
        refreshTimestamp = refreshTimestamp - 300000L - 1;
    }
}
