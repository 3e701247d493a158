/*
 * Shows the signed-in client's purchases from the past year as a list. Pull-to-refresh and an
 * access-denied callback both lead into isClientVerified, which cancels any running request,
 * checks the session for a client and asks the server for purchases between one year ago and now.
 * A successful reply replaces the shared saleItems list, reorders it and installs a fresh adapter.
 * The field purchasesRequest holds the single in-flight request, so onPause can cancel it and the
 * callbacks clear it when they finish.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.PurchasesRequest;
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.views.adapters.PurchaseListAdapter;
import com.weldaza.realfc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class PurchasesFragment extends ClientRequiredFragment {

    private SessionManager session;
    private PurchasesRequest purchasesRequest;
    private List<SaleItem> saleItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is fetched once here, so it is in place before any refresh or access
        // callback reads hasClient.
        session = getApp().getSessionManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_mypurchases, container, false);
    }

    @Override
    public void onAccessDenied() {
        // A denied-access callback simply retries the load, and the load itself stops early when
        // the session still has no client.
        isClientVerified();
    }

    @Override
    protected int getEmptyMessageId() {
        // The base class shows this text when the list has nothing to display.
        return R.string.profile_mypurchases_empty_list;
    }

    @Override
    public void onRefresh() {
        isClientVerified();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending request is cancelled and forgotten so its callbacks do not touch this
        // fragment after it leaves the screen.
        if(purchasesRequest != null) {
            purchasesRequest.cancel();
            purchasesRequest = null;
        }
        getDialogHelper().dismissProgressDialog();
    }

    // Loads the purchases of the last year, newest first
    private void isClientVerified() {
        // Cancels any earlier request first, so repeated refreshes keep only the newest request in
        // purchasesRequest.
        if(purchasesRequest != null) {
            purchasesRequest.cancel();
        }
        if(!session.hasClient()) {
            // With no client in the session nothing is requested; the refresh spinner is just
            // stopped.
            setRefreshing(false);
        } else {
            // The loading dialog is shown only when no pull-to-refresh spinner is already running,
            // so the user never sees two progress indicators.
            if(!isRefreshing()) {
                getDialogHelper().showLoadingDialog();
            }
            // The window runs from this moment one year back up to now, built from two separate
            // calendar readings.
            Calendar lastYear = new GregorianCalendar();
            lastYear.add(Calendar.YEAR, -1);
            Date startDate = lastYear.getTime();
            Date endDate = Calendar.getInstance().getTime();
            purchasesRequest = new PurchasesRequest(startDate, endDate, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    purchasesRequest = null;
                    getDialogHelper().dismissProgressDialog();
                    getDialogHelper().showErrorDialog(new Exception());
                    setRefreshing(false);
                }
            }, new Response.Listener<GetPurchasesResponse>() {
                @Override
                public void onResponse(GetPurchasesResponse response) {
                    getDialogHelper().dismissProgressDialog();
                    purchasesRequest = null;
                    // When the reply reports failure, the list and adapter are left exactly as
                    // they were.
                    if(response.isSuccess()) {
                        saleItems.clear();
                        saleItems.addAll(response.getSaleItems());
                        // Sorting with the shared date comparator and then reversing puts the
                        // items in the opposite order to the comparator's.
                        Collections.sort(saleItems, GetPurchasesResponse.getSaleItemComparatorByDate());
                        Collections.reverse(saleItems);
                        PurchaseListAdapter purchaseListAdapter = new PurchaseListAdapter(getActivity(), session, saleItems);
                        setAdapter(purchaseListAdapter);
                    }
                    // The refresh indicator is stopped whether the reply succeeded or not.
                    setRefreshing(false);
                }
            });
            purchasesRequest.execute();
        }
    }
}
