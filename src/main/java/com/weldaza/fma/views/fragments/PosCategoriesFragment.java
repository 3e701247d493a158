/*
 * Shows the point-of-sale service categories in a sectioned list and opens the services screen for
 * the category the user taps. Categories come from AccountPresenter. loadCategories first shows
 * any categories the presenter already holds, then refreshes through onRefresh when the list is
 * stale or the arguments ask for it. onCategories fills the adapter and marks the list refreshed.
 * After a finished checkout, signalled by the host's fragment result 555, a success dialog is
 * shown first, and the category load waits until that dialog is dismissed.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.weldaza.fma.domain.view.AccountPresenter;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.adapters.ServiceCategoryAdapter;
import com.weldaza.fma.views.dialogs.SelfDismissDialog;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.domain.ServiceCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment which displays a list of all POS {@link ServiceCategory}.
 */
public class PosCategoriesFragment extends RecyclerListFragment implements
        AccountPresenter.CatalogListener,
        SectionedAdapter.ItemClickListener<ServiceCategory>,
        ClassBookingContract.BookingCallback {

    /**
     * Holds the checkout success dialog obtained in onResume. Dismissing it runs loadCategories.
     */
    private SelfDismissDialog categoriesAdapter;
    private AccountPresenter presenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A presenter already supplied by restoreState is kept. Only a missing one is created
        // here.
        if (presenter == null) {
            presenter = new AccountPresenter();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The dialog is obtained on every resume, with a dismiss listener that runs
        // loadCategories.
        categoriesAdapter = UiHelper.getOrCreateCheckoutSuccessDialog(getChildFragmentManager(), "CHECKOUT_SUCCESS_TAG", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadCategories();
            }
        });

        // Show the checkout success dialog when the activity reports a finished checkout
        if (((MainNavigationActivity) getActivity()).getFragmentResult() == 555) {
            // The host's result is set back to 0 so that the dialog appears only once per
            // checkout.
            categoriesAdapter.show(getChildFragmentManager(), "CHECKOUT_SUCCESS_TAG");
            ((MainNavigationActivity) getActivity()).setFragmentResult(0);
        } else {
            loadCategories();
        }
    }

    private void loadCategories() {
        // The listener is set on each load because onPause resets the presenter.
        presenter.setCatalogListener(this);
        boolean refreshItems = false;
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("POSCategoriesFragment.ARG_CLEAR_ITEMS")) {
            // Removing the key makes the forced refresh happen once, not on every later resume.
            arguments.remove("POSCategoriesFragment.ARG_CLEAR_ITEMS");
            refreshItems = true;
        }

        // Categories the presenter already holds are shown at once, so the list is filled while
        // any refresh runs.
        ServiceCategory[] categories = presenter.getCategories();
        if (categories != null && categories.length > 0) {
            showCategories(categories);
        }

        if (isStale() || refreshItems) {
            // The catalog is reset before onRefresh asks for fresh categories.
            presenter.resetCatalog();
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().dismissProgressDialog();
        presenter.reset();
    }

    @Override
    public void onRefresh() {
        // While a swipe refresh runs, its spinner stands in for the loading dialog.
        if (!isRefreshing()) {
            getDialogHelper().showLoadingDialog();
        }
        presenter.loadCategories();
        presenter.clearItems();
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> state = new HashMap<>();
        if (presenter != null) {
            state.put(presenter.getClass().getSimpleName(), presenter);
        }
        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> savedStateMap) {
        presenter = (AccountPresenter) savedStateMap.get(AccountPresenter.class.getSimpleName());
    }

    @Override
    public boolean isSectionLocked(String title) {
        return false;
    }


    @Override
    public void onCategories(ServiceCategory[] categories) {
        showCategories(categories);
        getDialogHelper().dismissProgressDialog();
        setRefreshing(false);
        // Records this load so that isStale can tell when the next refresh is due.
        markRefreshed();
    }

    @Override
    public void onCategoryItems(ServiceCategory category, List<CatalogItemOrPackageContainer> item) {

    }

    @Override
    public void onError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        setRefreshing(false);
        // Errors appear as a short toast, not as a dialog.
        Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(ServiceCategory data) {
        // Go to services
        Intent servicesIntent = new Intent(getContext(), POSServicesActivity.class);
        // One category id, 42096, is replaced by the category from
        // AccountPresenter.createAutopayCategory before it goes to the services screen. Any other
        // category is passed exactly as tapped.
        if (data.getId() == 42096) {
            servicesIntent.putExtra("POSServicesFragment.ARG_CATEGORY", AccountPresenter.createAutopayCategory());
        } else {
            servicesIntent.putExtra("POSServicesFragment.ARG_CATEGORY", data);
        }
        startActivity(servicesIntent);

    }

    private ServiceCategoryAdapter showCategories(ServiceCategory[] categories) {
        // Wraps the array in a separate ArrayList for the adapter.
        ArrayList<ServiceCategory> list = new ArrayList<>(Arrays.asList(categories));
        ServiceCategoryAdapter adapter = (ServiceCategoryAdapter) getAdapter2();
        if (adapter == null) {
            adapter = new ServiceCategoryAdapter(getActivity(), list);
            setAdapter(adapter);
            adapter.setItemClickListener(this);
        } else {
            // An existing adapter is cleared of its sections and refilled, so repeated loads
            // replace the rows instead of duplicating them.
            adapter.clearSections();
            adapter.addAll(list);
        }
        updateVisibility();

        return adapter;
    }
}
