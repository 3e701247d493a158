/*
 * Lists the user's saved payment cards and lets them add or delete cards, with AccountPresenter
 * doing the loading and removal. Card data lives in paymentState, which onCreate reads back and
 * onSaveInstanceState writes out, while saveState and restoreState carry the presenter itself.
 * populateCards drives the screen. With no configuration it asks the presenter, and
 * onPaymentConfiguration stores the result and calls populateCards again to build the adapter or
 * refresh it. Listeners are registered in onResume and the presenter is reset in onPause.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.domain.view.AccountPresenter;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.util.ViewStateHolder;
import com.weldaza.fma.views.AddPaymentCardActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.PaymentMethodAdapter;
import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.weldaza.fma.views.fragments.dialogs.CardInfoDialog;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.connect.utils.CollectionUtils;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentCardsFragment extends RecyclerListFragment implements AccountPresenter.BillingInfoCallback,
        AccountPresenter.AccountPresenterListener,
        ClassBookingContract.BookingCallback {

    /**
     * Built once in populateCards. Later configuration loads only replace its methods and notify
     * it.
     */
    private PaymentMethodAdapter adapter2;
    private SwipeRefreshLayout refreshLayout;
    private AccountPresenter presenter;
    /**
     * Holds the payment configuration and its method list. onBillingInfoRemoved edits this same
     * list, and populateCards pushes it into the adapter.
     */
    private ViewStateHolder paymentState;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the card state that onSaveInstanceState stored under
        // ViewStateHolder.STATE_KEY.
        paymentState = ViewStateHolder.fromBundle(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pos_cc_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A presenter already supplied by restoreState is kept. Only a missing one is created
        // here.
        if (presenter == null) {
            presenter = new AccountPresenter();
        }

        // refreshLayout is looked up before super.onViewCreated runs, so it is already set if the
        // base class calls updateVisibility from there.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This reset pairs with registerListeners in onResume.
        presenter.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerListeners();
        // When the host reports fragment result 4095, the cached card state is dropped, so
        // populateCards fetches the configuration again. The result is set back to 0 so this
        // happens only once.
        if (((MainNavigationActivity) getActivity()).getFragmentResult() == 4095) {
            paymentState.reset();
            ((MainNavigationActivity) getActivity()).setFragmentResult(0);
        }
        populateCards();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 444 is the request code passed when starting AddPaymentCardActivity. Only a successful
        // add reloads the configuration, and its callback then refreshes the list.
        if (requestCode == 444) {
            if (resultCode == Activity.RESULT_OK) {
                getDialogHelper().showLoadingDialog();
                presenter.loadPaymentConfiguration();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(ViewStateHolder.STATE_KEY, paymentState.toBundle());
    }

    /**
     * With no configuration, fetch it. onPaymentConfiguration then calls back here. With an
     * attached adapter, swap in the methods. Otherwise build the adapter once.
     */
    private void populateCards() {
        if (paymentState.getPaymentConfiguration() == null) {
            getDialogHelper().showLoadingDialog();
            presenter.loadPaymentConfiguration();
        } else if (adapter2 != null && getRecyclerView().getAdapter() != null) {
            adapter2.setMethods(paymentState.getPaymentMethods());
            adapter2.notifyDataSetChanged();
        } else {
            adapter2 = new PaymentMethodAdapter(
                    paymentState.getPaymentConfiguration(),
                    new PaymentMethodAdapter.PaymentMethodClickListener() {
                        @Override
                        public void onMethodSelected(final PaymentMethod method) {
                            // Tapping a card opens a delete confirmation whose wording depends on
                            // whether the card is a subscriber card. Confirming shows the loading
                            // dialog and asks the presenter to remove the card; the answer arrives
                            // in onBillingInfoRemoved.
                            BaseDialogFragment dialog = UiHelper.getOrCreateDeleteCardDialog(
                                    getChildFragmentManager(), "DeletePaymentCardDialog", CartItemUtil.isSubscriberCard(method), getResources(), new BaseDialogFragment.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClick(BaseDialogFragment dialog, View v) {
                                            dialog.dismiss();
                                            getDialogHelper().showLoadingDialog();
                                            presenter.removeBillingInfo(method);
                                        }
                                    });

                            dialog.showDialog(getChildFragmentManager());
                        }
                    }, new PaymentMethodAdapter.ActionListener() {
                        @Override
                        public void onAddCardClick() {
                            // The request code 444 used here is the one onActivityResult checks.
                            startActivityForResult(AddPaymentCardActivity.createIntent(getActivity(), paymentState.getPaymentConfiguration(), false), 444);
                        }

                        @Override
                        public void onInfoClick() {
                            // A card info dialog already present under this tag is shown again
                            // rather than a second one being created.
                            CardInfoDialog cardInfoDialog = (CardInfoDialog) getChildFragmentManager().findFragmentByTag("CARD_INFO_DIALOG_TAG");
                            if (cardInfoDialog == null) {
                                cardInfoDialog = (CardInfoDialog) CardInfoDialog.newInstance(paymentState.getPaymentConfiguration())
                                        .setTitleRes(R.string.accepted_here_title)
                                        .setPositiveButtonTextRes(android.R.string.ok);
                            }
                            cardInfoDialog.show(getChildFragmentManager(), "CARD_INFO_DIALOG_TAG");
                        }
                    });
            setAdapter(adapter2);
        }
    }

    private void registerListeners() {
        // Each interface has its own setter, because this fragment implements
        // both.
        presenter.setPaymentConfigCallback(this);
        presenter.setBillingInfoCallback(this);
    }

    private boolean isCardListEmpty() {
        // A missing adapter counts as empty, so the swipe layout stays hidden until the cards have
        // been built.
        return adapter2 == null || adapter2.getItemCount() <= 0;
    }

    @Override
    protected void updateVisibility() {
        refreshLayout.setVisibility(isCardListEmpty() ? View.GONE : View.VISIBLE);

        super.updateVisibility();
    }

    @Override
    public void onRefresh() {
        // A swipe refresh reloads without the loading dialog. onPaymentConfiguration turns the
        // spinner off.
        presenter.loadPaymentConfiguration();
    }

    @Override
    public void onBillingInfoRemoved(long paymentMethodId) {
        // The removed card is looked up by id in the cached list. With no match, only the progress
        // dialog is dismissed.
        PaymentMethod deletedMethod = CollectionUtils.findById(paymentState.getPaymentMethods(), paymentMethodId);
        getDialogHelper().dismissProgressDialog();
        if (deletedMethod != null) {
            // remove from both the adapter and list
            paymentState.getPaymentMethods().remove(deletedMethod);
            // The card is removed from both paymentState and the adapter, so a later setMethods in
            // populateCards does not bring it back.
            adapter2.removeMethod(deletedMethod);
            updateVisibility();
        }
    }

    @Override
    public void onPaymentConfiguration(PaymentConfiguration payment) {
        getDialogHelper().dismissProgressDialog();
        setRefreshing(false);
        paymentState.setPaymentConfiguration(payment);
        // The cached method list is replaced by the one in the new configuration. populateCards
        // then takes its refresh or build branch instead of fetching again.
        paymentState.setPaymentMethods((ArrayList) payment.getPaymentMethods());
        populateCards();
    }

    @Override
    public void onPaymentError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error);
    }

    @Override
    public void onError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error);
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> state = new HashMap<>();
        // The presenter is stored under its class's simple name. restoreState reads it back using
        // AccountPresenter's simple name.
        state.put(presenter.getClass().getSimpleName(), presenter);
        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> savedStateMap) {
        presenter = (AccountPresenter) savedStateMap.get(AccountPresenter.class.getSimpleName());
    }
}
