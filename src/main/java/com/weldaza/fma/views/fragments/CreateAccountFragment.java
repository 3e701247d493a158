package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.core.SiteComponent;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.LiabilitySignatureActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.UserHelper;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import util.log.Logger;

/**
 * Form for editing the client's account. Field views come from the domain through onFieldsRequired,
 * while countries and provinces arrive through separate callbacks in either order, so the update
 * methods wait until both the view and its data are present.
 */
public class CreateAccountFragment extends BaseFragment
        implements CreateAccountViewDomain.WorldRegionListener, CreateAccountViewDomain.CreateAccountListener {

    /**
     * Request code for LiabilitySignatureActivity; onActivityResult matches it.
     */
    private final static int REQUEST_LIABILITY_SIGNATURE = 900;

    private static final String SAVED_MODIFIED_CLIENT = "SAVED_MODIFIED_CLIENT";

    // loaded provinces
    private WorldRegionProvince[] provinces;

    // loaded countries
    private WorldRegionCountry[] countries;

    /**
     * Position in countries of the country to preselect when the Country field has no current
     * value; set by onCountriesLoaded.
     */
    private int selectedCountryIndex;

    private CreateAccountViewDomain domain;

    // main container view
    private ViewGroup fieldContainer;

    /**
     * Set only when a State field view is built; a country change loads provinces only while this
     * is true.
     */
    private boolean stateFieldAdded = false;

    // reference to province widget
    private CreateAccountFieldProvinceSpinner provinceSpinner;

    // reference to country field
    private CreateAccountFieldCountry countryField;

    /**
     * Set when the signature activity returns RESULT_OK and cleared by applyLiabilityRelease once
     * a client exists to receive it.
     */
    private boolean liabilityAccepted;

    /**
     * Client being edited. It is restored from saved state so unsubmitted edits survive
     * recreation; otherwise onFieldsRequired fills it.
     */
    private Client client;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = getApp().getSessionManager();
        domain = new CreateAccountViewDomain(sessionManager, this);
        domain.setWorldRegionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_account, container, false);

        // obtain view references
        fieldContainer = (ViewGroup) v.findViewById(R.id.field_container);
        Button submit = (Button) v.findViewById(R.id.create_account);
        submit.setText(R.string.profile_updatemyinfo_update_account);
        ViewStyler.setButtonColor(submit, ContextCompat.getColor(getContext(), R.color.successAction));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // if created with savedInstanceState, restore client so form restores correctly
        if (savedInstanceState != null) {
            // A restored client is non-null, so onFieldsRequired keeps it instead of taking the
            // session's client.
            client = savedInstanceState.getParcelable(SAVED_MODIFIED_CLIENT);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // allow domain to resume
        domain.onResume();
    }

    /**
     * Initiates the form submit process. Displays a confirmation, then prompts the user that there
     * is one or more places on the form that need attention.
     */
    protected void submit() {
        hideKeyboard();
        getDialogHelper().showYesNoDialog(getString(R.string.profile_updatemyinfo_update_account), getString(R.string.profile_updatemyinfo_confirmation_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button goes on; any other button closes the dialog and nothing
                // is validated.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // validate everything and if all valid, submit to API
                    if (domain.validateFields()) {
                        // The age check runs only after every field passes domain validation, and
                        // only when a birth date was entered.
                        if (CreateAccountViewDomain.CreateAccountResult.BirthDate.getInfo().hasValue() && !ValidateBirthDate.validateAge(CreateAccountViewDomain.CreateAccountResult.BirthDate.getInfo())) {
                            MessageDialog errorDialog = new MessageDialog(getString(R.string.create_account_birthday_validation_error));
                            getDialogHelper().showErrorDialog(errorDialog);
                        } else {
                            saveAccount();
                        }
                    } else {
                        // go through fields, mark the invalid ones and collect their error messages
                        StringBuilder message = new StringBuilder();
                        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                            View v = fieldContainer.getChildAt(i);
                            Object tag = v.getTag();
                            if (tag instanceof CreateAccountViewDomain.CreateAccountResult) {
                                CreateAccountViewDomain.CreateAccountResult accountField = (CreateAccountViewDomain.CreateAccountResult) tag;
                                if (v instanceof CreateAccountFieldView) {
                                    // Invalid optional fields are never highlighted, but their
                                    // messages are still added below.
                                    boolean isError = !accountField.validate() && !accountField.isOptional();
                                    ((CreateAccountFieldView) v).setFieldViewAsInvalid(isError);
                                }
                                if (!accountField.validate()) {
                                    // Each message ends with a newline; only views tagged with an
                                    // CreateAccountResult are checked.
                                    message.append(getString(accountField.getLabelRes())).append("\n");
                                }
                            }
                        }
                        // show error message with missing fields
                        MessageDialog errorDialog = new MessageDialog(getString(R.string.create_account_invalid_fields, message.toString()));
                        getDialogHelper().showErrorDialog(errorDialog);
                    }
                }
            }
        });
    }

    /**
     * Saves the client back to the server. It displays progress while saving.
     */
    private void saveAccount() {
        // show progress dialog
        getDialogHelper().showLoadingDialog();

        // submit to domain
        domain.createAccount(countries);
    }

    @Override
    protected void clearFields() {
        // Views and domain state are cleared before a reload. The progress shown here is hidden by
        // onFieldsRequired or by one of the error callbacks.
        fieldContainer.removeAllViews();
        domain.initialize();

        // show the progress dialog
        getDialogHelper().showLoadingDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden here so a progress dialog does not stay up while the fragment is paused.
        getDialogHelper().dismissProgressDialog();
        domain.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called before the parcel is written, so anything the domain writes into client is kept
        // in the saved copy.
        domain.applyFieldsToClient(client);
        outState.putParcelable(SAVED_MODIFIED_CLIENT, client);
    }

    /**
     * Removes entries from the caller's list in place through the iterator, and hides every field
     * it drops. Only used when the client was built from the logged-in user.
     */
    private void removeOptionalFields(List<CreateAccountViewDomain.CreateAccountResult> fields) {
        // keep only the basic fields; hide and drop all others
        Iterator<CreateAccountViewDomain.CreateAccountResult> iterator = fields.iterator();
        while (iterator.hasNext()) {
            CreateAccountViewDomain.CreateAccountResult accountField = iterator.next();
            // Fields listed here hit the break and stay in the list.
            switch (accountField) {
                case FirstName:
                case LastName:
                case Gender:
                case AddressLine1:
                case City:
                case Country:
                case State:
                case BirthDate:
                case EmailOptIn:
                case MobilePhone:
                    break;
                default:
                    accountField.setRequired(false);
                    iterator.remove();
            }
        }
    }

    @Override
    public void onFieldsRequired(List<CreateAccountViewDomain.CreateAccountResult> fields) {

        // Without a client, take the session's client, or else build one from the logged-in user
        if (client == null) {
            client = getApp().getSessionManager().getClient();
            // Only a client built from the user trims the field list; a session client keeps every
            // field.
            if (client == null && UserSession.getUser() != null) {
                client = UserHelper.clientFromUser(UserSession.getUser(), client);
                removeOptionalFields(fields);
            }
        }

        // Must run after client is resolved and before domain.populateFields, so an accepted release is
        // set on the client the domain receives.
        applyLiabilityRelease();

        // set up client
        domain.populateFields(client);

        // go through list of fields and create views for them here
        for (CreateAccountViewDomain.CreateAccountResult field : fields) {
            // createView may return null; the view is then skipped when views are added below.
            View view = field.createView(getActivity());

            // take care of fields that need extra setup
            if (field.equals(CreateAccountViewDomain.CreateAccountResult.ReferredBy)) {
                CreateAccountFieldSpinner spinnerField = (CreateAccountFieldSpinner) view;
                spinnerField.setStringItems(domain.getReferralTypes());
                // The current value is applied after the items are set, so it can match one of
                // them.
                spinnerField.setWidgetValue(CreateAccountViewDomain.CreateAccountResult.ReferredBy.getInfo().getValue());
            } else if (field.equals(CreateAccountViewDomain.CreateAccountResult.HomeLocation)) {
                CreateAccountFieldSpinner spinnerField = (CreateAccountFieldSpinner) view;
                List<CreateAccountFieldSpinner.FieldSpinnerItem> fieldSpinnerItems = new ArrayList<>();
                for (Location location : domain.getLocations()) {
                    CreateAccountFieldSpinner.FieldSpinnerItem item = new CreateAccountFieldSpinner.FieldSpinnerItem();
                    item.setLabel(location.getName());
                    // Values are location ids as strings, the same form as the field's stored
                    // value.
                    item.setValue(String.valueOf(location.getId()));
                    fieldSpinnerItems.add(item);
                }
                spinnerField.setItems(fieldSpinnerItems);
                spinnerField.setWidgetValue(CreateAccountViewDomain.CreateAccountResult.HomeLocation.getInfo().getValue());
            } else if (field.equals(CreateAccountViewDomain.CreateAccountResult.BirthDate)) {
                // Default the date picker to the current birth date
                Calendar c = Calendar.getInstance();
                // Stored birth dates use yyyy-MM-dd. Locale.US keeps parsing the same on every
                // device. If parsing fails, c stays at the current time, so the picker opens on
                // today.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    c.setTime(sdf.parse(CreateAccountViewDomain.CreateAccountResult.BirthDate.getInfo().getValue()));
                } catch (ParseException e) {
                    Logger.d("Failed to parse birthdate");
                }
                ((CreateAccountFieldDate) view).setDialogHelper(getDialogHelper());
                ((CreateAccountFieldDate) view).setDefaultDate(c);
                ((CreateAccountFieldDate) view).updateDialogListener();
            } else if (field.equals(CreateAccountViewDomain.CreateAccountResult.EmergencyContactInfoName)) {
                // Insert a collapsible header...
                View header = getActivity().getLayoutInflater().inflate(R.layout.collapsible_header_row, fieldContainer, false);
                ((TextView) header.findViewById(android.R.id.text1)).setText(R.string.create_account_label_emergency_contact_info_header);
                // Added before the field's own view, which is added at the end of the loop, so the
                // header sits above it.
                fieldContainer.addView(header);
            } else if (field.equals(CreateAccountViewDomain.CreateAccountResult.LiabilityRelease)) {
                // Insert a header and set up the liability release signature view
                View header = getActivity().getLayoutInflater().inflate(R.layout.collapsible_header_row, fieldContainer, false);
                ((TextView) header.findViewById(android.R.id.text1)).setText(R.string.create_account_label_liability_release);
                fieldContainer.addView(header);

                // The site is read when the fields are built and used later, when the signature
                // view is clicked.
                SiteComponent site = SessionManager.getInstance(getContext()).getContact();

                CreateAccountFieldAgreeText agreeTextField = (CreateAccountFieldAgreeText) view;
                agreeTextField.setAgreementText(domain.getLiabilityRelease().getText());
                agreeTextField.setSignatureOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(),
                                LiabilitySignatureActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("KEY_BUNDLE_LIABILITY_RELEASE", domain.getLiabilityRelease());
                        bundle.putInt("KEY_BUNDLE_SITEID", Integer.valueOf(site.getSiteid()));
                        intent.putExtras(bundle);
                        // The result comes back in onActivityResult under
                        // REQUEST_LIABILITY_SIGNATURE.
                        startActivityForResult(intent, REQUEST_LIABILITY_SIGNATURE);
                    }
                });
            } else if (field.equals(CreateAccountViewDomain.CreateAccountResult.State)) {
                stateFieldAdded = true;
                // keep track of the view here, so that we don't have to search
                provinceSpinner = (CreateAccountFieldProvinceSpinner) view;
                // Fills the spinner now if provinces are already loaded; otherwise
                // onProvincesLoaded fills it later.
                updateProvinceSpinner();
            } else if (field.equals(CreateAccountViewDomain.CreateAccountResult.Country)) {
                // keep track of the view here, so that we don't have to search
                countryField = (CreateAccountFieldCountry) view;
                updateCountrySpinner();
            }

            // add view for this field
            if (view != null) {
                fieldContainer.addView(view);
            }
        }

        // modify last item's imeOptions to dismiss the keyboard
        for (int i = fieldContainer.getChildCount() - 1; i > 0; i--) {
            View v = fieldContainer.getChildAt(i);
            if (v instanceof CreateAccountFieldView) {
                CreateAccountFieldView view = (CreateAccountFieldView) v;
                if (view.getWidget() instanceof TextView) {
                    ((TextView) view.getWidget()).setImeOptions(EditorInfo.IME_ACTION_DONE);
                    break;
                }
            }
        }

        // finally, stop the loading dialog
        getDialogHelper().dismissProgressDialog();
    }

    /**
     * Does nothing until both the Country view and the country list exist; whichever arrives
     * second triggers the fill.
     */
    private void updateCountrySpinner() {
        if (countryField == null) {
            return;
        }
        if (countries == null) {
            return;
        }

        // create items from countries
        List<CreateAccountFieldSpinner.FieldSpinnerItem> items = new ArrayList<>();
        int i = 0;
        String defaultCountryName = "";
        for (WorldRegionCountry country : countries) {
            CreateAccountFieldSpinner.FieldSpinnerItem item = new CreateAccountFieldSpinner.FieldSpinnerItem();
            item.setLabel(country.getName());
            item.setValue(country.getCode());
            items.add(item);
            // If selectedCountryIndex is outside the list, defaultCountryName stays empty and
            // nothing is preselected. For example, index 2 picks the third country.
            if (i == selectedCountryIndex) {
                defaultCountryName = country.getName();
            }
            i++;
        }
        countryField.setItems(items);
        countryField.setCountries(countries);

        // finally, select the current value, or else the default country
        String currentValue = CreateAccountViewDomain.CreateAccountResult.Country.getInfo().getValue();
        // A null or empty current value falls back to the default country; any other value is
        // selected as is.
        if (currentValue == null || currentValue.isEmpty()) {
            if (!defaultCountryName.isEmpty()) {
                countryField.setWidgetValue(defaultCountryName);
            }
        } else {
            countryField.setWidgetValue(currentValue);
        }

        countryField.setOnCountryChangedListener(this);
    }

    private void updateProvinceSpinner() {
        // we cannot set a province spinner if the field was never created
        if (provinceSpinner == null) {
            return;
        }
        if (provinces == null) {
            return;
        }

        provinceSpinner.setUpProvinces(provinces);

        // NOW set default selection, but if there is no province list... do not set the default to something that doesn't appear on screen
        provinceSpinner.setWidgetValue(provinces.length > 0 ? CreateAccountViewDomain.CreateAccountResult.State.getInfo().getValue() : "");
    }

    @Override
    public void onCountriesError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error);
    }

    @Override
    public void onCountriesLoaded(WorldRegionCountry[] countries, int selectedCountryIndex) {
        getDialogHelper().dismissProgressDialog();
        this.countries = countries;
        this.selectedCountryIndex = selectedCountryIndex;
        // If the Country view does not exist yet, this returns early and the stored list is used
        // when onFieldsRequired builds it.
        updateCountrySpinner();
    }

    @Override
    public void onError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(new Exception());
    }

    @Override
    public void onCountrySelected(WorldRegionCountry country) {
        // Without a State field there is nothing to fill, so no province request is made and no
        // progress dialog is shown. onProvincesLoaded or onProvincesError hides the progress.
        if (stateFieldAdded) {
            domain.loadProvinces(country);
            getDialogHelper().showLoadingDialog();
        }
    }

    @Override
    public void onProvincesLoaded(WorldRegionProvince[] provinces) {
        getDialogHelper().dismissProgressDialog();
        this.provinces = provinces;
        updateProvinceSpinner();
    }

    @Override
    public void onProvincesError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(new Exception());
    }

    @Override
    public void onAccountCreated(AddOrUpdateClientResponse response) {
        getDialogHelper().dismissProgressDialog();
        if (response.isSuccess()) {
            // show success and pop
            getDialogHelper().showDialog(getString(R.string.profile_updatemyinfo_success), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainNavigationActivity) getActivity()).popWithResult(4095);
                }
            });
        } else {
            // On failure the server's humanized message is shown inside the update error text, and
            // the form stays open.
            String message = getString(response.getHumanizedMessageResource());
            MessageDialog dialog = new MessageDialog(getString(R.string.profile_updatemyinfo_error_updating, message));
            getDialogHelper().showErrorDialog(dialog);
        }
    }

    @Override
    public void onRequestError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(new Exception());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LIABILITY_SIGNATURE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        liabilityAccepted = true;
                        domain.applyFieldsToClient(client);
                        clearFields();
                        break;
                    // RESULT_CANCELED falls through into the empty default. Any other result code
                    // leaves liabilityAccepted unchanged.
                    case Activity.RESULT_CANCELED:
                        liabilityAccepted = false;
                    default:
                        // No op
                }
                break;
        }
    }

    private void applyLiabilityRelease() {
        // The flag is kept until a client exists, then reset, so each accepted signature is
        // applied only once.
        if (liabilityAccepted && client != null) {
            client.setLiabilityRelease(true);
            liabilityAccepted = false;
        }
    }
}
