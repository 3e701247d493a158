/*
 * Lets the user review and adjust a contract package before signing, keeping a server-side cart in
 * step with the screen. A fresh launch decodes the catalog package from the intent and shows it at
 * once from catalog pricing. initCart then resets the cart, loads the payment configuration and
 * adds the package, after which bindContract redraws from the cart's pricing. A start date change
 * updates both package copies and saves the cart before rebinding. The packages and configuration
 * survive recreation through saved state, and the cart is abandoned on destroy unless state was
 * saved.
 */
package com.weldaza.fma.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.FeatureFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.weldaza.fma.views.dialogs.DatePickerDialogFragment2;
import com.weldaza.fma.views.listrow.SimplePricingListRowView;
import com.weldaza.fma.views.widgets.MiniContractSummaryView;
import com.weldaza.fma.views.widgets.custom.TotalsRowView;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.PaymentApi;
import com.mindbodyonline.android.api.sales.model.HttpResponseMessage;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.pos.AddPackageToCartRequest;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartAbandonReason;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.api.sales.utils.ContractApiUtils;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.encoding.BundleEncoder;
import com.mindbodyonline.android.util.time.FastDateFormat;
import com.mindbodyonline.connect.utils.ErrorCodeParser;
import com.mindbodyonline.connect.utils.CollectionUtils;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ContractDetailsActivity is designed to be launched as one step in the in-app purchase flow.  It allows the
 * user to configure their membership details.  If the configured membership option is a contract,
 * then the contract can be modified; for instance by changing the start date.
 */
public class ContractDetailsActivity extends FMAActionBarActivity {

    /**
     * Saved-state key for the catalog package. BUNDLE_KEY_CONTRACT holds the catalog package in
     * the intent but the cart package in saved state.
     */
    private static final String BUNDLE_KEY_ORIGINAL_CATALOGPACKAGE = "BUNDLE_KEY_ORIGINAL_CATALOGPACKAGE";
    private static final String BUNDLE_KEY_CONTRACT = "BUNDLE_KEY_CONTRACT";
    private static final String SAVED_INSTANCE_STATE_PAYMENT_CONFIGURATION = "SAVED_INSTANCE_STATE_PAYMENT_CONFIGURATION";
    /**
     * Tag under which the today's-total dialog is registered, so initTotalDialog can reuse an
     * instance the fragment manager kept.
     */
    private static final String TODAYS_TOTAL_DIALOG_TAG = "TODAYS_TOTAL_DIALOG_TAG";
    /**
     * Set in initCart or restored from saved state; until then it is null and is passed as null to
     * the summary and totals views.
     */
    private PaymentConfiguration paymentConfiguration;
    /**
     * Server cart copy of the package. It is null until addPackageToCart answers, and both button
     * handlers ignore clicks while it is null.
     */
    private CartPackage cartPackage;
    /**
     * Package decoded from the intent. After a date change its contract template dates are kept
     * equal to those of the cart copy.
     */
    private CatalogPackage catalogPackage;

    @NonNull
    private View descriptionLabel;
    @NonNull
    private TextView descriptionText;
    @NonNull
    private TextView paymentStartDateText;
    @NonNull
    private TotalsRowView totalsRow;
    @NonNull
    private View changeDateButton;
    @NonNull
    private MiniContractSummaryView miniSummary;
    @NonNull
    private ViewGroup itemsList;
    @NonNull
    private View nextButton;
    private DialogHelper dialogHelper;
    private BaseDialogFragment totalDialog;

    /**
     * Cleared in onSaveInstanceState so that recreation does not abandon the cart the new instance
     * restores; onCreate sets it back to true.
     */
    private boolean shouldAbandonCart;

    /**
     * Serializes with EventSerializer and then BundleEncoder; onCreate reverses both steps, so the
     * two must stay paired.
     */
    public static Intent createIntent(Context context, final CatalogPackage catalogPackage) {
        Intent intent = new Intent(context, ContractDetailsActivity.class);
        intent.putExtra(BUNDLE_KEY_CONTRACT, BundleEncoder.encode(EventSerializer.serialize(catalogPackage)));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_details);
        shouldAbandonCart = true;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        descriptionLabel = findViewById(R.id.contract_details_description_label);
        descriptionText = (TextView) findViewById(R.id.contract_description);
        paymentStartDateText = (TextView) findViewById(R.id.contract_details_payment_start_date);
        totalsRow = (TotalsRowView) findViewById(R.id.contract_details_totals_row);
        initTotalDialog();


        changeDateButton = findViewById(R.id.contract_details_button_change_date);
        changeDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker edits the cart's template, so it does nothing before the cart exists.
                if (cartPackage == null) {
                    return;
                }
                // The picker opens on the prorate date if one is set, else on the start date, else
                // on today.
                Calendar cal = Calendar.getInstance();
                Date initialDate = cartPackage.getCatalogPackage().getContractTemplate().getProrateDate();
                if (initialDate == null) {
                    initialDate = cartPackage.getCatalogPackage().getContractTemplate().getStartDate();
                }
                if (initialDate != null) {
                    cal.setTime(initialDate);
                }

                getDialogHelper().showExpirationDatePicker(R.string.contract_select_start_date, 0, 1, cal,
                        DatePickerDialogFragment2.FLAG_MONTH | DatePickerDialogFragment2.FLAG_YEAR | DatePickerDialogFragment2.FLAG_DAY,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // The time is cleared before the day is set, so the equality check
                                // below compares whole days.
                                Calendar cal = Calendar.getInstance();
                                CalendarHelper.clearTime(cal);
                                cal.set(year, monthOfYear, dayOfMonth);
                                Date startDate = ((Calendar) cal.clone()).getTime();

                                // If the computed start differs from the picked day, the picked
                                // day is kept as the prorate date. For example, if the 10th is
                                // picked and the start comes back as the 1st of the next month,
                                // prorate is the 10th and start is the 1st. Equal dates leave
                                // prorate null.
                                startDate = ContractApiUtils.calculateStartDate(cartPackage.getCatalogPackage().getContractTemplate(), startDate);
                                Date prorateDate = cal.getTime().equals(startDate) ? null : cal.getTime();

                                cartPackage.getCatalogPackage().getContractTemplate().setProrateDate(prorateDate);
                                cartPackage.getCatalogPackage().getContractTemplate().setStartDate(startDate);

                                // The catalog copy is updated too, because it is what bindContract
                                // reads and what onSaveInstanceState stores.
                                catalogPackage.getContractTemplate().setProrateDate(prorateDate);
                                catalogPackage.getContractTemplate().setStartDate(startDate);

                                final int siteId = Application.getInstance().getSessionManager().getSiteId();

                                // The loading dialog is dismissed in handleCartPackage on success
                                // or by errorListener on failure.
                                getDialogHelper().showLoadingDialog();
                                PaymentApi.saveCartPackage(siteId, cartPackage, new Response.Listener<CartPackage>() {
                                    @Override
                                    public void onResponse(CartPackage response) {
                                        handleCartPackage(response);
                                    }

                                    void handleCartPackage(final CartPackage cartPackage) {
                                        bindContract(cartPackage, catalogPackage);
                                        getDialogHelper().dismissProgressDialog();
                                    }
                                }, errorListener);
                            }
                        });
            }
        });
        miniSummary = (MiniContractSummaryView) findViewById(R.id.contract_details_mini_summary);
        itemsList = (ViewGroup) findViewById(R.id.contract_details_items_list);

        nextButton = findViewById(R.id.contract_details_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contracts with configured text go through the terms screen first; all others go
                // straight to signature. Both screens receive the cart package.
                if (cartPackage != null) {
                    if (cartPackage.getCatalogPackage().getContractTemplate().isContractTextConfigured()) {
                        startActivity(ContractTermsConditionsActivity.newIntent(ContractDetailsActivity.this,
                                cartPackage));
                    } else {
                        startActivity(ContractSignatureActivity.newIntent(ContractDetailsActivity.this, cartPackage));
                    }
                }
            }
        });
        // These locals shadow the fields until bindContract stores them.
        CartPackage cartPackage = null;
        CatalogPackage catalogPackage = null;
        // After recreation, both packages and the payment configuration come from saved state;
        // otherwise only the catalog package is read, from the intent.
        if (savedInstanceState != null) {
            cartPackage = EventSerializer.deserialize(
                    BundleEncoder.decode(savedInstanceState.getString(BUNDLE_KEY_CONTRACT)),
                    CartPackage.class);
            catalogPackage = EventSerializer.deserialize(
                    BundleEncoder.decode(savedInstanceState.getString(BUNDLE_KEY_ORIGINAL_CATALOGPACKAGE)),
                    CatalogPackage.class);
            paymentConfiguration = EventSerializer
                    .deserialize(savedInstanceState.getString(SAVED_INSTANCE_STATE_PAYMENT_CONFIGURATION),
                            PaymentConfiguration.class);

        } else if (getIntent().hasExtra(BUNDLE_KEY_CONTRACT)) {
            catalogPackage = EventSerializer.deserialize(BundleEncoder.decode(getIntent()
                    .getStringExtra(BUNDLE_KEY_CONTRACT)), CatalogPackage.class);
        }
        // Without a cart, catalog values are shown now and the cart is built, including after a
        // recreation that happened before the cart arrived. With both packages, the restored cart
        // is redrawn without a server call. Any other case, such as a package without a contract
        // template, throws.
        if (cartPackage == null && catalogPackage != null && catalogPackage.getContractTemplate() != null) {
            bindContract(null, catalogPackage);
            initCart(catalogPackage);
        } else if (cartPackage != null && catalogPackage != null) {
            bindContract(cartPackage, catalogPackage);
        } else {
            throw new IllegalArgumentException("You must pass a valid contract to the intent");
        }

    }

    /**
     * Reuses a dialog the fragment manager kept across recreation, otherwise builds a new one; it
     * is shown when the totals label is tapped.
     */
    private void initTotalDialog() {
        totalDialog = (BaseDialogFragment) getSupportFragmentManager().findFragmentByTag(TODAYS_TOTAL_DIALOG_TAG);
        if (totalDialog == null) {
            totalDialog = new BaseDialogFragment<>().setTag(TODAYS_TOTAL_DIALOG_TAG)
                    .setMessageRes(R.string.total_dialog_message)
                    .setPositiveButtonTextRes(android.R.string.ok);
        }
    }

    /**
     * Can run with a null cart, showing catalog pricing, and runs again each time a cart arrives.
     * Each run rebuilds the item rows rather than appending to them.
     */
    public void bindContract(CartPackage cartPackage, @NonNull final CatalogPackage catalogPackage) {
        this.cartPackage = cartPackage;
        this.catalogPackage = catalogPackage;

        final Locale locale = LocationMBOSettings.getLocale(SessionManager.getInstance(this).getStudioLocale());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(catalogPackage.getName());
        }

        ContractItemMetadataTemplate contractTemplate = catalogPackage.getContractTemplate();
        if (contractTemplate != null) {
            String description = contractTemplate.getDescription();
            // Falls back to the package name; the label and the text are hidden only when both are
            // empty.
            if (TextUtils.isEmpty(description)) {
                description = catalogPackage.getName();
            }
            descriptionText.setText(description);
            descriptionLabel.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            descriptionText.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

            // The monthly rate comes from the cart's autopay price once a cart exists, otherwise
            // from the catalog.
            BigDecimal monthlyRate = cartPackage == null ? catalogPackage.getPricing().getAutopayPrice() : cartPackage
                    .getPricing().getAutopayPrice();
            miniSummary.setContractTemplate(contractTemplate, monthlyRate, locale, paymentConfiguration);
            // The shown start prefers the prorate date over the start date and is formatted as
            // MM/dd/yyyy, or is empty when both dates are null.
            Date paymentStartDate = contractTemplate.getProrateDate();
            if (paymentStartDate == null) {
                paymentStartDate = contractTemplate.getStartDate();
            }
            String paymentStartDateString = paymentStartDate != null ? FastDateFormat.getInstance("MM/dd/yyyy").format(
                    paymentStartDate) : "";
            paymentStartDateText.setText(getString(R.string.contract_starts, paymentStartDateString));

            // Marks the terms as accepted on the in-memory template on every bind.
            contractTemplate.setAgreementTermsAccepted(true);
        }

        boolean hasItems = CollectionUtils.isNotEmpty(catalogPackage.getItems());
        // The start type is read only from the cart, so it is empty before a cart exists. The
        // change-date button shows only when the feature flag is on, there is at least one item,
        // and the start type is not SpecificDate.
        String contractStartType = (cartPackage != null ? cartPackage.getCatalogPackage().getContractTemplate()
                .getStartType() : "");
        changeDateButton
                .setVisibility(FeatureFlags.changeDateEnabled && hasItems && !"SpecificDate".equals(contractStartType) ? View.VISIBLE : View.GONE);

        // Without a cart, totals come from catalog prices with zero tax and a discount of base
        // price minus discount price, floored at zero. For example, base 100 and discount price 80
        // give a discount of 20, while a discount price of 120 gives 0. With a cart, every value,
        // including the discount, comes from cart pricing.
        BigDecimal purchasingPrice = cartPackage != null ? cartPackage.getPricing().getPurchasingPrice()
                : catalogPackage.getPricing().getDiscountPrice();
        BigDecimal askingPrice = cartPackage != null ? cartPackage.getPricing().getAskingPrice() : catalogPackage
                .getPricing().getBasePrice();
        BigDecimal tax = cartPackage != null ? cartPackage.getPricing().getTax() : BigDecimal.ZERO;
        BigDecimal discount = askingPrice.subtract(purchasingPrice);
        if (cartPackage != null) {
            discount = cartPackage.getPricing().getDiscount();
        } else {
            discount = (discount.compareTo(BigDecimal.ZERO) > 0) ? discount : BigDecimal.ZERO;
        }

        totalsRow.setTotals(purchasingPrice, askingPrice, tax, discount, BigDecimal.ZERO, BigDecimal.ZERO,
                paymentConfiguration);
        // The info icon and the today's-total dialog apply only once a cart exists and the package
        // has one-time items.
        final boolean hasOneTimeItems = cartPackage != null && CartItemUtil.hasOneTimeItems(catalogPackage);
        totalsRow.setInfoIcon(hasOneTimeItems);
        if (hasOneTimeItems) {
            totalsRow.getTodaysTotalLabel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    totalDialog.showDialog(getSupportFragmentManager());
                }
            });
        }
        // Earlier rows are removed first, because bindContract runs more than once.
        itemsList.removeAllViews();
        LinearLayout itemsListContainer = new LinearLayout(this);
        itemsListContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        itemsListContainer.setOrientation(LinearLayout.VERTICAL);
        for (CatalogItem item : catalogPackage.getItems()) {
            addItemRow(itemsListContainer, item);
        }
        itemsList.addView(itemsListContainer);
    }

    /**
     * Chains three server calls, each started from the previous success: abandon the current cart
     * as a reset, fetch the payment configuration, then add the package. Any failure goes to
     * errorListener, which dismisses the loading dialog; a failure of the final add also hides
     * Next, since there is no cart to continue with.
     */
    private void initCart(@NonNull CatalogPackage catalogPackage) {
        getDialogHelper().showLoadingDialog();
        final int siteId = Application.getInstance().getSessionManager().getSiteId();
        final AddPackageToCartRequest addRequest = new AddPackageToCartRequest();
        addRequest.setCatalogPackage(catalogPackage);

        PaymentApi.abandonCart(siteId, new CartAbandonReason().setAsReset("Contract details initialization"),
                new Response.Listener<HttpResponseMessage>() {
                    @Override
                    public void onResponse(HttpResponseMessage response) {
                        handleResponseMessage(response);
                    }

                    void handleResponseMessage(final HttpResponseMessage response) {
                        PaymentApi.getPaymentConfiguration(siteId, new Response.Listener<PaymentConfiguration>() {
                            @Override
                            public void onResponse(PaymentConfiguration response) {
                                handlePaymentConfiguration(response);
                            }

                            void handlePaymentConfiguration(final PaymentConfiguration paymentConfiguration) {
                                // Stored before the add, so the bind that follows shows totals
                                // with this configuration.
                                ContractDetailsActivity.this.paymentConfiguration = paymentConfiguration;
                                PaymentApi.addPackageToCart(siteId, addRequest,
                                        new Response.Listener<CartPackage>() {
                                            @Override
                                            public void onResponse(CartPackage response) {
                                                handleCartPackage(response);
                                            }

                                            void handleCartPackage(final CartPackage cartPackage) {
                                                bindContract(cartPackage, ContractDetailsActivity.this.catalogPackage);
                                                getDialogHelper().dismissProgressDialog();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                nextButton.setVisibility(View.GONE);
                                                errorListener.onErrorResponse(error);
                                            }
                                        });
                            }
                        }, errorListener);
                    }
                }, errorListener);
    }


    /**
     * Adds a divider before every row except the first. An item reads as recurring only when its
     * ContractItem metadata has IsAutoPayItem equal to true, ignoring case; missing metadata or
     * any other value reads as one-time.
     */
    private void addItemRow(ViewGroup itemsListContainer, CatalogItem item) {
        if (itemsListContainer.getChildCount() != 0) {
            itemsListContainer.addView(UiHelper.createDividerView(this));
        }
        SimplePricingListRowView pricingRow = new SimplePricingListRowView(itemsListContainer.getContext());

        final ItemMetadataTemplate template = ContractApiUtils.findItemMetadata(item,
                "ContractItem");
        String formattedPrice = template != null
                && Boolean.TRUE.toString().equalsIgnoreCase(ContractApiUtils.getMetadataValue(template, "IsAutoPayItem"))
                ? getString(R.string.recurring_subtext)
                : getString(R.string.onetime_subtext);

        pricingRow.setPricingData(item.getName(), null, formattedPrice);
        itemsListContainer.addView(pricingRow);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cart is written only once it exists, while the catalog package and the configuration
        // are always written.
        if (cartPackage != null) {
            outState.putString(BUNDLE_KEY_CONTRACT, BundleEncoder.encode(EventSerializer.serialize(cartPackage)));
        }
        outState.putString(BUNDLE_KEY_ORIGINAL_CATALOGPACKAGE,
                BundleEncoder.encode(EventSerializer.serialize(catalogPackage)));
        // The payment configuration is stored without BundleEncoder, matching how onCreate reads
        // it back.
        outState.putString(SAVED_INSTANCE_STATE_PAYMENT_CONFIGURATION,
                EventSerializer.serialize(paymentConfiguration));
        shouldAbandonCart = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled the same way as Back.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fire-and-forget abandon with no listeners, using the site id taken from the session
        // contact.
        if (shouldAbandonCart) {
            // Abandon cart if changes haven't been saved
            PaymentApi.abandonCart(Integer.valueOf(Application.getInstance().getSessionManager().getContact()
                    .getSiteid()), new CartAbandonReason(), null, null);
        }
    }

    /**
     * Shared failure handler. It first dismisses the progress dialog, then shows the exception
     * message if there is one, else a message parsed from the network response, else a generic
     * error with the stack trace.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            getDialogHelper().dismissProgressDialog();
            if (e.getMessage() != null) {
                getDialogHelper().showErrorDialog(e.getMessage(), e.getCause());
            } else if (e.networkResponse != null) {
                getDialogHelper().showErrorDialog(ErrorCodeParser.parse(e).Message, e.fillInStackTrace());
            } else {
                getDialogHelper().showErrorDialog(e.fillInStackTrace());
            }
        }
    };

    /**
     * Created lazily and then reused by every callback, so the same helper dismisses the dialog it
     * showed.
     */
    public DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this);
        }
        return dialogHelper;
    }
}
