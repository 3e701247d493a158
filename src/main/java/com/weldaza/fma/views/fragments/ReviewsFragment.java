/*
 * Shows a paged list of ratings for the session's master location, fetched 15 at a time through
 * the ratings API, with pull-to-refresh and paging that starts when the list is scrolled near its
 * end. onResume stores the location id and reloads from page 0. Scrolling near the bottom calls
 * loadNextPage, which advances pageIndex and sets loadingMore before loadReviews(false) appends
 * the next page. The loadingMore and reachedEnd flags stop further paging, and the success and
 * error callbacks clear them. Tapping a rating opens a details dialog, which reports edits and
 * deletions back through addReview and removeReview.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.views.adapters.RatingAdapter;
import com.weldaza.fma.views.dialogs.ReviewDetailsDialog;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.Rating;

public class ReviewsFragment extends BaseFragment implements ReviewDetailsDialog.Listener {
    private RatingAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the session's master location id, which loadReviews sends as the ratings key; zero
     * makes loadReviews skip the request.
     */
    private int reviewCount;
    private TextView emptyView;
    private SessionManager reviewSource;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * True while a page after the first is in flight; it hides the loading dialog and blocks
     * further scroll-triggered pages.
     */
    private boolean loadingMore;
    /**
     * Zero-based page number sent with each request; a refresh or a pause sets it back to 0.
     */
    private int pageIndex;
    /**
     * Set when a page returns fewer than 15 ratings; it stops scroll paging until the next refresh
     * clears it.
     */
    private boolean reachedEnd;

    public static boolean isReviewListEnabled(SessionManager session) {
        return session.areReviewsEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reviewSource = getApp().getSessionManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reviews, container, false);

        getActivity().setTitle(getString(R.string.review_fragment_title));

        bindViews(view);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        IconDrawable icon =
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                        .colorRes(R.color.menuPrimaryText).sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The location id must be stored before loading, because loadReviews reads it as the
        // request key.
        updateReviewCount();
        loadReviews(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);
        getDialogHelper().dismissProgressDialog();
        // The reload in onResume passes refresh=true, so paging restarts at page 0 either way.
        pageIndex = 0;
    }

    /**
     * Copies the master location id into reviewCount and returns true only when the value
     * differed; onResume ignores the result.
     */
    private boolean updateReviewCount() {
        boolean changed = false;
        if (reviewSource != null) {
            int locationId = reviewSource.getMasterLocationId();
            if (locationId != reviewCount) {
                reviewCount = locationId;
                changed = true;
            }
        }
        return changed;
    }

    private void bindViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadReviews(true);
            }
        });

        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        list.setLayoutManager(layoutManager);
        adapter = new RatingAdapter(getContext(), Application.getInstance().getSessionManager().getGymSettings());
        adapter.setRatingClickListener(new TaskCallback<Rating>() {
            @Override
            public void onTaskComplete(Rating rating) {
                // The tag lookup keeps a quick second tap from opening a second dialog;
                // executePendingTransactions makes the new dialog findable by that tag at once.
                if (getFragmentManager().findFragmentByTag("ReviewDetailsDialog") == null) {
                    ReviewDetailsDialog dialog = ReviewDetailsDialog.newInstance(rating);
                    // The target fragment lets the dialog deliver addReview and removeReview back
                    // to this fragment.
                    dialog.setTargetFragment(ReviewsFragment.this, 0);
                    dialog.show(getFragmentManager(), "ReviewDetailsDialog");
                    getFragmentManager().executePendingTransactions();
                }
            }
        });

        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!reachedEnd && !loadingMore) {
                    final int totalItemCount = layoutManager.getItemCount();

                    // The +2 starts the next page two rows before the end: with 30 items and last
                    // visible position 28, lastItem is 30, which meets the total and triggers
                    // loading.
                    final int lastItem = layoutManager.findLastVisibleItemPosition() + 2;

                    if (lastItem >= totalItemCount) {
                        // Load more
                        loadNextPage();
                    }
                }
            }
        });
    }

    protected void loadNextPage() {
        // loadingMore must be set before loadReviews runs, so that no full-screen loading dialog
        // appears and the callbacks treat the response as a page to append.
        loadingMore = true;
        pageIndex++;
        adapter.setLoadingMore(true);
        loadReviews(false);
    }

    protected void loadReviews(final boolean refresh) {
        if (refresh) {
            pageIndex = 0;
            reachedEnd = false;
        }
        // The blocking dialog appears only on a first load that is not a swipe refresh; a swipe
        // refresh already shows the spinner.
        if (!refreshLayout.isRefreshing() && !loadingMore) {
            getDialogHelper().showLoadingDialog();
        }

        // With no location id, only the loading indicators are cleared, and the list keeps what it
        // had.
        if (reviewCount != 0) {
            ApiManager.getInstance().getRatingsApi().getRatings(reviewCount, pageIndex, 15, new Response.Listener<Rating[]>() {
                @Override
                public void onResponse(Rating[] response) {
                    if (loadingMore) { // if true the response is for a paged request otherwise a new list has been requested
                        adapter.setLoadingMore(false);
                        loadingMore = false;
                    }
                    getDialogHelper().dismissProgressDialog();
                    refreshLayout.setRefreshing(false);

                    // A short page marks the end. A full page of exactly 15 allows one more
                    // request, which can come back empty and then set the flag.
                    if (response.length < 15) {
                        reachedEnd = true;
                    }

                    // A refresh replaces the list, and a page is appended, so page 0 never
                    // duplicates rows.
                    if (refresh) {
                        adapter.setRatings(response);
                    } else {
                        adapter.appendRatings(response);
                    }

                    // The empty view is based on the adapter's total count after the update, not
                    // on this response alone.
                    emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingMore) {
                        adapter.setLoadingMore(false);
                        loadingMore = false;
                        // Stepping pageIndex back makes the next scroll request the same page
                        // again instead of skipping it.
                        pageIndex--;
                    }
                    else
                    {
                        // A failed first load shows the empty view without clearing the adapter,
                        // so any earlier rows stay in it.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    getDialogHelper().dismissProgressDialog();
                    getDialogHelper().showErrorDialog(error);
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            getDialogHelper().dismissProgressDialog();
            refreshLayout.setRefreshing(false);
            loadingMore = false;
        }
    }

    @Override
    public void addReview(Rating review) {
        // Called from the details dialog after an edit; the adapter updates its entry for this
        // rating.
        adapter.updateRating(review);
    }

    @Override
    public void removeReview(long reviewId) {
        // Called from the details dialog after a deletion; the adapter removes the entry with this
        // id.
        adapter.removeRating(reviewId);
    }
}
