/*
 * Runs a point-of-sale checkout screen for one thing to buy: a product id, a serialized catalog
 * item, a catalog package, or a contract package, optionally with a class, appointment or
 * enrollment that is shown in a header. When there is no cart yet, it asks the AccountPresenter
 * for the payment configuration; onPaymentConfiguration then creates or loads the cart, and
 * onCartLoaded either checks out at once, restores a contract payment method, or draws the screen.
 * Promo codes, gift cards, account credit and card selection each change the cart or its balance
 * and come back through the presenter callbacks to reload the cart. The paymentAdded flag marks an
 * update in flight and holds back redraws. The presenter is kept across configuration changes, and
 * the rest of the state is written to the saved-instance bundle.
 */
package com.weldaza.fma.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.PluralsRes;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.domain.view.AccountPresenter;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CartBalance;
import com.weldaza.fma.util.CheckoutStateHolder;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.fma.util.KeyboardUtils;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.util.ViewStateHolder;
import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.weldaza.fma.views.dialogs.InputDialog;
import com.weldaza.fma.views.dialogs.SelfDismissDialog;
import com.weldaza.fma.views.widgets.BookAndBuyHeader;
import com.weldaza.fma.views.widgets.MiniContractSummaryView;
import com.weldaza.fma.views.widgets.SuccessButton;
import com.weldaza.fma.views.widgets.custom.TotalsRowView;
import com.weldaza.realfc.R;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItemDiscount;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.api.sales.utils.CreditCardUtils;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.connect.utils.CollectionUtils;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.local.region.RegionRepository;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.dataModels.GiftCard;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the presenter's cart, checkout, payment-config and payment-method callbacks and the
 * checkout-state listener, so the AccountPresenter reports every asynchronous result back into
 * this activity.
 */
public class POSCheckoutActivity extends FMAActionBarActivity
        implements AccountPresenter.CartCallback,
        AccountPresenter.CheckoutCallback,
        AccountPresenter.AccountPresenterListener,
        AccountPresenter.PaymentMethodCallback, CheckoutStateHolder.CheckoutListener {

    private static final String TAG = POSCheckoutActivity.class.getSimpleName();
    /**
     * Bundle key under which paymentAdded survives recreation; intents never carry it, so readArgs
     * falls back to false on a fresh launch.
     */
    private static final String UPLOADS_ONGOING_KEY = TAG + ".SAVED_INSTANCE_UPLOADS_ONGOING";

    /**
     * Intent and bundle keys. The service id is stored as a long, the item, package and contract
     * as JSON strings from EventSerializer, and the class, appointment and enrollment as
     * Parcelables.
     */
    private static final String ARG_SERVICE_ID = "ShoppingCart.ARG_PRODUCT_ID";
    private static final String ARG_SERVICE_EXTRA = "ShoppingCart.ARG_SERVICE";
    private static final String ARG_PACKAGE_EXTRA = "ShoppingCart.ARG_PACKAGE";
    private static final String ARG_CLASS_EXTRA = "ShoppingCart.ARG_CLASS";
    private static final String ARG_APPOINTMENT_EXTRA = "ShoppingCart.ARG_APPOINTMENT";
    private static final String ARG_ENROLLMENT_EXTRA = "ShoppingCart.ARG_ENROLLMENT";

    private static final String FRAGMENT_TAG_RESULT = "FRAGMENT_TAG_RESULT";
    /**
     * Used both as the activity result code and as the extra value handed to the main screen on
     * success.
     */
    private static final int CHECKOUT_SUCCESS = 555;

    private static final String ARG_CONTRACT_EXTRA = "ShoppingCart.ARG_CONTRACT";

    private static final String PROMO_CODE_DIALOG_TAG = "PROMO_CODE_DIALOG_TAG";
    private static final String GIFT_CARD_DIALOG_TAG = "GIFT_CARD_DIALOG_TAG";
    private static final String ERROR_DIALOG_TAG = "ERROR_DIALOG_TAG";
    private static final String TODAYS_TOTAL_DIALOG_TAG = "TODAYS_TOTAL_DIALOG_TAG";
    private static final String CART_FAILURE_DIALOG_TAG = "CART_FAILURE_DIALOG_TAG";
    private static final String CHECKOUT_FAILURE_DIALOG_TAG = "CHECKOUT_FAILURE_DIALOG_TAG";

    private SessionManager sessionManager;
    private DialogHelper dialogHelper;

    /**
     * Only the product id is sent here; onPaymentConfiguration passes it to addItemsToCart, and
     * getItemName takes the name from the first cart item once the cart exists.
     */
    public static Intent createIntentForProduct(@NonNull Context context, @NonNull Long id,
            @Nullable ClassTypeObject classTypeObject,
            @Nullable Appointment appointment,
            @Nullable ClassSchedule enrollment) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_SERVICE_ID, id);
        return addOptionalExtras(intent, classTypeObject, appointment, enrollment);
    }

    /**
     * The item travels as a JSON string, and readArgs turns it back into a CatalogItem with a
     * TypeToken.
     */
    public static Intent createIntentForService(@NonNull Context context, @NonNull CatalogItem item,
            @Nullable ClassTypeObject classTypeObject,
            @Nullable Appointment appointment,
            @Nullable ClassSchedule enrollment) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_SERVICE_EXTRA, EventSerializer.serialize(item));
        return addOptionalExtras(intent, classTypeObject, appointment, enrollment);
    }

    public static Intent createIntentForPackage(@NonNull Context context,
            @NonNull CatalogPackage catalogPackage,
            @Nullable ClassTypeObject classTypeObject,
            @Nullable Appointment appointment,
            @Nullable ClassSchedule enrollment) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_PACKAGE_EXTRA, EventSerializer.serialize(catalogPackage));
        return addOptionalExtras(intent, classTypeObject, appointment, enrollment);
    }

    /**
     * Null arguments are still put as extras, so getParcelable in readArgs returns null for them.
     * The Parcelable casts pick the putExtra(String, Parcelable) overload that getParcelable reads
     * back.
     */
    private static Intent addOptionalExtras(@NonNull Intent intent,
            @Nullable ClassTypeObject classTypeObject,
            @Nullable Appointment appointment,
            @Nullable ClassSchedule enrollment) {
        intent.putExtra(ARG_CLASS_EXTRA, classTypeObject);
        intent.putExtra(ARG_APPOINTMENT_EXTRA, (Parcelable) appointment);
        intent.putExtra(ARG_ENROLLMENT_EXTRA, (Parcelable) enrollment);
        return intent;
    }

    /**
     * A contract intent carries no class, appointment or enrollment, so no header is shown.
     * Because cartPackage is then non-null, isInitialCheckout starts false and onDestroy does not
     * abandon the cart.
     */
    public static Intent createIntentForContract(@NonNull Context context,
            @NonNull CartPackage cartPackage) {
        Intent intent = new Intent(context, POSCheckoutActivity.class);
        intent.putExtra(ARG_CONTRACT_EXTRA, EventSerializer.serialize(cartPackage));
        return intent;
    }

    /**
     * The purchase sources restored by readArgs; getItemName checks them in the order contract,
     * item, package, product id.
     */
    @Nullable
    private CatalogItem catalogItem;
    @Nullable
    private CatalogPackage catalogPackage;
    @Nullable
    private CartPackage cartPackage;
    @Nullable
    private ClassTypeObject classTypeObject;
    @Nullable
    private Appointment appointment;
    @Nullable
    private ClassSchedule classSchedule;
    @Nullable
    Long productId;

    /**
     * Taken from the retained non-configuration instance when one exists, so a rotation keeps the
     * same presenter and its pending work.
     */
    private AccountPresenter cartPresenter;
    /**
     * Holds the cart, its CartBalance, the payment configuration and the user's payment methods;
     * it is saved under ViewStateHolder.STATE_KEY and replaced wholesale by the payment selection
     * result.
     */
    private ViewStateHolder viewStateHolder;

    private Locale locale;
    private NumberFormat currencyFormat;

    /**
     * Set only for class and appointment checkouts; run by onCheckoutComplete instead of the
     * default navigation.
     */
    private Runnable pendingSuccessAction;
    /**
     * True only for launches without a contract package. onSaveInstanceState clears it, so a
     * destroy that follows saved state leaves the cart alone, while a plain exit abandons it.
     */
    private boolean isInitialCheckout;
    /**
     * Set whenever a payment or cart update has been sent and a reload is expected;
     * refreshCheckoutViews clears it. While it is set, updateCheckoutState does not redraw, and
     * onCartLoaded does not check out automatically a cart that needs no payment.
     */
    private boolean paymentAdded;

    private DrawableUtils drawableHelper;
    private SharedPreferences preferences;

    /**
     * Dialog fields are refilled from the fragment manager by tag where possible, so dialogs
     * restored after recreation are reused instead of duplicated.
     */
    private InputDialog promoCodeDialog;
    private InputDialog giftCardDialog;
    private BaseDialogFragment accountCreditDialog;
    private BaseDialogFragment giftCardConfirmDialog;
    private BaseDialogFragment errorDialog;
    private BaseDialogFragment todaysTotalDialog;
    private BaseDialogFragment addCardDialog;
    private SelfDismissDialog cardAddedDialog;
    private BaseDialogFragment cartFailureDialog;
    private BaseDialogFragment checkoutFailureDialog;

    private View rootView;

    private BookAndBuyHeader bookAndBuyHeader;
    private TextView cartText;
    private MiniContractSummaryView contractSummary;
    private TotalsRowView totalsRow;
    private TextView addPromoCodeText;
    private RelativeLayout appliedPromoLayout;
    private TextView appliedPromoText;
    private TextView appliedPromoAmountText;

    private TextView addGiftCardText;
    private RelativeLayout appliedGiftCardLayout;
    private TextView appliedGiftCardText;
    private TextView appliedGiftCardAmountText;

    private RelativeLayout accountBalanceLayout;
    private TextView accountBalanceText;
    private TextView accountBalanceAmountText;

    private TextView newPaymentMethodText;
    private View paymentMethodLayout;
    private TextView changePaymentMethodText;
    private TextView paymentMethodText;
    private View buyMessageView;
    private SuccessButton checkoutButton;

    /**
     * Keeps the checkout button disabled for as long as an error snackbar is visible, and enables
     * it again when the snackbar is dismissed.
     */
    private Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            checkoutButton.setEnabled(true);
        }

        @Override
        public void onShown(Snackbar snackbar) {
            super.onShown(snackbar);
            checkoutButton.setEnabled(false);
        }
    };

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed back by getLastCustomNonConfigurationInstance in onCreate after a configuration
        // change.
        return cartPresenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_checkout);
        // savedInstanceState is passed as it is, and it is null on a first launch.
        viewStateHolder = ViewStateHolder.fromBundle(savedInstanceState);
        currencyFormat = CollectionUtils.getCurrencyFormat();
        locale = LocationMBOSettings.getLocale(
                SessionManager.getInstance(this).getStudioLocale());
        sessionManager = SessionManager.getInstance(this);
        dialogHelper = new DialogHelper(this);
        drawableHelper = new DrawableUtils();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Intent extras are read first and saved state second. readArgs reassigns every field,
            // so after recreation the saved values win.
            readArgs(extras);
        }
        if (savedInstanceState != null) {
            readArgs(savedInstanceState);
        }

        // A contract checkout never counts as initial, so onDestroy does not abandon its cart.
        isInitialCheckout = cartPackage == null;

        cartPresenter = (AccountPresenter) getLastCustomNonConfigurationInstance();
        if (cartPresenter == null) {
            cartPresenter = new AccountPresenter();
        }
        rootView = findViewById(android.R.id.content);
        // The header view is looked up only when one of the three booking objects is present;
        // otherwise bookAndBuyHeader stays null.
        if (hasClassOrAppointment()) {
            bookAndBuyHeader = findViewById(R.id.view_item_header_info);
            setUpHeader();
        }
        setUpToolbar();
        cartText = findViewById(R.id.text_cart);
        contractSummary = findViewById(R.id.view_contract_details_summary);
        // Runs before any cart exists, so the item name and contract summary come from the launch
        // arguments; refreshCheckoutViews repeats it once the cart is loaded.
        updateContractViews();
        setUpPromoCodeViews();
        setUpGiftCardViews();
        setUpAccountBalanceViews();
        newPaymentMethodText = findViewById(R.id.text_new_payment_method);
        paymentMethodLayout = findViewById(R.id.layout_payment_method);
        paymentMethodText = findViewById(R.id.text_payment_method);
        changePaymentMethodText = findViewById(R.id.text_change_payment_method);
        totalsRow = findViewById(R.id.view_totals_row);
        buyMessageView = findViewById(R.id.text_buy_message);
        checkoutButton = findViewById(R.id.button_checkout);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckoutClicked();
            }
        });
        // Dismissing the card-added dialog calls onPaymentsChanged, which sends the cart with the
        // newly selected card to the presenter.
        cardAddedDialog = UiHelper.getOrCreateCardAddedDialog(
                getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG",
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onPaymentsChanged();
                    }
                });
        setUpDialogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause calls reset on the presenter, so the callbacks are registered again on every
        // resume.
        registerPresenterListeners();

        // A cart that is already completed, for example when the user returns here after paying,
        // closes the screen instead of redrawing it.
        if (CollectionUtils.isCartCompleted(viewStateHolder.getCart())) {
            finish();
        } else {
            updateCheckoutState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerPresenterListeners in onResume; any open progress dialog is also
        // closed so it cannot outlive the visible screen.
        cartPresenter.reset();
        dialogHelper.dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fields are written under the same keys the intents use, so readArgs can read either
        // source. The product id is written only when present because putLong needs a primitive.
        outState.putString(ARG_SERVICE_EXTRA, EventSerializer.serialize(catalogItem));
        if (productId != null) {
            outState.putLong(ARG_SERVICE_ID, productId);
        }
        outState.putString(ARG_PACKAGE_EXTRA, EventSerializer.serialize(catalogPackage));
        outState.putString(ARG_CONTRACT_EXTRA, EventSerializer.serialize(cartPackage));
        outState.putParcelable(ARG_CLASS_EXTRA, classTypeObject);
        outState.putParcelable(ARG_APPOINTMENT_EXTRA, appointment);
        outState.putParcelable(ARG_ENROLLMENT_EXTRA, classSchedule);
        outState.putBundle(ViewStateHolder.STATE_KEY, viewStateHolder.toBundle());
        outState.putBoolean(UPLOADS_ONGOING_KEY, paymentAdded);
        // Saving state means the activity may be recreated, so the cart must not be abandoned in
        // the onDestroy that follows.
        isInitialCheckout = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Abandons the cart only when this launch created it and no state was saved for a later
        // recreation.
        if (isInitialCheckout) {
            cartPresenter.abandonCart();
        }
        // showProgressDialog checks for null, so callbacks that arrive late do not open a dialog
        // after destroy.
        dialogHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows a close icon (see setUpToolbar) and simply finishes the
            // activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from POSSelectPaymentsActivity. Its returned bundle replaces the
        // whole view state, and the new payments are then sent to the presenter.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            viewStateHolder = new ViewStateHolder(data.getExtras().getBundle(POSSelectPaymentsActivity.EXTRA_STATE));
            onPaymentsChanged();
        } else if (requestCode == 444
                && resultCode == RESULT_OK) {
            PaymentMethod method = EventSerializer.deserialize(
                    data.getStringExtra("ADD_CARD_EXTRA"),
                    PaymentMethod.class);
            if (method != null) {
                viewStateHolder.addPaymentMethod(method);
                viewStateHolder.getCartBalance().selectPaymentMethod(method);
                if (cartPackage != null && CollectionUtils.requiresContractPaymentMethod(viewStateHolder.getCart())) {
                    cartPackage.setContractPaymentMethod(method);
                }
                // Set before onResume runs, so updateCheckoutState waits for the card-added
                // dialog; dismissing that dialog starts the payment update.
                paymentAdded = true;
                cardAddedDialog.show(getSupportFragmentManager(), "CARD_ADDED_DIALOG_TAG");
            }
        }
    }

    private void showProgressDialog() {
        // Skips the call when the helper is gone after onDestroy or when a progress dialog is
        // already up, so loading dialogs never stack.
        if (dialogHelper != null && !dialogHelper.isProgressDialogShowing()) {
            dialogHelper.showLoadingDialog();
        }
    }

    private void readArgs(Bundle args) {
        catalogItem = (CatalogItem) EventSerializer.deserialize(
                args.getString(ARG_SERVICE_EXTRA), new TypeToken<CatalogItem>() {
                }.getType());
        // Checked with containsKey because getLong would return 0 for a missing key, and that
        // would look like a real product id.
        if (args.containsKey(ARG_SERVICE_ID)) {
            productId = args.getLong(ARG_SERVICE_ID);
        }
        catalogPackage = (CatalogPackage) EventSerializer.deserialize(
                args.getString(ARG_PACKAGE_EXTRA), new TypeToken<CatalogPackage>() {
                }.getType());
        cartPackage = (CartPackage) EventSerializer.deserialize(
                args.getString(ARG_CONTRACT_EXTRA), new TypeToken<CartPackage>() {
                }.getType());
        classTypeObject = args.getParcelable(ARG_CLASS_EXTRA);
        appointment = args.getParcelable(ARG_APPOINTMENT_EXTRA);
        classSchedule = args.getParcelable(ARG_ENROLLMENT_EXTRA);
        // Only a saved-state bundle contains this key; for intent extras the default of false
        // applies.
        paymentAdded = args.getBoolean(UPLOADS_ONGOING_KEY, false);
    }

    private void setUpToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The up indicator is replaced by a close icon tinted white.
            Drawable really2 = drawableHelper.getTintedDrawable(this,
                    R.drawable.ic_close_white_24dp, android.R.color.white);
            getSupportActionBar().setHomeAsUpIndicator(really2);
            getSupportActionBar().setTitle(R.string.checkout_title);
        }
    }

    private void setUpPromoCodeViews() {
        // A dialog restored by the fragment manager is reused, but the click listener is attached
        // in both cases.
        promoCodeDialog = (InputDialog) getSupportFragmentManager().findFragmentByTag(PROMO_CODE_DIALOG_TAG);
        if (promoCodeDialog == null) {
            promoCodeDialog = (InputDialog) new InputDialog()
                    .setHintRes(R.string.promo_code_hint)
                    .setTitleRes(R.string.promo_code_title)
                    .setInputType(InputType.TYPE_CLASS_TEXT)
                    .setMessageRes(R.string.promo_code_message)
                    .setPositiveButtonTextRes(R.string.redeem)
                    .setTag(PROMO_CODE_DIALOG_TAG);
        }
        BaseDialogFragment.OnButtonClickListener listener =
                new BaseDialogFragment.OnButtonClickListener<InputDialog>() {
                    @Override
                    public void onButtonClick(InputDialog dialog, View buttonView) {
                        // A blank code sends nothing. In both cases the field is cleared and the
                        // dialog closed, so it opens empty next time.
                        KeyboardUtils.hideKeyboard(buttonView.getContext(), buttonView);
                        String promoCode = dialog.applyTexts();
                        if (!TextUtils.isEmpty(promoCode)) {
                            showProgressDialog();
                            // The presenter reports the result through its callbacks, which reload
                            // the cart and redraw the promo rows.
                            cartPresenter.applyDiscountCode(promoCode);
                        }
                        dialog.setText(null);
                        dialog.dismiss();
                    }
                };
        promoCodeDialog.setPositiveListener(listener);
        addPromoCodeText = findViewById(R.id.text_add_promo_code);
        Drawable plus = drawableHelper.getTintedDrawable(this,
                R.drawable.ic_mb_add_24dp_green, R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addPromoCodeText,
                plus, null, null, null);
        addPromoCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoCodeDialog.showDialog(getSupportFragmentManager());
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(POS) | Tap Event", new Object[]{"Tap Event", "Add promo code"});
            }
        });
        appliedPromoLayout = findViewById(R.id.layout_applied_promo_code);
        appliedPromoAmountText = findViewById(R.id.text_applied_promo_code_amount);
        appliedPromoText = findViewById(R.id.text_applied_promo_code);
        Drawable remove = drawableHelper.getTintedDrawable(this,
                R.drawable.ic_mb_remove_24dp_grey, R.color.grey_1);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(appliedPromoText,
                remove, null, null, null);
        // Tapping the applied row removes whichever discount item the current cart holds.
        appliedPromoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                cartPresenter.removeDiscount(CollectionUtils.getDiscountItem(viewStateHolder.getCart()));
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(POS) | Tap Event", new Object[]{"Tap Event", "Remove promo code"});
            }
        });
    }

    private void setUpGiftCardViews() {
        giftCardDialog = (InputDialog) getSupportFragmentManager().findFragmentByTag(GIFT_CARD_DIALOG_TAG);
        if (giftCardDialog == null) {
            // Numeric input only, since the entered value is looked up as a gift card number.
            giftCardDialog = (InputDialog) new InputDialog()
                    .setHintRes(R.string.gift_card_hint)
                    .setTitleRes(R.string.gift_card_label)
                    .setMessageRes(R.string.gift_card_message)
                    .setPositiveButtonTextRes(R.string.redeem)
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setTag(GIFT_CARD_DIALOG_TAG);
        }
        BaseDialogFragment.OnButtonClickListener listener =
                new BaseDialogFragment.OnButtonClickListener<InputDialog>() {
                    @Override
                    public void onButtonClick(InputDialog dialog, View buttonView) {
                        String giftCardNumber = dialog.applyTexts();
                        // An empty number is ignored; otherwise the lookup answers in
                        // onPaymentMethod or onGiftCardError.
                        if (!TextUtils.isEmpty(giftCardNumber)) {
                            showProgressDialog();
                            cartPresenter.loadPaymentMethod(giftCardNumber);
                        }
                        dialog.setText(null);
                        dialog.dismiss();
                    }
                };
        giftCardDialog.setPositiveListener(listener);

        addGiftCardText = findViewById(R.id.text_add_gc);
        Drawable plus = drawableHelper.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green, R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(addGiftCardText, plus, null, null, null);
        addGiftCardText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giftCardDialog.showDialog(getSupportFragmentManager());
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(POS) | Tap Event", new Object[]{"Tap Event", "Add gift card"});
            }
        });
        appliedGiftCardLayout = findViewById(R.id.layout_applied_gift_card);
        appliedGiftCardAmountText = findViewById(R.id.text_applied_gift_card_amount);
        appliedGiftCardText = findViewById(R.id.text_applied_gift_card);
    }

    private void setUpAccountBalanceViews() {
        // Only the views and the initial add icon are set here; updateAppliedRow sets the row's
        // text, icon, visibility and click behaviour once a cart exists.
        accountBalanceLayout = findViewById(R.id.layout_applied_account_balance);
        accountBalanceAmountText = findViewById(R.id.text_applied_account_balance_amount);
        accountBalanceText = findViewById(R.id.text_applied_account_balance);
        Drawable plus = drawableHelper.getTintedDrawable(this, R.drawable.ic_mb_add_24dp_green, R.color.primaryAction);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(accountBalanceText, plus, null, null, null);
    }

    private void registerPresenterListeners() {
        cartPresenter.setCartCallback(this);
        cartPresenter.setPaymentConfigCallback(this);
        cartPresenter.setCheckoutCallback(this);
        cartPresenter.setPaymentMethodCallback(this);
    }

    /**
     * Updates the checkout UI and fetches any data necessary to display the current state correctly.
     */
    private void updateCheckoutState() {
        if (paymentAdded) {
            // Don't update if we're waiting for the card added dialog to be dismissed.
            if (cardAddedDialog != null) {
                if (!cardAddedDialog.isAdded()) {
                    showProgressDialog();
                }
            }
        } else {
            // With no cart, loading starts from the payment configuration; onPaymentConfiguration
            // then creates or loads the cart, and onCartLoaded draws the screen.
            if (viewStateHolder.getCart() == null) {
                showProgressDialog();
                cartPresenter.loadPaymentConfiguration();
            } else {
                refreshCheckoutViews();
            }
        }
    }

    /**
     * Updates all UI for the current cart and payment config.
     */
    private void refreshCheckoutViews() {
        // Clearing the flag marks the pending update as done, so later resumes redraw normally.
        paymentAdded = false;
        dialogHelper.dismissProgressDialog();
        updatePromoCodeViews();
        updateGiftCardViews();
        updateAccountCreditViews();
        updateContractViews();
        updatePaymentMethodViews();
        updateTotals();
        // Rebuilt on every refresh because the dialog variant depends on cartPackage, which
        // onCartLoaded may have just set from the cart.
        setUpAddCardDialog();
    }

    private void showPluralsError(@PluralsRes int pluralsRes) {
        // The message is built from the current cart balance. A dialog already found by tag is
        // shown as it is, and only a newly created one gets this message.
        String errorMessage = CollectionUtils.getPaymentErrorMessage(this,
                viewStateHolder.getCartBalance(), pluralsRes);
        errorDialog = (BaseDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(ERROR_DIALOG_TAG);
        if (errorDialog == null) {
            errorDialog = new BaseDialogFragment<>()
                    .setMessage(errorMessage)
                    .setPositiveButtonTextRes(android.R.string.ok)
                    .setTag(ERROR_DIALOG_TAG);
        }
        errorDialog.showDialog(getSupportFragmentManager());
    }

    /**
     * Completes the user's action and goes back to the main screen.
     */
    private void navigateToMain(String key, int value) {
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainNavigationActivity and removes the
        // screens above it instead of stacking a new instance.
        Intent callbackIntent = new Intent(this, MainNavigationActivity.class);
        if (key != null) {
            callbackIntent.putExtra(key, value);
        }
        callbackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Gives the caller CHECKOUT_SUCCESS as the result before this activity finishes.
        setResult(CHECKOUT_SUCCESS);
        startActivity(callbackIntent);
        finish();
    }

    private void setUpHeader() {
        // The header shows only the first booking object that is non-null, checked in the order
        // class, appointment, enrollment.
        bookAndBuyHeader.setVisibility(hasClassOrAppointment() ? View.VISIBLE : View.GONE);
        bookAndBuyHeader.inflate();
        if (classTypeObject != null) {
            bookAndBuyHeader.initWithClass(classTypeObject);
        } else if (appointment != null) {
            bookAndBuyHeader.initWithAppointment(appointment);
        } else if (classSchedule != null) {
            bookAndBuyHeader.initWithEnrollment(classSchedule);
        }
    }

    private void updateContractViews() {
        String cartItem = getItemName();
        // getItemName returns null until a name can be found, and in that case the cart text keeps
        // its current value.
        if (cartItem != null) {
            cartText.setText(cartItem);
        }
        contractSummary.setVisibility(
                cartPackage != null ? View.VISIBLE : View.GONE);
        if (cartPackage != null) {
            // Contract details use the package's autopay price together with the studio locale and
            // payment configuration.
            contractSummary.setContractTemplate(
                    cartPackage.getCatalogPackage().getContractTemplate(),
                    cartPackage.getPricing().getAutopayPrice(),
                    locale, viewStateHolder.getPaymentConfiguration());
        }
    }

    private void updatePromoCodeViews() {
        CartDiscountItem discountItem = CollectionUtils.getDiscountItem(viewStateHolder.getCart());
        // The promo code is read from the "PromoCode" property of the cart's discount item;
        // without a discount item the add row is shown instead.
        String promoCode = discountItem != null
                ? (String) discountItem.getCatalogDiscountItem().getProperties()
                .get("PromoCode") : null;
        boolean showAppliedRow = promoCode != null;
        appliedPromoLayout.setVisibility(showAppliedRow ? View.VISIBLE : View.GONE);
        // The add-promo row and the applied-promo row are shown one at a time, never both.
        addPromoCodeText.setVisibility(showAppliedRow ? View.GONE : View.VISIBLE);
        if (showAppliedRow) {
            appliedPromoAmountText
                    .setText(getString(R.string.applied_amount_format,
                            currencyFormat.format(getPromoDiscountAmount())));
            appliedPromoText.setText(
                    UiHelper.buildTwoLineSpannable(this,
                            promoCode,
                            getString(R.string.applied),
                            12,
                            true,
                            R.color.grey_3));
        }
    }

    private void setUpGiftCardConfirmDialog() {
        // Confirming closes the dialog and applies all available gift cards, which then starts
        // checkout.
        giftCardConfirmDialog = UiHelper.getOrCreateMessageDialog(
                getSupportFragmentManager(), "GIFT_CARD_CONFIRMATION_DIALOG_TAG",
                R.string.message_gift_card_usage,
                new BaseDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(BaseDialogFragment dialog, View buttonView) {
                        dialog.dismiss();
                        applyGiftCardPayment();
                    }
                });
    }

    private void setUpAddCardDialog() {
        boolean isContractCheckout = cartPackage != null;
        // The dialog variant depends on whether this is a contract checkout; its positive button
        // opens the add-card screen with request code 444.
        addCardDialog = UiHelper.getOrCreatePaymentMethodDialog(
                getSupportFragmentManager(), isContractCheckout, "ADD_A_CARD_DIALOG_TAG");
        addCardDialog.setPositiveListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(BaseDialogFragment dialog, View buttonView) {
                startActivityForResult(
                        AddPaymentCardActivity.createIntent(
                                POSCheckoutActivity.this,
                                viewStateHolder.getPaymentConfiguration(), false),
                        444);
                dialog.dismiss();
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(POS) | Tap Event", new Object[]{"Tap Event", "Add credit card"});
            }
        });
    }

    /**
     * Shows the gift card row. Tapping it applies the gift cards, asking for confirmation first when no gift card
     * is applied yet and the available gift card balance doesn't exceed the amount due.
     */
    private void updateGiftCardViews() {
        // When a gift card is already applied, the row shows the cart's applied gift card total;
        // otherwise it shows the combined balance of every "GiftCard" payment method the user has.
        boolean hasGiftCard = !CollectionUtils.getGiftCards(viewStateHolder.getCartBalance().getAppliedPaymentMethods()).isEmpty();
        Cart cart = viewStateHolder.getCart();
        BigDecimal giftCardAmount = hasGiftCard
                ? cart.getTotalAppliedGiftCardBalance()
                : CollectionUtils.getTotalBalance(viewStateHolder.getPaymentMethods(), "GiftCard");
        updateAppliedRow(appliedGiftCardLayout, appliedGiftCardText, appliedGiftCardAmountText,
                R.string.gift_card_label, giftCardAmount, hasGiftCard);
        setUpGiftCardConfirmDialog();
        appliedGiftCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasGiftCard = !CollectionUtils.getGiftCards(viewStateHolder.getCartBalance().getAppliedPaymentMethods()).isEmpty();
                BigDecimal potentialGCBalance =
                        CollectionUtils.getTotalBalance(viewStateHolder.getPaymentMethods(), "GiftCard");
                // Applies without asking when a gift card is already applied or the gift card
                // balance is larger than the amount due. For example, a balance of 30 against 20
                // due applies at once, while 20 against 20 first shows the confirmation dialog.
                if (hasGiftCard || potentialGCBalance.compareTo(getAmountDue()) > 0) {
                    applyGiftCardPayment();
                } else {
                    setUpGiftCardConfirmDialog();
                    giftCardConfirmDialog.showDialog(getSupportFragmentManager());

                }
            }
        });
    }

    private void setUpAccountCreditConfirmDialog() {
        accountCreditDialog = UiHelper.getOrCreateMessageDialog(
                getSupportFragmentManager(), "ACCOUNT_CREDIT_CONFIRMATION_DIALOG_TAG",
                R.string.message_account_credit_usage,
                new BaseDialogFragment.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(BaseDialogFragment dialog, View buttonView) {
                        dialog.dismiss();
                        applyAccountCredit();
                    }
                });
    }

    private void updateAccountCreditViews() {
        PaymentMethod accountCreditPayment =
                CollectionUtils.getAccountCredit(viewStateHolder.getPaymentMethods());
        boolean hasAccountCredit =
                CollectionUtils.getAccountCredit(viewStateHolder.getCartBalance().getAppliedPaymentMethods()) != null;

        // Without an account credit method the balance is zero, and updateAppliedRow then hides
        // the row unless credit is applied.
        BigDecimal balance = accountCreditPayment != null
                ? accountCreditPayment.getBalance() : BigDecimal.ZERO;
        // Applied credit shows the amount the cart balance uses; unapplied credit shows the full
        // available balance.
        BigDecimal amountAvailable = hasAccountCredit
                ? viewStateHolder.getCartBalance().getAppliedAmount(accountCreditPayment) : balance;
        updateAppliedRow(accountBalanceLayout, accountBalanceText, accountBalanceAmountText,
                R.string.account_credit_label, amountAvailable, hasAccountCredit);
        setUpAccountCreditConfirmDialog();
        accountBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasAccountCredit =
                        CollectionUtils.getAccountCredit(viewStateHolder.getCartBalance().getAppliedPaymentMethods()) != null;
                PaymentMethod accountCreditPayment =
                        CollectionUtils.getAccountCredit(viewStateHolder.getPaymentMethods());

                // Once credit is applied, a tap runs the apply-and-checkout path again; otherwise
                // the confirmation dialog comes first.
                if (hasAccountCredit) {
                    applyAccountCredit();
                } else {
                    setUpAccountCreditConfirmDialog();
                    accountCreditDialog.showDialog(getSupportFragmentManager());
                }
            }
        });
    }

    private void updateAppliedRow(
            View layout,
            TextView nameText,
            TextView amountText,
            @StringRes int itemNameRes,
            @NonNull BigDecimal amount,
            boolean isApplied) {
        // The row is visible when there is a positive amount or the item is applied. For example,
        // an unapplied amount of 0 hides it, while an applied amount of 0 still shows it.
        boolean hasBalance = amount.compareTo(BigDecimal.ZERO) > 0;
        String amountString = currencyFormat.format(amount);
        layout.setVisibility(hasBalance || isApplied ? View.VISIBLE : View.GONE);
        String itemName = getString(itemNameRes);
        // The second line reads "applied" once applied, or the formatted balance otherwise; the
        // icon switches between remove and add to match.
        String balance = isApplied ? getString(R.string.applied)
                : getString(R.string.balance, amountString);

        nameText.setText(
                UiHelper.buildTwoLineSpannable(this,
                        itemName,
                        balance,
                        getResources().getDimensionPixelSize(R.dimen.subtext_font_size),
                        false,
                        R.color.grey_3));
        int iconRes = isApplied ? R.drawable.ic_mb_remove_24dp_grey
                : R.drawable.ic_mb_add_24dp_green;
        int colorRes = isApplied ? R.color.grey_1 : R.color.primaryAction;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(nameText,
                drawableHelper.getTintedDrawable(this, iconRes, colorRes),
                null, null, null);
        // The amount column is shown only for applied items, even though its text is always set.
        amountText.setVisibility(isApplied ? View.VISIBLE : View.GONE);
        amountText.setText(getString(
                R.string.applied_amount_format, amountString));
    }

    public void updatePaymentMethodViews() {
        List<PaymentMethod> paymentMethods = viewStateHolder.getCartBalance().getAppliedPaymentMethods();

        // Payment choices can be changed only when money is due today or the contract has a
        // positive autopay price.
        final boolean enableChanges = hasAmountDue() || hasAutopay();

        PaymentMethod contractCreditCard = null;
        if (cartPackage != null) {
            contractCreditCard = cartPackage.getContractPaymentMethod();
        }

        final boolean canChangePaymentMethod = enableChanges;
        // A contract payment method counts as a payment method even when the cart balance has none
        // applied.
        boolean hasPaymentMethod = !paymentMethods.isEmpty() || contractCreditCard != null;

        // The new-payment row and the selected-method row are mutually exclusive, and both stay
        // hidden when changes are not allowed.
        newPaymentMethodText.setVisibility(!hasPaymentMethod && canChangePaymentMethod ?
                View.VISIBLE : View.GONE);
        newPaymentMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who already have a saved credit card go to the selection screen (request
                // 0); everyone else goes straight to adding a card (request 444).
                boolean hasCreditCard = !CollectionUtils.getPaymentMethodsOfType(
                        viewStateHolder.getPaymentMethods(), "CreditCard").isEmpty();
                if (hasCreditCard) {
                    startActivityForResult(
                            POSSelectPaymentsActivity.createIntent(
                                    POSCheckoutActivity.this,
                                    viewStateHolder),
                            0);
                } else {
                    startActivityForResult(
                            AddPaymentCardActivity.createIntent(
                                    POSCheckoutActivity.this,
                                    viewStateHolder.getPaymentConfiguration(),
                                    false),
                            444);
                }
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(POS) | Tap Event", new Object[]{"Tap Event", "Add credit card"});

            }
        });

        paymentMethodLayout.setVisibility(!hasPaymentMethod || !canChangePaymentMethod ?
                View.GONE : View.VISIBLE);
        // The contract card takes priority for display. Otherwise the first applied credit card is
        // shown, and if none is a credit card the text keeps its previous value.
        if (contractCreditCard != null) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                    CollectionUtils.getCardIcon(
                            CollectionUtils.getCardType(contractCreditCard), POSCheckoutActivity.this), null, null, null);
            paymentMethodText.setText(getString(R.string.pos_card_format,
                    contractCreditCard.getCardLastFour()));
        } else if (hasPaymentMethod && canChangePaymentMethod) {
            for (PaymentMethod method : paymentMethods) {
                if (method.isCreditCard()) {
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(paymentMethodText,
                            CollectionUtils.getCardIcon(
                                    CollectionUtils.getCardType(method), POSCheckoutActivity.this), null, null, null);
                    paymentMethodText.setText(getString(R.string.pos_card_format, method.getCardLastFour()));
                    break;
                }
            }
        }
        changePaymentMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(
                        POSSelectPaymentsActivity.createIntent(
                                POSCheckoutActivity.this,
                                viewStateHolder),
                        0);
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(POS) | Tap Event", new Object[]{"Tap Event", "Change payment method"});
            }
        });
    }

    public void updateTotals() {
        // The total shown is the amount due, meaning the cart total minus its credit card
        // payments, not the raw cart total.
        BigDecimal total = getAmountDue();
        BigDecimal subtotal = getSubtotal();
        BigDecimal tax = viewStateHolder.getCart().getTotals().getTax();
        BigDecimal discount = viewStateHolder.getCart().getTotals().getDiscount();
        PaymentMethod accountCreditPayment = CollectionUtils
                .getAccountCredit(viewStateHolder.getPaymentMethods());
        // Applied account credit is passed as the previous balance, or zero when none is applied.
        BigDecimal previousBalance = viewStateHolder.getCartBalance()
                .getAppliedAmount(accountCreditPayment) != null
                ? viewStateHolder.getCartBalance().getAppliedAmount(accountCreditPayment)
                : BigDecimal.ZERO;

        totalsRow.setTotals(total, subtotal, tax, discount, previousBalance,
                viewStateHolder.getCart()
                        .getTotalAppliedGiftCardBalance(), viewStateHolder.getPaymentConfiguration());

        // The info icon marks contract carts that also hold one-time items.
        boolean containsOneTimeItems = cartPackage != null && CartItemUtil
                .hasOneTimeItems(viewStateHolder.getCart(), cartPackage);
        totalsRow.setInfoIcon(containsOneTimeItems);
        boolean hasAmountDue = total.compareTo(BigDecimal.ZERO) > 0;
        buyMessageView.setVisibility(hasAmountDue ? View.VISIBLE : View.GONE);

        if (cartPackage != null) {
            // The today's-total message is built from the cart only when the dialog is first
            // created; a dialog restored by tag keeps its earlier message.
            todaysTotalDialog = (BaseDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag(TODAYS_TOTAL_DIALOG_TAG);
            if (todaysTotalDialog == null) {
                todaysTotalDialog = new BaseDialogFragment<>()
                        .setTag(TODAYS_TOTAL_DIALOG_TAG)
                        .setMessage(CollectionUtils.getTodaysTotalMessage(viewStateHolder.getCart()))
                        .setPositiveButtonTextRes(android.R.string.ok);
            }
            totalsRow.getTodaysTotalLabel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    todaysTotalDialog.showDialog(getSupportFragmentManager());
                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                            "(POS) | Tap Event", new Object[]{"Tap Event", "Today's total info button"});
                }
            });
        }
    }

    private void setUpDialogs() {
        setUpCartFailureDialog();
        setUpCheckoutFailureDialog();
    }

    private void setUpCartFailureDialog() {
        cartFailureDialog = (BaseDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CART_FAILURE_DIALOG_TAG);
        if (cartFailureDialog == null) {
            cartFailureDialog = new BaseDialogFragment<>()
                    .setMessageRes(R.string.generic_messsage_cart_error)
                    .setNegativeButtonTextRes(android.R.string.cancel)
                    .setPositiveButtonTextRes(R.string.try_again)
                    .setHorizontalStyle(true)
                    .setTag(CART_FAILURE_DIALOG_TAG);
        }
        // Retrying restarts the whole load chain from the payment configuration.
        cartFailureDialog.setPositiveListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(BaseDialogFragment dialog, View buttonView) {
                dialog.dismiss();
                // Calls the helper directly rather than through showProgressDialog, so there is no
                // null check or already-showing check here.
                dialogHelper.showLoadingDialog();
                cartPresenter.loadPaymentConfiguration();
            }
        });
    }

    private void setUpCheckoutFailureDialog() {
        checkoutFailureDialog = (BaseDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(CHECKOUT_FAILURE_DIALOG_TAG);
        if (checkoutFailureDialog == null) {
            checkoutFailureDialog = new BaseDialogFragment<>()
                    .setPositiveButtonTextRes(android.R.string.ok)
                    .setTitleRes(R.string.error_checkout_failed_title)
                    .setMessageRes(R.string.error_checkout_failed_message)
                    .setTag(CHECKOUT_FAILURE_DIALOG_TAG);
        }
    }

    private void applyGiftCardPayment() {
        // Puts the gift cards into the cart balance; checkout then sends the balance's payments
        // and reloads the cart.
        CollectionUtils.applyGiftCards(viewStateHolder.getPaymentMethods(), viewStateHolder.getCartBalance());
        checkout();
    }

    private void applyAccountCredit() {
        CollectionUtils.addAccountCredit(
                viewStateHolder.getPaymentMethods(), viewStateHolder.getCartBalance());
        checkout();
    }

    protected void onCheckoutClicked() {
        // Acts on the status value from CollectionUtils: 1 shows the pay-multiple error, 4 and 6
        // ask for a card, and 0 submits. Any other value does nothing.
        switch (CollectionUtils.getCheckoutStatus(viewStateHolder.getCart())) {
            case 1:
                showPluralsError(R.plurals.pay_multiple_error_message);
                break;
            case 4:
            case 6:
                setUpAddCardDialog();
                addCardDialog.showDialog(getSupportFragmentManager());
                break;
            case 0:
                showProgressDialog();
                if (hasClassOrAppointment()) {
                    // For class and appointment checkouts the success step is stored here and run
                    // by onCheckoutComplete.
                    pendingSuccessAction = new Runnable() {
                        @Override
                        public void run() {
                            navigateToMain(FRAGMENT_TAG_RESULT, CHECKOUT_SUCCESS);
                        }
                    };
                }
                // The result arrives through onCheckoutComplete or onCheckoutError.
                cartPresenter.submitCheckout();
                break;
        }
    }

    protected void onPaymentsChanged() {
        // Marks an update as in flight, so a resume before the presenter answers shows progress
        // instead of redrawing stale state.
        paymentAdded = true;
        showProgressDialog();
        cartPresenter.checkout(
                viewStateHolder.getCart(),
                viewStateHolder.getCartBalance().getPayments());
    }

    protected void checkout() {
        paymentAdded = true;
        showProgressDialog();

        // Integer.valueOf throws NumberFormatException if the contact's site id is not numeric.
        int siteId = Integer.valueOf(
                Application.getInstance().getSessionManager().getContact().getSiteid());

        // The Boolean result is ignored: once processing finishes, the cart is always reloaded,
        // and onCartLoaded then decides what to show.
        CollectionUtils.processPayments(viewStateHolder.getCart(),
                viewStateHolder.getCartBalance().getPayments(),
                siteId,
                new TaskCallback<Boolean>() {

                    @Override
                    public void onTaskComplete(Boolean result) {
                        onCartReloaded();
                    }
                });

    }

    protected void onContractCheckout() {
        paymentAdded = true;
        showProgressDialog();
        // The presenter's answer comes back through the callbacks, which reload the cart.
        cartPresenter.addPackageToCart(cartPackage);
    }

    /**
     * The name of the service/item the user is buying.
     */
    @Nullable
    private String getItemName() {
        // Falls back to the first cart item's name only for product-id launches, and only after a
        // cart with at least one item has loaded.
        String itemName = null;
        if (cartPackage != null) {
            itemName = cartPackage.getCatalogPackage().getName();
        } else if (catalogItem != null) {
            itemName = catalogItem.getName();
        } else if (catalogPackage != null) {
            itemName = catalogPackage.getName();
        } else if (productId != null) {
            if (viewStateHolder.getCart() != null && viewStateHolder.getCart().getItems().length > 0) {
                itemName = viewStateHolder.getCart().getItems()[0].getItem().getName();
            }
        }
        return itemName;
    }

    /**
     * The cart's total price.
     */
    private BigDecimal getTotal() {
        return viewStateHolder.getCart().getTotals().getTotal();
    }

    private BigDecimal getAmountDue() {
        // For example, a cart total of 50 with 20 already covered by credit card payments leaves
        // 30 due.
        return getTotal()
                .subtract(
                        CollectionUtils.getPaymentTotal(
                                viewStateHolder.getCart(), "CreditCard", true));
    }

    private BigDecimal getSubtotal() {
        return viewStateHolder.getCart().getTotals().getSub();
    }

    private BigDecimal getPromoDiscountAmount() {
        // Adds up the amount of every item discount whose cart discount item id matches the cart's
        // discount item. For example, item discounts of 5 and 3 give 8. Without a discount item
        // the result is zero.
        BigDecimal totalDiscount = BigDecimal.ZERO;
        CartDiscountItem discountItem = CollectionUtils
                .getDiscountItem(viewStateHolder.getCart());
        if (discountItem != null) {
            for (CartItem cartItem : viewStateHolder.getCart().getItems()) {
                for (CartItemDiscount itemDiscount : cartItem.getPricing()
                        .getDiscounts()) {
                    if (itemDiscount.getCartDiscountItemId()
                            .equals(discountItem.getId())) {
                        totalDiscount = totalDiscount
                                .add(itemDiscount.getAmount());
                    }
                }
            }
        }
        return totalDiscount;
    }

    private boolean hasAmountDue() {
        return getAmountDue().compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Returns true if the cart contains a {@link CartPackage}, and the {@link CartPackage}'s autopay price is positive
     */
    private boolean hasAutopay() {
        // Callers such as updatePaymentMethodViews use this to allow payment changes even when
        // nothing is due today.
        return cartPackage != null
                && cartPackage.getPricing().getAutopayPrice()
                .compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * For a contract with autopay, restore the autopay payment method if we have it stashed away.
     *
     * @return true if the payment method is restored
     */
    private boolean restoreContractPaymentMethod() {
        // The preference key is itself a string resource; the stored value is a payment method's
        // unique identifier.
        String lastUsedMethodId = preferences
                .getString(
                        getString(R.string.last_used_contract_payment_method),
                        null);
        PaymentMethod lastUsedMethod = CollectionUtils.findPaymentMethod(
                viewStateHolder.getPaymentConfiguration(), viewStateHolder.getPaymentMethods(), lastUsedMethodId);
        boolean restoredPreviousMethod = false;
        // Restores the method only for a contract that needs a contract payment method and has
        // none yet, and only when the saved id still matches one of the user's methods.
        if (cartPackage != null && lastUsedMethod != null
                && cartPackage.getContractPaymentMethod() == null
                && CollectionUtils.requiresContractPaymentMethod(viewStateHolder.getCart())) {
            restoredPreviousMethod = true;
            cartPackage.setContractPaymentMethod(lastUsedMethod);
            // Writes the restored method's identifier back under the same key.
            preferences
                    .edit()
                    .putString(
                            getString(R.string.last_used_contract_payment_method),
                            cartPackage.getContractPaymentMethod()
                                    .getUniqueIdentifier()).apply();
        }
        return restoredPreviousMethod;
    }

    /**
     * Applies the last used payment method to the cart total, if there is an amount due and it can be applied.
     *
     * @return True if the payment method was applied.
     */
    private boolean applyAccountCreditIfNeeded() {
        PaymentMethod accountCreditPayment;
        boolean accountCreditApplied = false;
        // Looks up the method saved under the last-used contract payment preference, not a method
        // chosen by type.
        accountCreditPayment = CollectionUtils.findPaymentMethod(
                viewStateHolder.getPaymentConfiguration(),
                viewStateHolder.getPaymentMethods(),
                preferences.getString(getString(R.string.last_used_contract_payment_method), null));
        if (getAmountDue()
                .compareTo(BigDecimal.ZERO) > 0
                && viewStateHolder.getCartBalance().isEmpty()
                && accountCreditPayment != null) {
            // Replaces the balance with one sized to the cart total and applies the found method
            // for that whole total. For example, a total of 40 applies 40 to the method.
            viewStateHolder.setCartBalance(new CartBalance(getTotal()));
            viewStateHolder.getCartBalance().applyPayment(accountCreditPayment, getTotal());
            accountCreditApplied = true;
        }
        return accountCreditApplied;
    }

    private boolean hasClassOrAppointment() {
        return classTypeObject != null
                || appointment != null
                || classSchedule != null;
    }

    @Override
    public void onPaymentConfiguration(PaymentConfiguration paymentConfiguration) {
        // The payment methods come from the configuration, and the gift card, credit and card
        // logic read them from the view state.
        viewStateHolder.setPaymentConfiguration(paymentConfiguration);
        viewStateHolder.setPaymentMethods((ArrayList) paymentConfiguration.getPaymentMethods());
        // A new launch with no cart and no contract builds the cart from the launch arguments;
        // every other case loads the existing cart.
        if (viewStateHolder.getCart() == null && cartPackage == null) {
            cartPresenter.addItemsToCart(catalogItem, productId, catalogPackage, this);
        } else {
            cartPresenter.loadCart();
        }
    }

    @Override
    public void onCartRefreshFailed(Exception e) {
        // Closes the progress dialog and offers a retry that reloads the payment configuration.
        dialogHelper.dismissProgressDialog();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onCartLoaded(Cart cart) {
        viewStateHolder.setCart(cart);
        // Every load starts from a fresh CartBalance for the new cart, so payments applied earlier
        // exist only through the cart itself.
        viewStateHolder.setCartBalance(new CartBalance(cart));
        // cartPackage is taken from the cart and replaces any contract package passed at launch.
        cartPackage = CollectionUtils.getCartPackage(viewStateHolder.getCart());
        // Both helpers run before the decision below, so a contract method can be restored and
        // saved even when checkout runs right away.
        boolean accountCreditApplied = applyAccountCreditIfNeeded();
        boolean contractPaymentRestored = restoreContractPaymentMethod();
        // Checkout runs right away when a payment was applied or the cart needs no payment (not
        // again on the reload that update brings); a restored contract method comes next;
        // otherwise the screen is drawn for the user.
        boolean readyForCheckout = accountCreditApplied || !paymentAdded && !CollectionUtils.requiresPayment(viewStateHolder.getCart());
        if (readyForCheckout) {
            if (!accountCreditApplied) {
                // When the cart needs no payment and no credit was applied, the balance is cleared
                // so no payments are sent.
                viewStateHolder.getCartBalance().reset();
            }
            checkout();
        } else if (contractPaymentRestored) {
            onContractCheckout();
        } else {
            refreshCheckoutViews();
        }
    }

    @Override
    public void onCartReloaded() {
        // Each reload ends in onCartLoaded, which redraws the screen or moves checkout forward.
        showProgressDialog();
        cartPresenter.loadCart();
    }

    @Override
    public void onCartError(Exception e) {
        // Handled the same way as onCartRefreshFailed, with a retry dialog.
        dialogHelper.dismissProgressDialog();
        cartFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onPaymentError(Exception e) {
        dialogHelper.dismissProgressDialog();
        // A non-zero resource id gets a specific snackbar, which also disables checkout while it
        // shows; otherwise a generic toast is shown.
        int errorMessageRes = CollectionUtils.getErrorMessageRes(e);
        if (errorMessageRes != 0) {
            Snackbar.make(rootView, errorMessageRes, Snackbar.LENGTH_SHORT)
                    .setCallback(snackbarCallback)
                    .show();
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCheckoutComplete() {
        Map<String, String> params = new HashMap<>();
        // Records the client id and whether account credit was among the applied payments, then
        // leaves through the stored success action or the default navigation to main.
        params.put("clientID", String.valueOf(UserSession.getUser().getId()));
        params.put("UseAccountBalance", String.valueOf(
                CollectionUtils.getAccountCredit(viewStateHolder.getCartBalance().getAppliedPaymentMethods()) != null));
        AnalyticsTracker.getInstance().trackEventWithParams(
                "CheckoutShoppingCartWithClient", params);
        dialogHelper.dismissProgressDialog();
        if (pendingSuccessAction != null) {
            pendingSuccessAction.run();
        } else {
            navigateToMain(FRAGMENT_TAG_RESULT, CHECKOUT_SUCCESS);
        }
    }

    @Override
    public void onCheckoutError(Exception e) {
        // The failure dialog is looked up or rebuilt first, since it may have been recreated since
        // onCreate.
        dialogHelper.dismissProgressDialog();
        setUpCheckoutFailureDialog();
        checkoutFailureDialog.showDialog(getSupportFragmentManager());
    }

    @Override
    public void onPaymentMethod(PaymentMethod paymentMethod, String giftCardNumber) {
        // Restricted gift cards and cards with a balance of zero or less are rejected with a
        // snackbar; for example, a card with a balance of 0 shows the no-money-left message.
        if (CollectionUtils.isRestrictedGiftCard(paymentMethod)) {
            dialogHelper.dismissProgressDialog();
            Snackbar.make(rootView,
                    getString(R.string.error_not_consumer_mode_gift_card_message),
                    Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
        } else if (paymentMethod.getBalance().compareTo(BigDecimal.ZERO) <= 0) {
            dialogHelper.dismissProgressDialog();
            Snackbar.make(rootView,
                    getString(R.string.gift_card_no_money_left_error_message),
                    Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
        } else {
            // A usable card is saved locally with its balance as both amount and balance, its
            // number, site, business and user.
            GiftCard giftCard = new GiftCard();
            giftCard.setName(
                    currencyFormat.format(paymentMethod.getBalance()) + " " + getString(R.string.gift_card));
            giftCard.setNumber(giftCardNumber);
            giftCard.setAmount(
                    CreditCardUtils.toAmount(paymentMethod.getBalance()));
            giftCard.setBalance(
                    CreditCardUtils.toAmount(paymentMethod.getBalance()));
            giftCard.setSiteID(sessionManager.getSiteId());
            giftCard.setBusinessName(getApp().getSessionManager().getGymInfo().getName());
            giftCard.setUserId(UserSession.getUser().getId());
            RegionRepository.getInstance().save(giftCard);
            // Applying goes ahead only if the view state accepted the method; otherwise the
            // progress dialog is just closed.
            boolean success = viewStateHolder.addPaymentMethod(paymentMethod);
            if (success) {
                applyGiftCardPayment();
            } else {
                dialogHelper.dismissProgressDialog();
            }
        }
    }

    @Override
    public void onGiftCardError(Exception e) {
        dialogHelper.dismissProgressDialog();
        // A 404 server error means the number was not found and shows a snackbar. Other server
        // errors show nothing beyond closing the progress dialog, and non-server errors show a
        // generic toast.
        if (e instanceof ServerError) {
            ServerError serverError = (ServerError) e;
            if (serverError.networkResponse != null && serverError.networkResponse.statusCode == 404) {
                String errorMessage = getString(R.string.error_invalid_gift_card_number);
                Snackbar.make(rootView, errorMessage, Snackbar.LENGTH_SHORT).setCallback(snackbarCallback).show();
            }
        } else {
            Toast.makeText(this, R.string.generic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSuccess() {
        // A successful presenter operation leads to a cart reload.
        onCartReloaded();
    }

    @Override
    public void onError(Exception e) {
        // Presenter errors are shown like cart errors, with a retry dialog.
        onCartError(e);
    }
}
