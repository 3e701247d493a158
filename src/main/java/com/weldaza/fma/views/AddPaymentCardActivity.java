/*
 * Collects a new payment card on one screen and its billing address on a second, then registers
 * the card either through a client update or directly through the payment API and returns the
 * result to the caller. The root container holds only one of two prebuilt panels at a time, and
 * the isBillingMode flag, the toolbar action title and the back handling all follow which panel is
 * shown. Form values are copied into plain fields before the state is saved and written back into
 * the views when they are rebuilt, so entries survive recreation. The country list and its
 * callback come from a presenter that is retained across configuration changes, while the province
 * list is reloaded whenever a country is picked.
 */
package com.weldaza.fma.views;

import android.animation.LayoutTransition;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.ClientUpdateRequest;
import com.weldaza.fma.domain.view.AccountPresenter;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.DrawableUtils;
import com.weldaza.fma.util.EditTextUtils;
import com.weldaza.fma.util.KeyboardUtils;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.views.dialogs.BaseDialogFragment;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.PaymentApi;
import com.mindbodyonline.android.api.sales.utils.CreditCardUtils;
import com.mindbodyonline.android.api.sales.model.payments.Address;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfo;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.android.util.time.FastDateFormat;
import com.mindbodyonline.connect.utils.CollectionUtils;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.local.region.RegionRepository;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the country callback so the presenter can fill the country spinner once countries
 * finish loading.
 */
public class AddPaymentCardActivity extends FMAActionBarActivity implements AccountPresenter.CountryListCallback {
    /**
     * Formats a picked date as month without padding and a four-digit year, for example "3/2027".
     * submitCard splits this text on the slash.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("M/yyyy");

    /**
     * Prefixing every saved-state key with the class name keeps the keys apart from any keys the
     * superclass writes into the same bundle.
     */
    private static final String CLASS_NAME = AddPaymentCardActivity.class.getCanonicalName();
    private static final String SIS_FULL_NAME_KEY = CLASS_NAME + ".SIS_FULL_NAME";
    private static final String SIS_CREDIT_CARD_KEY = CLASS_NAME + ".SIS_CREDIT_CARD";
    private static final String SIS_EXPIRATION_DATE_KEY = CLASS_NAME + ".SIS_EXPIRATION_DATE";
    private static final String SIS_STORE_CARD_CHECKED_KEY = CLASS_NAME + ".SIS_STORE_CARD_CHECKED";
    private static final String SIS_COUNTRY_KEY = CLASS_NAME + ".SIS_COUNTRY";
    private static final String SIS_ADDRESS_KEY = CLASS_NAME + ".SIS_ADDRESS";
    private static final String SIS_CITY_KEY = CLASS_NAME + ".SIS_CITY";
    private static final String SIS_STATE_KEY = CLASS_NAME + ".SIS_STATE";
    private static final String SIS_ZIP_KEY = CLASS_NAME + ".SIS_ZIP";
    private static final String SIS_IN_BILLING_INFO_KEY = CLASS_NAME + ".SIS_IN_BILLING_INFO";

    /**
     * Holds the expiration text between saveViewValues or restoreState and the point where it is
     * written back into the field.
     */
    private String expirationDate;
    private CheckBox storeCardCheckBox;
    private ViewGroup billingInfoView;
    private Spinner countrySpinner;
    /**
     * Countries backing the spinner, offset by one because spinner position 0 is the placeholder
     * row.
     */
    private List<WorldRegionCountry> countries;
    private ArrayAdapter<String> countryAdapter;
    private String countryCode;
    /**
     * Spinner position saved in the bundle and restored from it. It stays null until the views
     * have been read once. The country listener also uses it to tell whether the user moved to a
     * different country.
     */
    private Integer countryPosition;
    private TextInputLayout addressLayout;
    private EditText addressEditText;
    private String address;
    private TextInputLayout cityLayout;
    private EditText cityEditText;

    private String city;
    private TextInputLayout zipLayout;
    private EditText zipEditText;
    private String zip;
    private Spinner stateSpinner;
    private List<WorldRegionProvince> states;
    private ArrayAdapter<String> stateAdapter;
    private String stateCode;
    /**
     * Province position restored from the bundle. It is cleared when the country changes, so an
     * index from one country's list is never applied to another's.
     */
    private Integer statePosition;
    private TextView saveButton;
    private Drawable hazardDrawable;
    /**
     * Toolbar action whose title ("next" or "save") decides what a tap on it does in
     * onOptionsItemSelected.
     */
    private MenuItem menuItem;

    private int studioId;
    private boolean isCheckout;
    private String[] acceptedCards;
    private DialogHelper dialogHelper;
    /**
     * When true, the card goes through a client update followed by a lookup of stored payment
     * methods instead of a direct add. It is switched off if that update reports failure.
     */
    private boolean uploadToSubscriber;
    /**
     * Client update still in flight. A new upload cancels it, and both of its callbacks clear it.
     */
    private ClientUpdateRequest pendingRequest;
    private AccountPresenter presenter;
    private User user;

    private ViewGroup rootView;
    private LayoutInflater inflater;
    private ViewGroup cardView;

    private EditText fullNameEditText;
    private TextInputLayout fullNameLayout;
    private String fullName;

    private EditText creditCardEditText;
    private TextInputLayout creditCardLayout;
    private String creditCard;

    private EditText expirationEditText;
    private TextInputLayout expirationLayout;
    private boolean storeCard = true;
    /**
     * True while the billing panel is showing. It is saved and restored so recreation reopens the
     * same panel.
     */
    private boolean isBillingMode = false;

    /**
     * Builds the launch intent. The accepted card types come from the configuration's credit card
     * rules, or null when either the configuration or its rules is missing, and null turns off the
     * accepted-type check in onNextClicked.
     */
    public static Intent createIntent(Context context, PaymentConfiguration paymentConfiguration, boolean isCheckout) {
        String[] acceptedCards = paymentConfiguration == null || paymentConfiguration.getCreditCardRules() == null
                ? null : paymentConfiguration.getCreditCardRules().getCreditCardTypesAccepted();
        Intent intent = new Intent(context, AddPaymentCardActivity.class)
                .putExtra("IS_CHECKOUT", isCheckout)
                .putExtra("ACCEPTED_CARDS", acceptedCards);

        // Without a configuration, no upload flag is added and onCreate reads it as false. With
        // one, the flag is true exactly when the configuration lists at least one payment method.
        if (paymentConfiguration != null) {
            boolean uploadToSubscriber = !CollectionUtils.isNullOrEmpty(paymentConfiguration.getPaymentMethods());
            intent.putExtra("UPLOAD_TO_SUBSCRIBER", uploadToSubscriber);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved values before any view is built, because the setup methods copy these
        // fields into the views.
        restoreState(savedInstanceState);

        // Reuses the presenter kept by onRetainCustomNonConfigurationInstance, so a country load
        // started before a rotation is not lost.
        presenter = (AccountPresenter) getLastCustomNonConfigurationInstance();

        if (presenter == null) {
            presenter = new AccountPresenter();
        }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.activity_add_payment_card);
        rootView = (ViewGroup) findViewById(R.id.main_view);
        // Animates the swap between the card panel and the billing panel inside this container.
        rootView.setLayoutTransition(new LayoutTransition());
        // The warning icon is given bounds once here, because setError with a drawable draws the
        // drawable at its bounds. Every field error reuses it.
        hazardDrawable = ContextCompat.getDrawable(this, R.drawable.hazard);
        hazardDrawable.setBounds(0, 0, hazardDrawable.getIntrinsicWidth(), hazardDrawable.getIntrinsicHeight());

        user = UserSession.getUser();
        studioId = Application.getInstance().getSelectedGym().getStudioID();
        // The intent value wins over any restored value. The restored value is used only as the
        // default when the extra is absent.
        isCheckout = getIntent().getBooleanExtra("IS_CHECKOUT", isCheckout);
        uploadToSubscriber = getIntent().getBooleanExtra("UPLOAD_TO_SUBSCRIBER", false);
        // createIntent always puts this extra, even as null, so a null from the intent can replace
        // the restored array.
        if (getIntent().hasExtra("ACCEPTED_CARDS")) {
            this.acceptedCards = getIntent().getStringArrayExtra("ACCEPTED_CARDS");
        }
        setupToolbar();
        setupCardViews();
        setupBillingViews();

        // Rebuilds whichever panel was showing before recreation.
        if (isBillingMode) {
            showBillingView();
        } else {
            showCardView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is attached only while resumed, and onStop resets the presenter, so country
        // results reach this screen only while it is in the foreground.
        presenter.setCountryCallback(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.reset();
    }


    /**
     * The action always starts as "next". showBillingView and showCardView change it later only
     * when menuItem already exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.one_action_menu, menu);
        menuItem = menu.findItem(R.id.menu_item);
        menuItem.setTitle(R.string.next);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The action title, not a separate flag, selects between advancing to billing and saving the
     * card.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            case R.id.menu_item:
                if (menuItem.getTitle().equals(getResources().getString(R.string.next))) {
                    onNextClicked();

                } else if (menuItem.getTitle().equals(getResources().getString(R.string.save_button_text))) {
                    if (validateBillingFields()) {
                        submitCard();
                    }
                }
                break;
        }

        return result;
    }

    /**
     * In the billing panel, back returns to the card panel instead of leaving. Only from the card
     * panel does it close the screen.
     */
    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        // Both panels are removed first. showCardView removes them again before adding the card
        // panel.
        rootView.removeAllViews();
        if (isBillingMode) {
            showCardView();
        } else {
            finish();
        }
    }

    /**
     * Hides the keyboard on every finish path, including finishWithPaymentMethod, before the
     * window closes.
     */
    @Override
    public void finish() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        super.finish();
    }


    /**
     * Hands the presenter to the next instance across a configuration change, where onCreate picks
     * it up.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return presenter;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies the current view contents into fields first, so the bundle stores what is on
        // screen rather than older values.
        saveViewValues();
        outState.putString(SIS_FULL_NAME_KEY, fullName);
        outState.putString(SIS_CREDIT_CARD_KEY, creditCard);
        outState.putString(SIS_EXPIRATION_DATE_KEY, expirationDate);
        outState.putBoolean(SIS_STORE_CARD_CHECKED_KEY, storeCard);
        // The positions are written only when known, so restoreState can use containsKey to leave
        // them null.
        if (countryPosition != null) {
            outState.putInt(SIS_COUNTRY_KEY, countryPosition);
        }
        outState.putString(SIS_ADDRESS_KEY, address);
        outState.putString(SIS_CITY_KEY, city);
        outState.putString(SIS_ZIP_KEY, zip);
        if (statePosition != null) {
            outState.putInt(SIS_STATE_KEY, statePosition);
        }
        outState.putBoolean(SIS_IN_BILLING_INFO_KEY, isBillingMode);
        // The launch flags are saved as well, because restoreState reads them under these same
        // plain keys.
        outState.putBoolean("IS_CHECKOUT", isCheckout);
        outState.putBoolean("UPLOAD_TO_SUBSCRIBER", uploadToSubscriber);
        outState.putStringArray("ACCEPTED_CARDS", acceptedCards);
    }

    /**
     * Reads each view into its backing field. Every check is null-guarded, so this works even if
     * it runs before a view exists.
     */
    private void saveViewValues() {
        if (fullNameEditText != null) {
            fullName = fullNameEditText.getText().toString();
        }

        if (creditCardEditText != null) {
            creditCard = creditCardEditText.getText().toString();
        }

        if (expirationEditText != null) {
            expirationDate = expirationEditText.getText().toString();
        }

        if (storeCardCheckBox != null) {
            storeCard = storeCardCheckBox.isChecked();
        }

        if (countrySpinner != null) {
            countryPosition = countrySpinner.getSelectedItemPosition();
        }

        if (addressEditText != null) {
            address = addressEditText.getText().toString();
        }

        if (cityEditText != null) {
            city = cityEditText.getText().toString();
        }

        if (zipEditText != null) {
            zip = zipEditText.getText().toString();
        }

        if (stateSpinner != null) {
            statePosition = stateSpinner.getSelectedItemPosition();
        }
    }

    /**
     * On a fresh start the bundle is null and every field keeps its initializer: storeCard true,
     * isBillingMode false, positions null.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fullName = savedInstanceState.getString(SIS_FULL_NAME_KEY);
            creditCard = savedInstanceState.getString(SIS_CREDIT_CARD_KEY);
            expirationDate = savedInstanceState.getString(SIS_EXPIRATION_DATE_KEY);
            storeCard = savedInstanceState.getBoolean(SIS_STORE_CARD_CHECKED_KEY);
            if (savedInstanceState.containsKey(SIS_COUNTRY_KEY)) {
                countryPosition = savedInstanceState.getInt(SIS_COUNTRY_KEY);
            }
            address = savedInstanceState.getString(SIS_ADDRESS_KEY);
            city = savedInstanceState.getString(SIS_CITY_KEY);
            zip = savedInstanceState.getString(SIS_ZIP_KEY);
            if (savedInstanceState.containsKey(SIS_STATE_KEY)) {
                statePosition = savedInstanceState.getInt(SIS_STATE_KEY);
            }
            // These reads run before onCreate consults the intent, so the intent extras can still
            // override them.
            isCheckout = savedInstanceState.getBoolean("IS_CHECKOUT", false);
            uploadToSubscriber = savedInstanceState.getBoolean("UPLOAD_TO_SUBSCRIBER", false);
            acceptedCards = savedInstanceState.getStringArray("ACCEPTED_CARDS");
            isBillingMode = savedInstanceState.getBoolean(SIS_IN_BILLING_INFO_KEY);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.please_add_payment_method));
        }
    }

    /**
     * Inflates the card panel into the root and wires its fields. The lookups below search the
     * whole activity and work only because the panel is already attached.
     */
    private void setupCardViews() {
        cardView = (ViewGroup) inflater.inflate(R.layout.add_payment_card_view, rootView, false);
        rootView.addView(cardView);

        fullNameEditText = (EditText) findViewById(R.id.full_name_edit_text);
        fullNameLayout = (TextInputLayout) findViewById(R.id.full_name_layout);

        creditCardEditText = (EditText) findViewById(R.id.credit_card_edit_text);
        creditCardLayout = (TextInputLayout) findViewById(R.id.credit_card_layout);

        expirationEditText = (EditText) findViewById(R.id.add_card_expiration_et);
        expirationLayout = (TextInputLayout) findViewById(R.id.add_card_expiration_et_layout);

        storeCardCheckBox = (CheckBox) findViewById(R.id.store_card_checkbox);
        TextView disclaimer = (TextView) findViewById(R.id.add_a_card_disclaimer);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(disclaimer, null, null,
                DrawableUtils.getTintedDrawable(this, R.drawable.ic_mb_info_24dp_green, R.color.primaryAction), null);

        // Each field follows the same pattern: error space reserved, hint set, any old error
        // cleared, listeners attached, then the saved text restored.
        fullNameLayout.setErrorEnabled(true);
        fullNameLayout.setHint(getResources().getString(R.string.name_on_card));
        UiHelper.clearFieldError(fullNameLayout, fullNameEditText);
        // The IME next action moves focus to the card number and clears the name error.
        fullNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    fullNameEditText.clearFocus();
                    creditCardEditText.requestFocus();
                    UiHelper.clearFieldError(fullNameLayout, fullNameEditText);
                    result = true;
                }
                return result;
            }
        });

        // Consumes every touch and opens the keyboard itself, so focusing the field always brings
        // up the keyboard and clears the error.
        fullNameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fullNameEditText.requestFocus();
                KeyboardUtils.showKeyboard(getBaseContext(), v);
                UiHelper.clearFieldError(fullNameLayout, fullNameEditText);
                return true;
            }
        });

        fullNameEditText.setText(fullName);

        creditCardLayout.setErrorEnabled(true);
        creditCardLayout.setHint(getResources().getString(R.string.card_number_hint));
        UiHelper.clearFieldError(creditCardLayout, creditCardEditText);
        // The next action on the card number hides the keyboard, clears the error tint and
        // message, and moves to the expiration field by simulating a click on it.
        creditCardEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    KeyboardUtils.hideKeyboard(getBaseContext(), view);
                    creditCardEditText.clearFocus();
                    creditCardEditText.getBackground().clearColorFilter();
                    creditCardLayout.setError(null);
                    expirationEditText.performClick();
                    result = true;
                }
                return result;
            }
        });
        // Gaining focus clears any error on the card number, so the warning disappears as soon as
        // the user returns to correct it.
        creditCardEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    KeyboardUtils.showKeyboard(getBaseContext(), v);
                    creditCardEditText.getBackground().clearColorFilter();
                    creditCardLayout.setError(null);
                }
            }
        });
        // The formatting is attached before the restored number is set, so the restored text is
        // formatted the same way as typed text.
        EditTextUtils.applyCardNumberFormatting(creditCardEditText);
        creditCardEditText.setText(creditCard);

        expirationLayout.setErrorEnabled(true);
        expirationLayout.setHint(getResources().getString(R.string.exp_date_placeholder));
        UiHelper.clearFieldError(expirationLayout, expirationEditText);

        // The click enables the field and re-requests focus. A change in focus then triggers the
        // listener below, which opens the date picker.
        expirationEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expirationEditText.setEnabled(true);
                expirationEditText.clearFocus();
                expirationEditText.requestFocus();
            }
        });
        // While focused, the field is disabled and the keyboard hidden, so the date can be entered
        // only through the picker. The picker's date callback enables the field again.
        expirationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    expirationEditText.setEnabled(false);
                    KeyboardUtils.hideKeyboard(getBaseContext(), view);
                    UiHelper.clearFieldError(expirationLayout, expirationEditText);
                    expirationEditText.requestFocus();
                    showDatePicker(R.string.expiration_date);
                }
            }
        });
        expirationEditText.setText(expirationDate);

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });

        // The "store card" box appears only during checkout, and the info disclaimer only outside
        // checkout. The box is ticked only when this is a checkout and the saved choice was to
        // store.
        storeCardCheckBox.setVisibility(isCheckout ? View.VISIBLE : View.GONE);
        disclaimer.setVisibility(isCheckout ? View.GONE : View.VISIBLE);
        storeCardCheckBox.setChecked(isCheckout && storeCard);
        // Tapping the disclaimer reuses an existing info dialog under its tag or creates a new
        // one.
        disclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiHelper.getOrCreateAddCardDialog(getSupportFragmentManager(), "AddACardInfoDialog")
                        .showDialog(getSupportFragmentManager());
            }
        });
    }

    /**
     * Moves to the billing panel after the card fields pass validation and, when a list of
     * accepted types exists, after the card type is found in it.
     */
    private void onNextClicked() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        if (validateCardFields()) {
            if (this.acceptedCards != null) {
                checkAcceptedCards();
            } else {
                validateAndShowBilling();
            }
        } else {
            // On failure, focus is dropped from the text fields and the keyboard hidden, so the
            // error messages stay in view.
            fullNameEditText.clearFocus();
            creditCardEditText.clearFocus();
            KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        }
    }

    /**
     * Compares the card's type name, derived from its digits without spaces, with each accepted
     * type, ignoring case. The first match proceeds to billing.
     */
    private void checkAcceptedCards() {
        for (String acceptedCard : this.acceptedCards) {
            if (acceptedCard.equalsIgnoreCase(CreditCardUtils.getCardTypeName(getCardNumberDigits(), false))) {
                validateAndShowBilling();
                return;
            }
        }

        // No accepted type matched, so a dialog names the selected gym and says the card is not
        // accepted.
        String gymName = Application.getInstance().getSelectedGym().getStudio();
        BaseDialogFragment fragment = new BaseDialogFragment<>()
                .setMessage(getString(R.string.pos_card_not_accepted_message, gymName))
                .setPositiveButtonTextRes(R.string.button_continue)
                .setCancelOnTouchOutside(true)
                .setTag("CARD_NOT_ACCEPTED_DIALOG_TAG");

        fragment.setPositiveListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(BaseDialogFragment baseDialogFragment, View view) {
                // Continuing empties the card number field so the user can enter a different card.
                creditCardEditText.setText("");
                baseDialogFragment.dismissAllowingStateLoss();

            }
        });

        fragment.setNegativeListener(new BaseDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(BaseDialogFragment baseDialogFragment, View view) {
                baseDialogFragment.dismissAllowingStateLoss();
            }
        });
        fragment.show(getSupportFragmentManager(), "CARD_NOT_ACCEPTED_DIALOG_TAG");
    }

    /**
     * Inflates the billing panel without attaching it, so showBillingView can add it later, and
     * looks up its views within the panel.
     */
    private void setupBillingViews() {
        billingInfoView = (ViewGroup) inflater.inflate(R.layout.add_new_billing_info_view, rootView, false);
        countrySpinner = (Spinner) billingInfoView.findViewById(R.id.country_spinner);
        addressLayout = (TextInputLayout) billingInfoView.findViewById(R.id.address_view);
        addressEditText = (EditText) billingInfoView.findViewById(R.id.address_edit_text);
        cityLayout = (TextInputLayout) billingInfoView.findViewById(R.id.city_view);
        cityEditText = (EditText) billingInfoView.findViewById(R.id.city_edit_text);
        zipLayout = (TextInputLayout) billingInfoView.findViewById(R.id.zip_view);
        zipEditText = (EditText) billingInfoView.findViewById(R.id.zip_edit_text);
        stateSpinner = (Spinner) billingInfoView.findViewById(R.id.state_spinner);
        saveButton = (TextView) billingInfoView.findViewById(R.id.save_button);

        // The state spinner is built first, because selecting a country in setupCountrySpinner
        // calls loadStates, which uses stateAdapter and stateSpinner.
        setupStateSpinner();
        setupCountrySpinner();

        setupAddressField();
        setupCityField();
        setupZipField();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateBillingFields()) {
                    submitCard();
                }
            }
        });
    }

    /**
     * Starts the state spinner with only the placeholder row. The real province names arrive
     * through loadStates once a country is selected.
     */
    private void setupStateSpinner() {
        final List<String> selected = new ArrayList<>();
        states = new ArrayList<>();
        selected.add(getResources().getString(R.string.stateprovince_placeholder));
        for (WorldRegionProvince place : states) {
            selected.add(place.getName());
        }

        // The adapter shares the selected list, so adding to or clearing the adapter changes the
        // same list that getDropDownView reads from.
        stateAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_closed_light_black_thin, selected) {

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // Position 0 is the placeholder. It appears in the closed spinner, but in the open
                // dropdown it becomes a zero-height hidden view, so it cannot be picked again.
                return position == 0 ? createEmptyDropDownView() : createDropDownView(selected.get(position));
            }
        };
        stateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        stateSpinner.setAdapter(stateAdapter);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null view, or the placeholder at position 0, leaves stateCode unchanged.
                // Otherwise the code comes from states at position - 1; for example position 3
                // gives states.get(2).
                if (view != null) {
                    if (position != 0) {
                        stateCode = states.get(position - 1).getCode();
                        ((TextView) view).setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the country spinner from the cached list when it has entries, and selects either the
     * restored position or the default country.
     */
    private void setupCountrySpinner() {
        final List<String> selected = new ArrayList<>();
        countries = RegionRepository.getInstance().getCountries();

        // With no cached countries, a load is requested and a single "loading" row is shown.
        // onCountries later replaces it.
        if (countries.isEmpty()) {
            presenter.loadCountries();
            selected.add(getResources().getString(R.string.progress_dialog_loading_message));
        } else {
            selected.add(getResources().getString(R.string.country_placeholder));
            for (WorldRegionCountry country : countries) {
                selected.add(country.toString());
            }
        }

        // The dropdown and placeholder handling is the same as for the state spinner.
        countryAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_closed_light_black_thin, selected) {

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                return position == 0 ? createEmptyDropDownView() : createDropDownView(selected.get(position));
            }
        };
        countryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_light_black_thin);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a country other than the restored one drops the restored province
                // position, because that index belongs to the earlier country's list.
                if (countryPosition != null && position != countryPosition) {
                    statePosition = null;
                }
                if (view != null) {
                    if (position != 0) {
                        // Position minus one maps past the placeholder into countries. Every real
                        // pick starts a province load for that country.
                        WorldRegionCountry selectedCountry = countries.get(position - 1);
                        countryCode = selectedCountry.getCode();
                        loadStates(selectedCountry);
                        ((TextView) view).setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_1, null));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The repository's default index is shifted by one for the placeholder; an index of 0
        // selects position 1. With an empty list, this selection falls on the single loading row.
        countrySpinner.setSelection(countryPosition == null
                ? RegionRepository.getDefaultCountryIndex(countries) + 1 : countryPosition);
    }

    /**
     * The address field moves to the city on next and clears its error whenever focus changes in
     * either direction.
     */
    private void setupAddressField() {
        addressLayout.setErrorEnabled(true);
        addressLayout.setHint(getResources().getString(R.string.address_placeholder));
        UiHelper.clearFieldError(addressLayout, addressEditText);
        addressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    addressEditText.clearFocus();
                    cityEditText.requestFocus();
                    UiHelper.clearFieldError(addressLayout, addressEditText);
                    result = true;
                }
                return result;
            }
        });
        addressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                UiHelper.clearFieldError(addressLayout, addressEditText);
            }
        });
        addressEditText.setText(address);
    }

    /**
     * The city field moves on next to the zip layout, and clears its error on any change in focus.
     */
    private void setupCityField() {
        cityLayout.setErrorEnabled(true);
        cityLayout.setHint(getResources().getString(R.string.city_placeholder));
        UiHelper.clearFieldError(cityLayout, cityEditText);
        cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cityEditText.clearFocus();
                    zipLayout.requestFocus();
                    UiHelper.clearFieldError(cityLayout, cityEditText);
                    result = true;
                }
                return result;
            }
        });
        cityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                UiHelper.clearFieldError(cityLayout, cityEditText);
            }
        });
        cityEditText.setText(city);
    }

    /**
     * The zip field's next action opens the state dropdown and hides the keyboard. applyStates
     * swaps this action to done when the country has no provinces.
     */
    private void setupZipField() {
        zipLayout.setErrorEnabled(true);
        zipLayout.setHint(getResources().getString(R.string.zipcode_placeholder));
        UiHelper.clearFieldError(zipLayout, zipEditText);
        zipEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    stateSpinner.performClick();
                    KeyboardUtils.hideKeyboard(getBaseContext(), view);
                    UiHelper.clearFieldError(zipLayout, zipEditText);
                    result = true;
                }
                return result;
            }
        });
        zipEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                UiHelper.clearFieldError(zipLayout, zipEditText);
            }
        });
        zipEditText.setText(zip);
    }

    /**
     * Replaces the state rows with a single loading row and disables the spinner until the
     * provinces arrive.
     */
    private void loadStates(WorldRegionCountry country) {
        final ArrayAdapter adapter = stateAdapter;
        adapter.clear();
        adapter.add(getString(R.string.progress_dialog_loading_message));
        adapter.notifyDataSetChanged();
        stateSpinner.setEnabled(false);

        // Passes null as the error listener, so this method itself does nothing when a load fails;
        // the spinner then keeps the loading row and stays disabled.
        RegionRepository.getInstance().loadProvinces(country, new Response.Listener<List<WorldRegionProvince>>() {
            @Override
            public void onResponse(List<WorldRegionProvince> response) {
                applyStates(response);
            }

            public void applyStates(List<WorldRegionProvince> states) {
                adapter.clear();

                // A non-empty result rebuilds the list as placeholder plus names, enables the
                // spinner and resets stateCode to empty until a province is chosen.
                if (states != null && states.size() != 0) {
                    AddPaymentCardActivity.this.states = new ArrayList<>();
                    AddPaymentCardActivity.this.states.addAll(states);
                    zipEditText.setImeActionLabel(AddPaymentCardActivity.this.getResources().getString(R.string.next), EditorInfo.IME_ACTION_NEXT);
                    zipLayout.invalidate();
                    stateSpinner.setEnabled(true);
                    adapter.add(getResources().getString(R.string.stateprovince_placeholder));
                    stateCode = "";
                    for (WorldRegionProvince place : AddPaymentCardActivity.this.states) {
                        adapter.add(place.getName());
                    }
                    // Reapplies a restored province position only when the country has not
                    // changed, since the country listener clears it otherwise.
                    stateSpinner.setSelection(statePosition == null ? 0 : statePosition);
                } else {
                    // Countries without provinces get one disabled row with the no-provinces
                    // message, which validateBillingFields accepts as a valid selection.
                    stateSpinner.setEnabled(false);
                    zipEditText.setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
                    adapter.add(getResources().getString(R.string.no_provinces_message));
                }
                adapter.notifyDataSetChanged();
            }
        }, null);
    }

    /**
     * Used for the placeholder row so it takes no space in the open dropdown.
     */
    private TextView createEmptyDropDownView() {
        TextView result = new TextView(this);
        result.setHeight(0);
        result.setVisibility(View.GONE);
        return result;
    }

    /**
     * Inflates the same dropdown row layout the adapters use, so real rows match the standard
     * look.
     */
    private TextView createDropDownView(String text) {
        TextView result = (TextView) LayoutInflater.from(this).
                inflate(R.layout.simple_spinner_dropdown_light_black_thin, null);
        result.setText(text);
        return result;
    }

    /**
     * Validation runs again here, after checkAcceptedCards, because the dialog path has no other
     * check before the billing panel is shown.
     */
    private void validateAndShowBilling() {
        fullNameEditText.clearFocus();
        creditCardEditText.clearFocus();
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        if (validateCardFields()) {
            showBillingView();
        }
    }

    /**
     * Swaps the billing panel in and sets the action to "save", so the next tap on the action
     * submits instead of advancing.
     */
    private void showBillingView() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        rootView.removeAllViews();
        rootView.addView(billingInfoView);
        isBillingMode = true;
        if (menuItem != null) {
            menuItem.setTitle(getResources().getString(R.string.save_button_text));
        }
    }

    /**
     * Swaps the card panel back in and resets the action to "next".
     */
    private void showCardView() {
        KeyboardUtils.hideKeyboard(this, getWindow().getDecorView().getRootView().findFocus());
        rootView.removeAllViews();
        rootView.addView(cardView);
        isBillingMode = false;
        if (menuItem != null) {
            menuItem.setTitle(getResources().getString(R.string.next));
        }
    }

    /**
     * Builds the add-card request from both panels and sends it either through the client upload
     * path or straight to the payment API. The loading dialog and disabled save button last until
     * a listener calls hideLoading.
     */
    private void submitCard() {
        showLoading();

        String cardHolder = fullNameEditText.getText().toString();
        String cardNumber = getCardNumberDigits();
        // Relies on the expiration text holding a slash, which the picker's M/yyyy format gives.
        // For example, "3/2027" gives month 3 and year 2027.
        String[] expDateSplit = expirationEditText.getText().toString().split("/");
        int expMonth = StringUtils.toInt(expDateSplit[0]);
        int expYear = StringUtils.toInt(expDateSplit[1]);
        // Spaces are already stripped by getCardNumberDigits. For example, "1234 5678 9012 3456"
        // gives "3456", which is returned to the caller.
        final String lastFour = getCardNumberDigits().substring(getCardNumberDigits().length() - 4);

        Address address = new Address();

        // The address fields are copied only while the billing panel is showing. Otherwise the
        // request carries an empty Address.
        if (isBillingMode) {
            address.setStreet(addressEditText.getText().toString());
            address.setCity(cityEditText.getText().toString());
            address.setPostalCode(zipEditText.getText().toString());
            address.setStateCode(stateCode);
            address.setCountryCode(countryCode);
        }

        BillingInfo billingInfo = new BillingInfo();
        billingInfo.setName(cardHolder);
        billingInfo.setAddress(address);
        // The card is stored only temporarily when checking out without the "store card" box checked
        final ConnectCreditCardPaymentAddRequest request = new ConnectCreditCardPaymentAddRequest(
                cardNumber,
                CreditCardUtils.getCardTypeName(cardNumber, false),
                expMonth,
                expYear,
                billingInfo,
                CreditCardUtils.getCardBrand(cardNumber, true) == 5,
                isCheckout && !storeCardCheckBox.isChecked());

        // Both listeners log the same analytics event and differ only in the error flag. On
        // failure the screen stays open for a retry.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(POS) | User added credit card", new Object[]{
                        "Is during checkout", isCheckout,
                        "Is temporary", request.isTemporarilyStore(),
                        "Is exchange card", request.isExchangeCard(),
                        "Card type", request.getCardType(),
                        "Is subscriber upload", uploadToSubscriber,
                        "Error", true
                });
            }
        };

        Response.Listener<PaymentMethod> successListener = new Response.Listener<PaymentMethod>() {
            @Override
            public void onResponse(PaymentMethod cc) {
                hideLoading();
                finishWithPaymentMethod(lastFour, cc);
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(POS) | User added credit card", new Object[]{
                        "Is during checkout", isCheckout,
                        "Is temporary", request.isTemporarilyStore(),
                        "Is exchange card", request.isExchangeCard(),
                        "Card type", request.getCardType(),
                        "Is subscriber upload", uploadToSubscriber,
                        "Error", false
                });
            }
        };
        // The upload path leads back to successListener or errorListener, so the outcome handling
        // is the same for both routes.
        if (uploadToSubscriber) {
            addCreditCard(request, successListener, errorListener);
        } else {
            PaymentApi.addPaymentMethod(studioId, request, successListener, errorListener);
        }
    }

    /**
     * Maps the request into the client card model used by the client update. The month is
     * zero-padded ("03"), while the year is written without padding ("2027").
     */
    private ClientCreditCard toClientCreditCard(ConnectCreditCardPaymentAddRequest request) {
        ClientCreditCard creditCard = new ClientCreditCard();
        creditCard.setExpMonth(String.format(Locale.US, "%02d", request.getExpirationMonth()));
        creditCard.setExpYear(String.format(Locale.US, "%d", request.getExpirationYear()));
        // The full card number goes into this field. The matching step in addCreditCard takes its
        // last four characters.
        creditCard.setLastFour(request.getCardNumber());
        creditCard.setCardHolder(request.getBillingInfo().getName());
        creditCard.setAddress(TextUtils.join(",", request.getBillingInfo().getAddress().getStreet()));
        creditCard.setCity(request.getBillingInfo().getAddress().getCity());
        String country = request.getBillingInfo().getAddress().getCountryCode();
        String state = request.getBillingInfo().getAddress().getStateCode();
        // Any country other than US or CA, compared ignoring case, has its state replaced with the
        // fixed code "OU".
        if (!"US".equalsIgnoreCase(country) && !"CA".equalsIgnoreCase(country)) {
            state = "OU";
        }
        creditCard.setState(state);
        creditCard.setPostalCode(request.getBillingInfo().getAddress().getPostalCode());

        return creditCard;
    }

    /**
     * Attaches the card to the current client through a client update, then confirms it by finding
     * it among the studio's stored payment methods. An update that reports failure falls back to
     * the direct add.
     */
    public void addCreditCard(final ConnectCreditCardPaymentAddRequest request,
                              final Response.Listener<PaymentMethod> successListener,
                              final Response.ErrorListener errorListener) {
        getDialogHelper().showLoadingDialog();
        // Only one client update runs at a time. A newer call cancels the earlier one.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        Client client = new Client();
        client.setId(getApp().getSessionManager().getClientId());
        final ClientCreditCard creditCard = toClientCreditCard(request);
        client.setClientCreditCard(creditCard);

        Map<String, String> fields = new HashMap<>();
        // Names the ClientCreditCard field for the client update request.
        fields.put("ClientCreditCard", "");

        pendingRequest = new ClientUpdateRequest(client, fields,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pendingRequest = null;
                        // Transport errors are passed on with a null error, so errorListener must
                        // not rely on its argument.
                        errorListener.onErrorResponse(null);
                    }
                }, new Response.Listener<AddOrUpdateClientResponse>() {
            @Override
            public void onResponse(AddOrUpdateClientResponse response) {
                // After a successful update, the stored methods are fetched, since the update
                // response itself does not carry the new payment method.
                if (response.isSuccess()) {
                    PaymentApi.getPaymentMethods(studioId, new Response.Listener<PaymentMethod[]>() {
                        @Override
                        public void onResponse(PaymentMethod[] cards) {
                            // Find the uploaded card among the stored payment methods
                            boolean found = false;
                            if (cards != null) {
                                int length = creditCard.getLastFour().length();
                                if (length >= 4) {
                                    // Identifiers shorter than four characters skip the search,
                                    // and a missing list also counts as not found.
                                    String lastFour = creditCard.getLastFour().substring(length - 4, length);

                                    for (PaymentMethod card : cards) {
                                        String expirationMonth = String.format(Locale.US, "%02d", card.getExpirationMonth());
                                        // A match needs type "CreditCard", the same last four
                                        // digits, the same padded month (for example "03") and a
                                        // year equal to the stored string, such as "2027". The
                                        // first match is reported.
                                        if ("CreditCard".equals(card.getType())
                                                && lastFour.equals(card.getCardLastFour())
                                                && creditCard.getExpMonth().equals(expirationMonth)
                                                && creditCard.getExpYear().equals(card.getExpirationYear())) {
                                            successListener.onResponse(card);
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!found) {
                                errorListener.onErrorResponse(null);
                            }
                        }
                    }, errorListener);
                } else {
                    // The upload is turned off before the retry, so submitCard takes the direct
                    // payment API route instead of looping back here.
                    uploadToSubscriber = false;
                    submitCard();
                }
                pendingRequest = null;
            }
        });
        pendingRequest.execute();
    }

    /**
     * Returns the last four digits, whether the store box was ticked, a changed flag and the
     * serialized payment method, then closes the screen.
     */
    private void finishWithPaymentMethod(String lastFour, PaymentMethod cc) {
        Intent intent = new Intent();
        intent.putExtra("SELECTED_PAYMENT_METHOD_LAST_FOUR", lastFour);
        intent.putExtra("IS_STORED", storeCardCheckBox.isChecked());
        intent.putExtra("CARDS_CHANGED", true);
        setResult(RESULT_OK, intent);
        intent.putExtra("ADD_CARD_EXTRA", EventSerializer.serialize(cc));
        finish();
    }

    /**
     * Shows the dialog helper's date picker and writes the chosen month and year into the
     * expiration field.
     */
    private void showDatePicker(@StringRes int titleId) {
        getDialogHelper().showDatePicker(titleId, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                CalendarHelper.clearTime(day);
                // DatePicker months are zero-based like Calendar's, so picking March sets month 2
                // and formats as "3/2027". The day is not shown.
                day.set(year, monthOfYear, dayOfMonth);
                expirationEditText.setEnabled(true);
                expirationEditText.setText(DATE_FORMAT.format(day));
                UiHelper.clearFieldError(expirationLayout, expirationEditText);
            }
        });
    }

    /**
     * Created lazily and then reused, so the loading dialog shown and the one dismissed come from
     * the same helper.
     */
    private DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this);
        }
        return dialogHelper;
    }

    /**
     * Every check runs instead of stopping at the first failure, so all invalid fields show errors
     * together. The card number can be flagged by up to three checks, each calling showFieldError
     * again.
     */
    private boolean validateCardFields() {
        boolean valid = true;

        if (expirationEditText.getText().toString().trim().equals("")) {
            UiHelper.showFieldError(this, expirationLayout, expirationEditText, getString(R.string.error_expiration_required), hazardDrawable);
            valid = false;
        }

        if (creditCardEditText.getText().toString().trim().equals("")) {
            UiHelper.showFieldError(this, creditCardLayout, creditCardEditText, getString(R.string.error_field_required), hazardDrawable);
            valid = false;
        }

        // Brand code 0 flags a number whose brand cannot be identified. The Luhn-style check below
        // runs separately on the same digits.
        if (CreditCardUtils.getCardBrand(getCardNumberDigits(), true) == 0) {
            UiHelper.showFieldError(this, creditCardLayout, creditCardEditText, getString(R.string.invalid_card_number), hazardDrawable);
            valid = false;
        }

        if (!CreditCardUtils.isValidCardNumber(getCardNumberDigits())) {
            UiHelper.showFieldError(this, creditCardLayout, creditCardEditText, getString(R.string.invalid_card_number), hazardDrawable);
            valid = false;
        }

        if (fullNameEditText.getText().toString().trim().equals("")) {
            UiHelper.showFieldError(this, fullNameLayout, fullNameEditText, getString(R.string.please_enter_full_name), hazardDrawable);
            valid = false;
        }

        return valid;
    }

    /**
     * Strips the spaces inserted by the card formatting, for example "1234 5678" gives "12345678".
     * Brand checks, type names and the request use these digits.
     */
    private String getCardNumberDigits() {
        return creditCardEditText.getText().toString().replace(" ", "");
    }

    /**
     * Outside the billing panel nothing is checked and the result is true. Inside it, zip, city
     * and address must be non-blank and a province chosen when the list offers any.
     */
    private boolean validateBillingFields() {
        boolean result = true;

        if (isBillingMode) {
            if (zipEditText.getText().toString().trim().equals("")) {
                UiHelper.showFieldError(this, zipLayout, zipEditText,
                        getResources().getString(R.string.error_field_required), hazardDrawable);
                result = false;
            }
            if (cityEditText.getText().toString().trim().equals("")) {
                UiHelper.showFieldError(this, cityLayout, cityEditText,
                        getResources().getString(R.string.error_field_required), hazardDrawable);
                result = false;
            }
            if (addressEditText.getText().toString().trim().equals("")) {
                UiHelper.showFieldError(this, addressLayout, addressEditText,
                        getResources().getString(R.string.error_field_required), hazardDrawable);
                result = false;
            }
            // Position 0 is the placeholder, unless the country has no provinces. The error is
            // only shown, and only counts, when the spinner has a selected view to attach it to.
            if (stateSpinner.getSelectedItemPosition() == 0
                    && !getResources().getString(R.string.no_provinces_message).equals(stateSpinner.getSelectedItem())) {
                TextView stateTextView = (TextView) stateSpinner.getSelectedView();
                if (stateTextView != null) {
                    stateTextView.setError(getResources().getString(R.string.error_field_required), hazardDrawable);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Paired with showLoading, so the save button is usable again once the request ends either
     * way.
     */
    private void hideLoading() {
        setLoading(false);
        saveButton.setEnabled(true);
    }

    private void showLoading() {
        setLoading(true);
        saveButton.setEnabled(false);
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            getDialogHelper().showLoadingDialog();
        } else {
            getDialogHelper().dismissProgressDialog();
        }
    }

    /**
     * Country loading failures from the presenter show only a generic toast, and the spinner keeps
     * whatever rows it had.
     */
    @Override
    public void onError(Exception e) {
        Toast.makeText(getApplicationContext(), getString(R.string.generic_error_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the country rows as placeholder plus names and replaces the loading row inserted by
     * setupCountrySpinner.
     */
    @Override
    public void onCountries(List<WorldRegionCountry> countries, int defaultPosition) {
        final List<String> selected = new ArrayList<>();
        selected.add(getResources().getString(R.string.country_placeholder));
        AddPaymentCardActivity.this.countries = countries;
        for (WorldRegionCountry country : AddPaymentCardActivity.this.countries) {
            selected.add(country.toString());
        }
        countryAdapter.clear();
        countryAdapter.addAll(selected);
        countryAdapter.notifyDataSetChanged();
        // The default index is shifted past the placeholder; a default of 3 selects position 4. An
        // empty list leaves only the placeholder and selects nothing.
        if (AddPaymentCardActivity.this.countries != null && AddPaymentCardActivity.this.countries.size() > 0) {
            countrySpinner.setSelection(defaultPosition + 1);

        }
    }
}
