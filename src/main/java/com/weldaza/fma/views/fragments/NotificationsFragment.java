/*
 * Shows a paged list of notification messages fetched from the server, with pull-to-refresh and
 * more rows loaded as the user scrolls. Every load goes through loadMessages. A true argument
 * drops the adapter and restarts at page 0; onResume and swipe refresh use this. loadNextPage
 * instead advances page and appends the result. The fields page, totalCount and isLoading link the
 * scroll listener to the request callbacks: isLoading blocks overlapping page requests, and
 * totalCount, taken from each response, stops paging once the list holds that many rows. onPause
 * cancels any request in flight and clears the list and counters, so the next resume starts fresh.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.server.api.request.GetAndroidMessagesRequest;
import com.weldaza.fma.util.AppVisibility;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.GcmMessageAdapter;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * Fragment for displaying list of new notifications.
 */
public class NotificationsFragment extends BaseListFragment {

    protected SwipeRefreshLayout swipeRefresh;

    private GetAndroidMessagesRequest messagesRequest;
    /**
     * True from the moment the scroll listener asks for a next page until the success or error
     * listener runs. While it is set, no further page is requested and loadMessages shows no
     * blocking dialog.
     */
    private boolean isLoading;

    private int page;
    /**
     * Total reported by the last response. It stays 0 until the first response arrives, which
     * keeps the scroll check totalItemCount < totalCount false, so no paging can start before page
     * 0 is in.
     */
    private int totalCount = 0;
    private SessionManager accountHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView checks this holder for null before reading gym info. loadMessages reads the
        // gym id from it directly.
        accountHolder = getApp().getSessionManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        // The title comes from the gym contact only when both the session and its gym info exist.
        // Otherwise the activity title is left as it was.
        Contact contact = (accountHolder != null && accountHolder.getGymInfo() != null)
                ? accountHolder.getGymInfo().getContact()
                : null;

        // Set title
        if (contact != null) {
            getActivity().setTitle(contact.getTitle());
        }

        initViews(v);

        TextView view = (TextView) v.findViewById(android.R.id.empty);
        // The empty-state text gets a 150dp exclamation icon drawn above it. The list shows this
        // view while it has no rows.
        view.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_circle)
                        .colorRes(R.color.menuPrimaryText)
                        .sizeDp(150),
                null,
                null);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads from page 0, because onPause has already cleared the adapter and
        // counters.
        loadMessages(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling and dropping the pending request keeps a late response from filling a list
        // that is cleared just below.
        if (messagesRequest != null) {
            messagesRequest.cancel();
            messagesRequest = null;
        }
        swipeRefresh.setRefreshing(false);
        getDialogHelper().dismissProgressDialog();
        // Adapter, page and totalCount are reset together, so a resumed fragment neither appends
        // to old rows nor pages against an old total.
        setListAdapter(null);
        page = 0;
        totalCount = 0;
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
    }

    private void initViews(View v) {
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground,
                R.color.neutralAction,
                R.color.contactAction);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages(true);
            }
        });

        // Add a listener to the list view to support pagination
        ListView listView = (ListView) v.findViewById(android.R.id.list);

        // Create a loading footer - this will show when we are loading the next page
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View loadingFooter = inflater.inflate(R.layout.listview_footer_loading, listView,
                false);
        // The footer is added as a non-selectable row. The scroll listener switches it between
        // visible and gone.
        listView.addFooterView(loadingFooter, null, false);

        // Add our listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Paging starts once the rows seen so far reach 70% of the list, the list is not
            // empty, no swipe refresh or page load is running, and the list holds fewer rows than
            // totalCount. Example: with 20 rows, first visible 10 and 5 visible, 15 >= (int)(20 *
            // 0.7) = 14, so a next page is requested when totalCount is 45 but not when it is 20.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Find out if near the end of the list
                if ((firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.7))
                        && (totalItemCount > 0) && !swipeRefresh.isRefreshing() && !isLoading
                        && (totalItemCount < totalCount))
                {
                    // Show loading indicator
                    loadingFooter.setVisibility(View.VISIBLE);

                    // Load the next page
                    isLoading = true;
                    // isLoading is already true at this point. Scroll events that arrive during
                    // the request therefore take the else branch, which hides the footer instead
                    // of requesting again.
                    loadNextPage();
                } else {
                    // Hide it
                    loadingFooter.setVisibility(View.GONE);
                }
            }
        });
    }

    protected void loadNextPage() {
        // page is advanced before the request is built, so loadMessages sends the new page number.
        // The error listener steps it back if the request fails.
        page = page + 1;
        loadMessages(false);
    }

    protected void loadMessages(boolean fromMenu) {
        if (fromMenu) {
            // A fresh load drops the adapter, so the success listener builds a new one from page 0
            // instead of appending to old rows.
            setListAdapter(null);
            page = 0;
        }

        // The blocking dialog is shown only when neither a swipe refresh nor a page load is in
        // progress, since those already show the spinner or the footer.
        if (!swipeRefresh.isRefreshing() && !isLoading) {
            getDialogHelper().showLoadingDialog();
        }

        String gymId = accountHolder.getGymId();
        String key = AppVisibility.getKey(getActivity());
        if ("".equals(key)) {
            // Nothing to request without a key
            getDialogHelper().dismissProgressDialog();
            swipeRefresh.setRefreshing(false);
            // All three loading indicators are cleared here, so the screen does not wait on a
            // request that is never sent.
            isLoading = false;
        } else {
            // The request carries the gym id, the key and the current page. It is kept in
            // messagesRequest so that onPause can cancel it.
            messagesRequest = new GetAndroidMessagesRequest(gymId, key, page,
                    new Response.Listener<GetAndroidMessagesResponse>() {
                        @Override
                        public void onResponse(GetAndroidMessagesResponse response) {
                            // Success takes down the push notification and clears the pending flag.
                            // The error path leaves both untouched.
                            AppVisibility.clearKey(getActivity());
                            AppVisibility.setPending(false);
                            isLoading = false;

                            // Save the total count so we know when to stop loading
                            totalCount = response.getTotal();

                            // Set the list adapter if needed or add more messages
                            if (getListAdapter() == null) {
                                // With no adapter (page 0 or a fresh load), a new
                                // GcmMessageAdapter is built from this page. Otherwise this page's
                                // messages are appended to the existing adapter.
                                GcmMessageAdapter adapter = new GcmMessageAdapter(getActivity(), response.getMessages());
                                setListAdapter(adapter);
                            } else {
                                ((GcmMessageAdapter) getListAdapter()).addAll(response.getMessages());
                            }
                            getDialogHelper().dismissProgressDialog();
                            // The host is cast to MainNavigationActivity to refresh its menu and
                            // home icon. The null check skips this when the fragment is no longer
                            // attached.
                            if (getActivity() != null) {
                                ((MainNavigationActivity) getActivity()).populateMenu();
                                ((MainNavigationActivity) getActivity()).refreshHomeIcon();
                            }
                            // Done loading
                            swipeRefresh.setRefreshing(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Clearing isLoading lets the next scroll request a page again. page
                            // steps back so the failed page is requested again.
                            isLoading = false;
                            // The guard keeps page from going below 0 when page 0 fails. Example:
                            // a failed page 2 sets page back to 1, and the next scroll advances it
                            // to 2 again.
                            if (page > 0) {
                                page = page - 1;
                            }
                            getDialogHelper().dismissProgressDialog();
                            getDialogHelper().showErrorDialog(error);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
            );

            messagesRequest.execute();
        }
    }

}
