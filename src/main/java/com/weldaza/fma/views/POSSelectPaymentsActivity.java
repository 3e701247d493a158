/*
 * Receives a ViewStateHolder as a Bundle and edits its cart balance while the user picks or adds a
 * credit card. It hands the state back as its result. The adapter gets the holder and the
 * cardAmount total, and reports picks through onSelectionChanged, which drops other cards'
 * payments. A card added on AddPaymentCardActivity returns through onActivityResult and is chosen
 * the same way for the same amount. The state survives recreation through onSaveInstanceState.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.weldaza.fma.util.CartBalance;
import com.weldaza.fma.util.ViewStateHolder;
import com.weldaza.fma.views.adapters.CreditCardSelectAdapter;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.connect.utils.CollectionUtils;

import java.math.BigDecimal;

/**
 * Lets the user pick the credit card that pays what the checkout's balance still owes after gift
 * cards and account credit, or add a card. Done returns the changed view state as EXTRA_STATE.
 */
public class POSSelectPaymentsActivity extends FMAActionBarActivity implements CreditCardSelectAdapter.SelectionListener {

    /**
     * One key serves the launch intent, the returned result and the saved instance state.
     */
    public static final String EXTRA_STATE = "POSSelectPaymentsActivity.EXTRA_STATE";
    private static final int REQUEST_ADD_CARD = 444;

    private ViewStateHolder viewStateHolder;
    private CreditCardSelectAdapter adapter;

    /**
     * The holder is copied into a Bundle now, so later changes to it do not reach this screen.
     */
    public static Intent createIntent(Context context, ViewStateHolder viewStateHolder) {
        return new Intent(context, POSSelectPaymentsActivity.class).putExtra(EXTRA_STATE, viewStateHolder.toBundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold toolbar, payment_methods, add_payment_method and done, which
        // onCreate looks up.
        setContentView(R.layout.activity_pos_select_payments);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Saved state comes first, so a recreated screen keeps the choices made since launch
        // rather than the launch state.
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(EXTRA_STATE)
                : getIntent().getBundleExtra(EXTRA_STATE);
        viewStateHolder = new ViewStateHolder(state);

        adapter = new CreditCardSelectAdapter(viewStateHolder, cardAmount(), this);
        RecyclerView list = (RecyclerView) findViewById(R.id.payment_methods);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.add_payment_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(AddPaymentCardActivity.createIntent(POSSelectPaymentsActivity.this,
                        viewStateHolder.getPaymentConfiguration(), false), REQUEST_ADD_CARD);
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Done sets a result; leaving by back or up finishes with RESULT_CANCELED and
                // no state.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_STATE, viewStateHolder.toBundle()));
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(EXTRA_STATE, viewStateHolder.toBundle());
    }

    /** What a card pays: the balance still owed plus what the cards already chosen pay. */
    private BigDecimal cardAmount() {
        // Example: 20.00 still owed plus a chosen card paying 50.00 gives 70.00, what a single
        // card pays in place of the current one.
        CartBalance balance = viewStateHolder.getCartBalance();
        BigDecimal amount = balance.getRemaining();
        for (PaymentMethod method : CollectionUtils.getPaymentMethodsOfType(balance.getAppliedPaymentMethods(), "CreditCard")) {
            amount = amount.add(balance.getAppliedAmount(method));
        }
        return amount;
    }

    @Override
    public void onSelectionChanged(boolean selected, PaymentMethod method) {
        // One card pays: choosing a card drops the payment of the card chosen before. In a
        // contract that needs one, it is also the autopay card.
        if (selected) {
            if (CollectionUtils.requiresContractPaymentMethod(viewStateHolder.getCart())) {
                CollectionUtils.getCartPackage(viewStateHolder.getCart()).setContractPaymentMethod(method);
            }
            // Only credit card payments are dropped; payments of other types stay applied.
            CartBalance balance = viewStateHolder.getCartBalance();
            for (PaymentMethod other : CollectionUtils.getPaymentMethodsOfType(balance.getAppliedPaymentMethods(), "CreditCard")) {
                if (!other.equals(method)) {
                    balance.removePayment(other);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK) {
            // The extra key must match the one the add-card screen puts in its result.
            PaymentMethod method = EventSerializer.deserialize(data.getStringExtra("ADD_CARD_EXTRA"), PaymentMethod.class);
            if (method != null) {
                // Measured before onSelectionChanged drops the earlier card, so it still includes
                // what that card paid; the new card takes over that share.
                BigDecimal amount = cardAmount();
                onSelectionChanged(true, method);
                // A card already in the list is not added twice.
                viewStateHolder.addPaymentMethod(method);
                viewStateHolder.getCartBalance().applyPayment(method, amount);
                // The adapter is reloaded from the holder and given the new amount before it
                // redraws.
                adapter.loadConfiguration(viewStateHolder);
                adapter.setAmount(amount);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves as back, so it returns no result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
