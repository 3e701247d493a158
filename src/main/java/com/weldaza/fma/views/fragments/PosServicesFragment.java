/*
 * Lists sellable catalog items and packages and opens checkout or contract details when one is
 * tapped. The arguments choose the mode. A class type, appointment or enrollment shows a header
 * and loads only the items for that booking, and otherwise the items of a service category are
 * loaded. An AccountPresenter does the loading and answers through the CatalogListener callbacks,
 * which fill the adapter and end the loading state. The presenter can be carried across recreation
 * through saveState and restoreState.
 */
package com.weldaza.fma.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.AccountPresenter;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.views.ContractDetailsActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.adapters.CatalogItemAdapter;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.widgets.BookAndBuyHeader;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.ServiceCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.log.Logger;

public class PosServicesFragment extends RecyclerListFragment implements AccountPresenter.CatalogListener, SectionedAdapter.ItemClickListener<CatalogItemOrPackageContainer>, ClassBookingContract.BookingCallback {

    private ClassTypeObject classType;

    private ClassSchedule enrollment;

    private Appointment appointment;

    private ServiceCategory category;

    private AccountPresenter presenter;

    private BookAndBuyHeader header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pos_services, container, false);

        header = (BookAndBuyHeader) view.findViewById(R.id.item_header_info);

        Bundle args = getArguments();
        // With no arguments the three booking fields are cleared, and category keeps its current
        // value, which is null on a new fragment.
        if (args == null || args.isEmpty()) {
            classType = null;
            enrollment = null;
            appointment = null;

        } else {
            // These keys must match the ones the caller used when filling the bundle.
            classType = args.getParcelable("POSServicesFragment.ARG_CLASS");
            appointment = args.getParcelable("POSServicesFragment.ARG_APPOINTMENT");
            enrollment = args.getParcelable("POSServicesFragment.ARG_ENROLLMENT");
            category = args.getParcelable("POSServicesFragment.ARG_CATEGORY");
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A presenter handed in through restoreState is kept. A new one is built only when none
        // is set.
        if (presenter == null) {
            presenter = new AccountPresenter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The catalog listener is set again on each resume, after onPause has called reset on the
        // presenter.
        presenter.setCatalogListener(this);

        Bundle args = getArguments();
        boolean clear = false;
        // The clear flag is removed once it is read, so it forces a reload only on the first
        // resume after it was set.
        if (args != null && args.containsKey("POSServicesFragment.ARG_CLEAR_ITEMS")) {
            args.remove("POSServicesFragment.ARG_CLEAR_ITEMS");
            clear = true;
        }

        // Load views
        if (isStale() || clear) {
            // Reloads only when the list is stale or the clear flag was present. Otherwise the
            // adapter keeps what it already shows.
            presenter.resetCatalog();
            onRefresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.reset();
    }

    @Override
    public void onRefresh() {
        // Called for its side effect: it creates and attaches the adapter on first use.
        getAdapter();
        setLoading(true);

        presenter.resetCatalog();
        // Booking mode loads through showContent, which also sets up the header. Category mode
        // asks the presenter directly.
        if (hasArguments()) {
            showContent();
        } else {
            presenter.loadCategoryItems(category);
        }
    }

    private void setLoading(boolean showLoading) {
        setRefreshing(showLoading);
        setFetching(showLoading);
        updateVisibility();
    }

    private void showContent() {
        // showContent is reached only when hasArguments is true, so in practice the header is made
        // visible here.
        header.setVisibility(hasArguments() ? View.VISIBLE : View.GONE);
        header.inflate();
        initHeader();
        getAdapter().setHeadersEnabled(false);

        // Exactly one load call is made, with class type taking priority over appointment and
        // appointment over enrollment. initHeader uses the same order.
        if (classType != null) {
            presenter.loadClassPackages(classType);
        } else if (appointment != null) {
            presenter.loadForAppointment(appointment);
        } else if (enrollment != null) {
            presenter.loadForSchedule(enrollment);
        }
    }

    /**
     * Creates the adapter once, with an empty list, and registers this fragment as its click
     * listener. Later calls get the same instance back from getAdapter2.
     */
    public CatalogItemAdapter getAdapter() {
        CatalogItemAdapter adapter = (CatalogItemAdapter) getAdapter2();
        if (adapter == null) {
            adapter = new CatalogItemAdapter(getActivity(), Application.getInstance().getSessionManager(), new ArrayList<CatalogItemOrPackageContainer>());
            setAdapter(adapter);
            adapter.setItemClickListener(this);
        }
        return adapter;
    }

    //region View Implementation

    @Override
    public void onCategories(ServiceCategory[] categories) {
        // nothing for now
    }

    @Override
    public void onCategoryItems(ServiceCategory category, List<CatalogItemOrPackageContainer> catalogList) {
        Logger.debug("Finished call for category (%1$s), with list item of %2$d", category.getName(), catalogList.size());

        CatalogItemAdapter adapter = getAdapter();
        // Sections are cleared before adding, so each result replaces the list rather than
        // appending to it.
        adapter.clearSections();
        adapter.addAll(catalogList);

        setLoading(false);
        // Pairs with the isStale check in onResume, which decides whether the next resume reloads.
        markRefreshed();
    }

    @Override
    public void onError(Exception error) {
        // An error ends the loading state and shows a short toast. The adapter keeps whatever it
        // already held.
        setLoading(false);

        Toast.makeText(getContext(), R.string.generic_error_message, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region Adapter
    @Override
    public void onItemClick(CatalogItemOrPackageContainer container) {
        CatalogItem item = container.getItem();
        CatalogPackage catalogPackage = container.getPackage();

        // A plain item goes to checkout. A package goes to contract details when it is a contract
        // and to checkout otherwise. The booking fields are passed along and may be null, and a
        // container holding neither an item nor a package does nothing.
        if (item != null) {
            Intent intent = POSCheckoutActivity.createIntentForService(getContext(), item, classType, appointment, enrollment);
            startActivity(intent);
        } else if (catalogPackage != null) {
            if (catalogPackage.isContract()) {
                startActivity(ContractDetailsActivity.createIntent(getContext(), container.getPackage()));
            } else {
                Intent intent = POSCheckoutActivity.createIntentForPackage(getContext(), catalogPackage, classType, appointment, enrollment);
                startActivity(intent);
            }
        }
    }

    //endregion

    //region PresenterContainer
    @Override
    public boolean isSectionLocked(String key) {
        return false;
    }

    @Override
    public Map<String, Object> saveState() {
        // Keyed by simple class name, which is the same key restoreState reads back.
        Map<String, Object> map = new HashMap<>();
        if (presenter != null) {
            // Keyed by the presenter's simple class name, which restoreState reads back as the
            // AccountPresenter key.
            map.put(presenter.getClass().getSimpleName(), presenter);
        }

        return map;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> map) {
        // A map without that key sets presenter to null. onViewCreated then builds a new one if it
        // runs after this.
        presenter = (AccountPresenter) map.get(AccountPresenter.class.getSimpleName());
    }


    //endregion

    //region Helpers

    private boolean hasArguments() {
        // Booking mode applies when any one of the three booking fields is set.
        return classType != null || appointment != null || enrollment != null;
    }

    private void initHeader() {
        if (classType != null) {
            header.initWithClass(classType);
        } else if (appointment != null) {
            header.initWithAppointment(appointment);
        } else if (enrollment != null) {
            header.initWithEnrollment(enrollment);
        }
    }

    //endregion


    //region Unsupported

    @Override
    protected void onLoadMore() {
        // This would reload the same category, but canLoadMore returns false.
        presenter.loadCategoryItems(category);
    }

    @Override
    protected boolean canLoadMore() {
        return false;
    }

    //endregion
}
