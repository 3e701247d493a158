/*
 * Lists the services a client can buy, optionally for a class type, appointment or enrollment
 * passed in as arguments. On resume, a non-guest with stale data triggers refreshServices, which
 * picks a GetServicesRequest from whichever context is set. Its success handler then runs a second
 * GetServicesQuery for the client. That query keeps only requested services with no location or
 * the client's home location, removes duplicates, sorts them and shows them in a
 * ServiceListAdapter. Selecting items opens a support action mode whose checkout item starts
 * POSCheckoutActivity for the first selected service, and onPause cancels both requests and ends
 * the action mode.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.GetServicesQuery;
import com.weldaza.fma.data.api.requests.GetServicesRequest;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetServicesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.adapters.ServiceListAdapter;
import com.weldaza.realfc.R;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Enrollment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment itself is the item-click listener for the adapter and the success and error
 * listener for the services request.
 */
public class BuyServicesFragment extends RecyclerListFragment implements SectionedAdapter.ItemClickListener, Response.ErrorListener, Response.Listener {

    private ViewGroup loggedInView;
    private TextView loggedOutView;
    /**
     * Non-null only while the checkout action mode is shown; it is cleared in setActionModeActive,
     * refreshServices and onDestroyActionMode.
     */
    private ActionMode actionMode;

    /**
     * Signup context. refreshServices checks classType first, then appointment, then enrollment,
     * and falls back to the gym's category filter when all three are null.
     */
    private ClassTypeObject classType;
    private Appointment appointment;
    private ClassSchedule enrollment;
    private boolean isForWaitlist;

    /**
     * Each holds its request only while it is in flight; the response handlers reset it to null
     * and onPause cancels it.
     */
    private GetServicesRequest servicesRequest;
    private GetServicesQuery servicesQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buyservices, container, false);

        loggedOutView = (TextView) view.findViewById(R.id.store_loggedout);
        loggedInView = (ViewGroup) view.findViewById(R.id.store_loggedin);

        TextView almostThere = (TextView) view.findViewById(R.id.almost_there);

        // With no arguments the fragment shows the general store, and none of the signup fields
        // are set.
        Bundle args = getArguments();
        if (args == null || args.isEmpty()) {
            classType = null;
            enrollment = null;
            appointment = null;
            isForWaitlist = false;

        } else {
            // A missing key yields null for a parcelable and false for the boolean, so a partial
            // bundle still leaves a usable state.
            classType = args.getParcelable("BuyServicesFragment.ARG_CLASS");
            appointment = args.getParcelable("BuyServicesFragment.ARG_APPOINTMENT");
            enrollment = args.getParcelable("BuyServicesFragment.ARG_ENROLLMENT");
            isForWaitlist = args.getBoolean("BuyServicesFragment.ARG_IS_FOR_WAITLIST");
        }

        // restore from saved state
        if (savedInstanceState != null) {
            appointment = savedInstanceState.getParcelable("BuyServicesFragment.ARG_APPOINTMENT");
            enrollment = savedInstanceState.getParcelable("BuyServicesFragment.ARG_ENROLLMENT");
            classType = savedInstanceState.getParcelable("BuyServicesFragment.ARG_CLASS");
            isForWaitlist = savedInstanceState.getBoolean("BuyServicesFragment.ARG_IS_FOR_WAITLIST");
        }

        int quantity;
        // Unlike the check in the query handler, isForWaitlist alone does not count here, so a
        // waitlist-only fragment hides the hint.
        boolean fromSignup = appointment != null || enrollment != null || classType != null;
        if (fromSignup) {
            quantity = 1;
            // For a signup the hint is formatted with a quantity of 1.
            almostThere.setText(getString(R.string.getclasses_almost_there, quantity));
        }

        almostThere.setVisibility(fromSignup ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same keys as the arguments, so onCreateView can restore from either bundle with one set
        // of names.
        outState.putParcelable("BuyServicesFragment.ARG_CLASS", classType);
        outState.putParcelable("BuyServicesFragment.ARG_APPOINTMENT", appointment);
        outState.putParcelable("BuyServicesFragment.ARG_ENROLLMENT", enrollment);
        outState.putBoolean("BuyServicesFragment.ARG_IS_FOR_WAITLIST", isForWaitlist);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isGuest = getApp().getSessionManager().isGuest();
        // Guests see only the logged-out text; logged-in users see the list container.
        setLoggedInState(isGuest);
        // Skip loading services for guests
        if (!isGuest && isStale()) {
            refreshServices();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any checkout action mode so it does not stay on the toolbar of another screen.
        setActionModeActive(false);

        // Pending requests are cancelled so they cannot report results after the fragment is
        // paused.
        if (servicesRequest != null) {
            servicesRequest.cancel();
        }
        if (servicesQuery != null) {
            servicesQuery.cancel();
        }

        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter when the view is destroyed; the next load builds a new one.
        setAdapter(null);
    }

    @Override
    public void onRefresh() {
        refreshServices();
    }

    private void setLoggedInState(boolean isGuest) {
        loggedOutView.setVisibility(isGuest ? View.VISIBLE : View.GONE);
        loggedInView.setVisibility(!isGuest ? View.VISIBLE : View.GONE);
    }

    protected void refreshServices() {
        // A refresh replaces the adapter and its selection, so any open checkout mode is closed
        // first.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        // Without a client nothing can be loaded; the loading indicators are cleared and no
        // request is sent.
        if (!getApp().getSessionManager().hasClient()) {
            getDialogHelper().dismissProgressDialog();
            setRefreshing(false);
            return;
        }
        // The modal dialog is shown only when pull-to-refresh is not already showing its own
        // spinner.
        if (!isRefreshing()) {
            getDialogHelper().showProgressDialog(R.string.progress_dialog_loading_message);
        }
        SessionManager sessionManager = getApp().getSessionManager();
        if (classType != null) {
            // An Enrollment class type is looked up by its class type id; any other class type
            // uses its own id.
            if (classType instanceof Enrollment) {
                int id = classType.getClassTypeId();
                servicesRequest = new GetServicesRequest(id, this, this);
            } else {
                Integer id = classType.getId();
                servicesRequest = new GetServicesRequest(id, this, this);
            }
        } else if (appointment != null) {
            servicesRequest = new GetServicesRequest(appointment, this, this);
        } else if (enrollment != null) {
            servicesRequest = new GetServicesRequest(enrollment.getId().intValue(), this, this);
        } else {
            // General store: services are limited to the gym's configured service category ids.
            GymSettings settings = sessionManager.getGymInfo().getSettings();
            servicesRequest = new GetServicesRequest(settings.getServiceCategoriesIdsFilter(), this, this);
        }

        servicesRequest.execute();
    }

    @Override
    public void onResponse(Object response) {
        // The listener is raw, so the response is cast to GetServicesResponse here.
        GetServicesResponse getservicesResponse = (GetServicesResponse) response;
        onServicesLoaded(getservicesResponse);
    }

    public void onServicesLoaded(GetServicesResponse response) {
        servicesRequest = null;
        if (isDetached()) {
            return;
        }

        // A failed response only hides the indicators; no error dialog is shown in this case.
        if (response.isSuccess()) {
            final SessionManager sessionManager = getApp().getSessionManager();
            final List<Service> requestedServices = response.getServices();

            // Query the services for the current client and keep only those that
            // were requested and apply to the client's home location.
            servicesQuery = new GetServicesQuery(sessionManager.getClientId(), this,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            GetServicesResponse servicesResponse = (GetServicesResponse) response;
                            onServicesQueried(servicesResponse);
                        }

                        public void onServicesQueried(GetServicesResponse response) {
                            servicesQuery = null;
                            if (isDetached()) {
                                return;
                            }

                            if (response.isSuccess()) {
                                List<Service> queriedServices = response.getServices();
                                List<Service> filteredQueriedServices = new ArrayList<>();

                                // First, filter by client's home location
                                String clientHomeLocation = null;
                                // An empty location id is turned into null, so a service that has
                                // a location can never match it.
                                if (sessionManager != null && sessionManager.getContact() != null) {
                                    clientHomeLocation = sessionManager.getContact().getLocationid();
                                    clientHomeLocation = "".equals(clientHomeLocation) ? null : clientHomeLocation;
                                }
                                for (Service queriedService : queriedServices) {
                                    // For example, a service at location 5 is kept only when the
                                    // client's home location is 5, while a service with no
                                    // location is kept for every client.
                                    boolean hasLocation = queriedService.getLocationID() != null && !"".equals(queriedService.getLocationID());

                                    if (requestedServices.contains(queriedService) && (!hasLocation || queriedService.getLocationID().equals(clientHomeLocation))) {
                                        // The requested object is kept, but its group, description
                                        // and category are copied from the queried one. contains
                                        // and indexOf rely on Service.equals, so the first equal
                                        // element is the one updated.
                                        Service filteredService = requestedServices.get(requestedServices.indexOf(queriedService));
                                        filteredService.setTypeGroup(queriedService.getTypeGroup());
                                        filteredService.setTypeGroupID(queriedService.getTypeGroupID());
                                        filteredService.setDescription(queriedService.getDescription());
                                        filteredService.setCategoryID(queriedService.getCategoryID());
                                        filteredQueriedServices.add(filteredService);
                                    }
                                }

                                // Second, remove duplicates
                                Set<Service> set = new HashSet<>(filteredQueriedServices);
                                filteredQueriedServices.clear();
                                filteredQueriedServices.addAll(set);

                                // Third, sort list
                                GymSettings settings = null;
                                if (sessionManager.getGymInfo() != null) {
                                    settings = sessionManager.getGymInfo().getSettings();
                                }
                                // Alphabetical order is used when the gym info or its settings are
                                // missing.
                                Collections.sort(filteredQueriedServices, (settings != null ? settings.getGetServicesSortOrder() : GetServicesSortOrder.ALPHABETICALLY).getComparator());

                                // Finally, montage and show it all...
                                ServiceListAdapter adapter = new ServiceListAdapter(getActivity(),
                                        sessionManager, filteredQueriedServices);
                                boolean fromSignup = classType != null || appointment != null || enrollment != null || isForWaitlist;
                                // mode 1 when buying for a signup, otherwise mode 2
                                adapter.setSectionOffset(fromSignup ? 1 : 2);
                                adapter.setItemClickListener(BuyServicesFragment.this);
                                setAdapter(adapter);
                            }

                            // Runs whether the query succeeded or not, so the indicators never
                            // stay on after a response.
                            getDialogHelper().dismissProgressDialog();
                            setRefreshing(false);
                        }
                    });
            servicesQuery.execute();

        } else {
            getDialogHelper().dismissProgressDialog();
            setRefreshing(false);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Both fields are cleared because this handler ends whichever request failed.
        servicesRequest = null;
        servicesQuery = null;
        // A detached fragment cannot show dialogs, so the error is dropped.
        if (isDetached()) {
            return;
        }
        getDialogHelper().dismissProgressDialog();
        setRefreshing(false);
        getDialogHelper().showErrorDialog(error);
    }

    /**
     * Idempotent: a mode is started only when none exists and finished only when one does, so
     * repeated clicks do not stack modes.
     */
    private void setActionModeActive(boolean active) {
        if (active && actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new CheckoutActionModeCallback());
        } else if (!active && actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public boolean isSectionLocked(String section) {
        return false;
    }

    @Override
    public void onItemClick(Object selections) {
        // The action mode is shown while at least one service is selected and closed once the
        // selection is empty.
        ArrayList<Object> items = new ArrayList<>(((ServiceListAdapter) getAdapter2()).getSelectedServices());
        setActionModeActive(items.size() > 0);
    }

    private void startCheckout() {
        ArrayList<Object> items = new ArrayList<>(((ServiceListAdapter) getAdapter2()).getSelectedServices());
        // Only the first selected service is checked out; the list is never empty here because the
        // checkout item exists only while something is selected.
        Service service = (Service) items.get(0);
        Intent checkoutIntent = POSCheckoutActivity.createIntentForProduct(getContext(), service.getProductID(), classType, appointment, enrollment);
        startActivity(checkoutIntent);
    }

    class CheckoutActionModeCallback implements ActionMode.Callback {

        private CheckoutActionModeCallback() {}

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The toolbar's tag holds the current mode, which other code can read from the
            // toolbar.
            final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTag(mode);

            StandaloneActionMode standaloneActionMode = (StandaloneActionMode) mode;

            try { // Fixes the width of the actionmode

                // Reads StandaloneActionMode's private context view by reflection and gives it the
                // action mode start margin and the toolbar's current width. If the field cannot be
                // found or read, the exception is printed and the default layout remains.
                Field mContextViewField = StandaloneActionMode.class.getDeclaredField("mContextView");
                if (mContextViewField != null && toolbar != null) {
                    mContextViewField.setAccessible(true);
                    View contextView = (View) mContextViewField.get(standaloneActionMode);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) contextView.getLayoutParams();

                    MarginLayoutParamsCompat.setMarginStart(marginLayoutParams, (int) getResources().getDimension(R.dimen.actionModeMargin));
                    marginLayoutParams.width = toolbar.getWidth();

                }

            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            MenuItem actionItem = menu.add(Menu.NONE, R.id.getclasses_checkout, 0, R.string.getclasses_checkout);
            //always show in the action bar
            MenuItemCompat.setShowAsAction(actionItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    return null;
                }

            }.execute();

            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                case R.id.getclasses_checkout:
                    // Runs before mode.finish, because finishing clears the adapter's selection,
                    // which startCheckout still needs to read.
                    startCheckout();
                    handled = true;
                    break;
            }
            // Every click ends the mode, so onDestroyActionMode runs even for items that were not
            // handled.
            mode.finish();
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((ServiceListAdapter) getAdapter2()).clearSelection();
            // Resetting the field lets setActionModeActive start a fresh mode on the next
            // selection.
            actionMode = null;
        }
    }
}
