/*
 * Runs the account sign-up flows and holds every form field in a shared enum whose constants carry
 * the value, the required flag and the validator. In the long form, initialize starts the loaders
 * for locations, liability release, required fields and (when needed) referral types, and
 * loadCountries adds the countries. Each loader sets its own flag, and once all five are set the
 * required fields go to the listener. Field values can then be filled from the session client,
 * validated, and sent through createAccount(countries) and saveClient. The short form, built with
 * a CreateAccountView, checks the e-mail, then creates the login and signs in, and its current
 * step survives saveState/restoreState. Enum constants are static, so their values and required
 * flags are shared by every instance until resetState restores them.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.data.api.requests.ClientUpdateRequest;
import com.weldaza.fma.data.api.requests.GetClientReferralTypesRequest;
import com.weldaza.fma.data.api.requests.GetLocationsRequest;
import com.weldaza.fma.data.api.requests.GetRequiredClientFieldsRequest;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.model.views.createaccount.ValidateBoolean;
import com.weldaza.fma.model.views.createaccount.ValidateEmptyText;
import com.weldaza.fma.model.views.createaccount.ValidateNull;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.core.SiteComponent;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCheckbox;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldGender;
import com.weldaza.fma.views.widgets.CreateAccountFieldLength50;
import com.weldaza.fma.views.widgets.CreateAccountFieldName;
import com.weldaza.fma.views.widgets.CreateAccountFieldPhoneNumber;
import com.weldaza.fma.views.widgets.CreateAccountFieldPostalCode;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldText;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.LiabilityRelease;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.UserHelper;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import util.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreateAccountViewDomain extends ViewDomain {
    /**
     * These four requests are kept so a new load can cancel the one still running and
     * cancelRequests can stop them all; each is replaced by the next call that starts it.
     */
    private GetClientReferralTypesRequest referralTypesRequest;
    private GetRequiredClientFieldsRequest requiredFieldsRequest;
    private GetLocationsRequest locationsRequest;
    private ClientUpdateRequest saveRequest;

    private SessionManager sessionManager;
    private CreateAccountListener listener;
    private WorldRegionListener worldRegionListener;

    /**
     * Set only when the server lists "State" as required; applyFieldsToClient then writes an empty
     * state when the State value is null.
     */
    private boolean stateRequired = false;
    private LiabilityRelease liabilityRelease;

    /**
     * These readiness flags, with the two below, must all be true before isReadyToProceed lets
     * finish run; resetState clears all five.
     */
    private boolean referralTypesLoaded = false;
    private boolean fieldsLoaded = false;
    private boolean liabilityLoaded = false;

    private boolean countriesLoaded = false;
    private boolean locationsLoaded = false;
    private Request<WorldRegionCountry[]> countriesRequest;
    private Request<WorldRegionProvince[]> provincesRequest;
    private Request<Void> createAccountRequest;

    /**
     * Both lists are cleared and refilled in place, so the references returned by getReferralTypes
     * and getLocations see later loads.
     */
    private List<String> referralTypes = new ArrayList<String>();
    private List<Location> locations = new ArrayList<Location>();

    /**
     * Each constant is one form field and owns one CreateAccountFieldInfo whose parameter name is
     * the constant's name. Enum constants exist once per process, so values typed into one screen
     * stay visible to every CreateAccountViewDomain until resetState runs.
     */
    public enum CreateAccountResult {
        FirstName(R.string.create_account_label_first_name, R.string.create_account_label_first_name,
                  CreateAccountFieldName.class, true),
        MiddleName(R.string.create_account_label_middle_name, R.string.create_account_label_middle_name,
                   CreateAccountFieldName.class, false),
        LastName(R.string.create_account_label_last_name, R.string.create_account_label_last_name,
                 CreateAccountFieldName.class, true),
        /**
         * Required from the start and checked with ValidateNull instead of the empty-text check,
         * since its value is the text "false" or "true" rather than typed text.
         */
        EmailOptIn(R.string.create_account_label_email_optin, R.string.create_account_label_email_optin,
                   CreateAccountFieldCheckbox.class, true, new ValidateNull()),
        /**
         * Whether a home location is required comes from the build flag, which also decides in
         * loadLocations whether locations are fetched at all.
         */
        HomeLocation(R.string.create_account_label_homelocation, R.string.create_account_label_homelocation,
                     CreateAccountFieldSpinner.class, AppFlags.MULTI_LOCATION),
        Gender(R.string.create_account_label_gender, R.string.create_account_label_gender,
               CreateAccountFieldGender.class, false),
        AddressLine1(R.string.create_account_label_address_line1, R.string.create_account_label_address_line1,
                     CreateAccountFieldText.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                                                   InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, false),
        City(R.string.create_account_label_city, R.string.create_account_label_city,
             CreateAccountFieldText.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        State(R.string.create_account_label_state, R.string.create_account_label_state,
              CreateAccountFieldProvinceSpinner.class, false),
        /**
         * Passes 0 as the hint resource, so this field gets no separate hint string.
         */
        Country(R.string.create_account_label_country, 0, CreateAccountFieldCountry.class, true),

        PostalCode(R.string.create_account_label_postal_code, R.string.create_account_label_postal_code,
                   CreateAccountFieldPostalCode.class, false),
        MobilePhone(R.string.create_account_label_mobile_phone, R.string.create_account_label_mobile_phone,
                    CreateAccountFieldPhoneNumber.class, false),
        HomePhone(R.string.create_account_label_home_phone, R.string.create_account_label_home_phone,
                  CreateAccountFieldPhoneNumber.class, false),
        WorkPhone(R.string.create_account_label_work_phone, R.string.create_account_label_work_phone,
                  CreateAccountFieldPhoneNumber.class, false),
        BirthDate(R.string.create_account_label_birth_date, R.string.create_account_label_birth_date,
                  CreateAccountFieldDate.class, false, new ValidateBirthDate()),
        ReferredBy(R.string.create_account_label_referred_by, R.string.create_account_label_referred_by,
                   CreateAccountFieldSpinner.class, false),
        EmergencyContactInfoName(R.string.create_account_label_emergency_contact_info_name,
                                 R.string.create_account_label_emergency_contact_info_name,
                                 CreateAccountFieldLength50.class, InputType.TYPE_CLASS_TEXT |
                                 InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false),
        EmergencyContactInfoRelationship(R.string.create_account_label_emergency_contact_info_relationship,
                                         R.string.create_account_label_emergency_contact_info_relationship,
                                         CreateAccountFieldLength50.class, false),
        EmergencyContactInfoPhone(R.string.create_account_label_emergency_contact_info_phone,
                                  R.string.create_account_label_emergency_contact_info_phone,
                                  CreateAccountFieldPhoneNumber.class, false),
        /**
         * Starts as not required; handleLiabilityRelease turns it on when the studio's release
         * must be accepted, and ValidateBoolean checks the value.
         */
        LiabilityRelease(R.string.create_account_label_liability_release, R.string.create_account_label_liability_release,
                         CreateAccountFieldAgreeText.class, false, new ValidateBoolean());

        private CreateAccountFieldInfo info;
        private boolean required;
        private boolean optional;
        /**
         * The required flag given at construction; resetState copies it back into required,
         * undoing changes made by loadRequiredFields or the liability release.
         */
        private boolean defaultRequired;
        private ValidateField<CreateAccountFieldInfo> validator;
        private Class<? extends CreateAccountFieldView<?>> viewClass;
        /**
         * -1 means no input type was given; createView only applies values of zero or more, and
         * only to text widgets.
         */
        private int inputType = -1;
        private int labelRes;

        /**
         * Base constructor: every field starts with ValidateEmptyText and an info object whose
         * label, hint and parameter name are filled here; the other two constructors call this one
         * first.
         */
        CreateAccountResult(int labelRes, int hintRes, Class<? extends CreateAccountFieldView<?>> viewClass, boolean required) {
            this.required = required;
            this.defaultRequired = required;
            this.viewClass = viewClass;

            this.info = new CreateAccountFieldInfo();
            this.info.setHint(hintRes);
            this.info.setLabel(labelRes);
            this.info.setParameterName(name());

            this.validator = new ValidateEmptyText();

            this.labelRes = labelRes;
        }

        /**
         * For plain text fields, adds the InputType flags (such as word capitalisation) that
         * createView later applies.
         */
        CreateAccountResult(int labelRes, int hintRes, Class<? extends CreateAccountFieldText> viewClass,
                            int inputType, boolean required) {
            this(labelRes, hintRes, viewClass, required);
            this.inputType = inputType;
        }

        /**
         * Same as the base constructor but replaces the default empty-text validator with the one
         * given.
         */
        CreateAccountResult(int labelRes, int hintRes, Class<? extends CreateAccountFieldView<?>> viewClass,
                            boolean required, ValidateField<CreateAccountFieldInfo> validator) {
            this(labelRes, hintRes, viewClass, required);
            this.validator = validator;
        }

        /**
         * Constructs an instance of the widget associated with this field.  The widget is filled
         * with the current value.
         */
        public View createView(Context context) {
            // The value is read before the widget exists so it can be pushed into the widget after
            // setInfo has configured it.
            String value = info.getValue();
            CreateAccountFieldView view = null;

            if (viewClass != null) {
                try {
                    // The widget class must have a public constructor taking only a Context; if
                    // reflection fails the stack trace is printed and the method returns null.
                    view = (CreateAccountFieldView) viewClass.getConstructor(Context.class).newInstance(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (view != null) {
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                       LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setInfo(info);
                if (view instanceof CreateAccountFieldText && inputType >= 0) {
                    ((CreateAccountFieldText) view).setInputType(inputType);
                }

                // The tag holds this constant, so code that only has the widget can tell which
                // field it edits.
                view.setTag(this);
                view.setWidgetValue(value);
            }

            return view;
        }

        public CreateAccountFieldInfo getInfo() {
            return info;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * Changes the flag for every user of this constant, because the constant is shared;
         * getEnabledFields, validateFields and saveClient all read it.
         */
        public void setRequired(boolean required) {
            this.required = required;
        }

        public boolean isOptional() {
            return optional;
        }

        /**
         * Delegates to the field's validator with its info object, so the result depends on the
         * value currently stored in the info.
         */
        public boolean validate() {
            return validator.validate(info);
        }

        public boolean isDefaultRequired() {
            return defaultRequired;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Callbacks for the long form: onFieldsRequired delivers the required fields once loading
     * finishes, onError reports loading failures, and the last two report the outcome of the
     * account and client save requests.
     */
    public interface CreateAccountListener {
        void onFieldsRequired(List<CreateAccountResult> items);

        void onError(Exception ex);

        void onRequestError(Exception ex);

        void onAccountCreated(AddOrUpdateClientResponse response);
    }

    /**
     * Callbacks for country and province loading; the countries callback also gives the index of
     * the country to preselect.
     */
    public interface WorldRegionListener {
        void onCountriesLoaded(WorldRegionCountry[] countries, int defaultSelection);

        void onProvincesLoaded(WorldRegionProvince[] provinces);

        void onCountrySelected(WorldRegionCountry country);

        void onCountriesError(Exception e);

        void onProvincesError(Exception e);
    }

    /** The two steps of signing up with an e-mail: check the address, then create the account. */
    public enum CreateAccountStep {
        EMAIL_CHECK,
        CREATE_ACCOUNT
    }

    /**
     * Callbacks for the short form, which go straight to the screen because that form has no
     * CreateAccountListener.
     */
    public interface CreateAccountView {
        void onEmailCheckPassed();

        void onEmailAlreadyRegistered();

        void onEmailCheckError(Exception e);

        void onCreateAccountError(Exception exception);

        void onCountriesLoaded(WorldRegionCountry[] countries, int currentCountryIndex);

        void onAccountCreated();
    }

    /**
     * Bundle key under which saveState stores the current step's enum name.
     */
    private static final String SAVED_STEP = "CreateAccountViewDomain.SAVED_STEP";
    /** Gender values sent for the choices of R.array.create_account_gender_options, in order. */
    private static final String[] GENDERS = {"Female", "Male", "None"};

    /**
     * Set only by the short-form constructor. signUpRequest holds the e-mail check or the account
     * creation, and starting either one cancels whichever is still pending.
     */
    private CreateAccountView view;
    private CreateAccountStep step = CreateAccountStep.EMAIL_CHECK;
    private Request<?> signUpRequest;

    /**
     * Stores the collaborators, then resets the shared field values and flags so nothing typed in
     * an earlier screen carries over.
     */
    public CreateAccountViewDomain(SessionManager sessionManager, CreateAccountListener listener) {
        this.sessionManager = sessionManager;
        this.listener = listener;

        //Initialize our field list.
        resetState();
    }

    /**
     * Signing up with an e-mail and a password (the short form). Countries are reported to the
     * view.
     */
    public CreateAccountViewDomain(final CreateAccountView view) {
        // The short form has no CreateAccountListener, so loading errors reported through
        // notifyError reach no one; country errors are sent to the view by the listener set below.
        this(Application.getInstance().getSessionManager(), (CreateAccountListener) null);
        this.view = view;
        // Forwards the loaded countries and default index to the view, and reports a country load
        // failure as an account creation error.
        setWorldRegionListener(new CountriesListener() {
            @Override
            public void onCountriesLoaded(WorldRegionCountry[] countries, int defaultSelection) {
                view.onCountriesLoaded(countries, defaultSelection);
            }

            @Override
            public void onCountriesError(Exception e) {
                view.onCreateAccountError(e);
            }
        });
    }

    /** A region listener that hears only of the countries. */
    public abstract static class CountriesListener implements WorldRegionListener {
        @Override
        public void onProvincesLoaded(WorldRegionProvince[] provinces) {
        }

        @Override
        public void onCountrySelected(WorldRegionCountry country) {
        }

        @Override
        public void onProvincesError(Exception e) {
        }
    }

    /**
     * Cancels every stored long-form request and clears its reference, so late callbacks of
     * cancelled requests have nothing to replace. signUpRequest from the short form is not covered
     * here.
     */
    public void cancelRequests() {
        if (requiredFieldsRequest != null) {
            requiredFieldsRequest.cancel();
            requiredFieldsRequest = null;
        }

        if (saveRequest != null) {
            saveRequest.cancel();
            saveRequest = null;
        }

        if (referralTypesRequest != null) {
            referralTypesRequest.cancel();
            referralTypesRequest = null;
        }

        if (locationsRequest != null) {
            locationsRequest.cancel();
            locationsRequest = null;
        }

        if (saveRequest != null) {
            saveRequest.cancel();
            saveRequest = null;
        }

        if (countriesRequest != null) {
            countriesRequest.cancel();
            countriesRequest = null;
        }

        if (provincesRequest != null) {
            provincesRequest.cancel();
            provincesRequest = null;
        }

        if (createAccountRequest != null) {
            createAccountRequest.cancel();
            createAccountRequest = null;
        }
    }

    /**
     * Clears the five readiness flags and returns every field to its start state: EmailOptIn
     * becomes "false", every other field an empty string, and each required flag its constructor
     * default.
     */
    private void resetState() {
        liabilityLoaded = false;
        locationsLoaded = false;
        countriesLoaded = false;
        fieldsLoaded = false;
        referralTypesLoaded = false;

        for (CreateAccountResult result : CreateAccountResult.values()) {
            if (CreateAccountResult.EmailOptIn.equals(result)) {
                result.getInfo().setValue("false");
            } else {
                result.getInfo().setValue("");
            }
            result.setRequired(result.isDefaultRequired());
        }
    }

    /**
     * Starts from the session client or a blank one, merges in the signed-in user's data through
     * ClientHelper, then fills only the fields that are still empty.
     */
    public void loadFromSession() {
        Client client = sessionManager.getClient();

        if (client == null) {
            client = new Client();
        }

        ClientHelper.updateClient(client, UserSession.getInstance());

        populateFields(client);
    }

    /**
     * Only fields that are empty or hold the text "false" get the client's value, so anything
     * already typed is kept. The "false" test lets EmailOptIn and LiabilityRelease, which
     * resetState or a release lookup set to "false", be replaced. Example: FirstName "" with
     * client first name "Ann" becomes "Ann", while FirstName "Bo" stays "Bo".
     */
    public void populateFields(Client client) {
        if (client != null) {
            for (CreateAccountResult result : CreateAccountResult.values()) {
                if (TextUtils.isEmpty(result.getInfo().getValue()) || result.getInfo().getValue().equals("false")) {
                    switch (result) {
                        case EmailOptIn:
                            // Lower-cased so the text matches the "true"/"false" form the checkbox
                            // and Boolean.valueOf use.
                            result.getInfo().setValue(client.getEmailOptIn().toLowerCase());
                            break;
                        case FirstName:
                            result.getInfo().setValue(client.getFirstName());
                            break;
                        case MiddleName:
                            result.getInfo().setValue(client.getMiddleName());
                            break;
                        case LastName:
                            result.getInfo().setValue(client.getLastName());
                            break;
                        case Gender:
                            if (client.getGender() != null) {
                                result.getInfo().setValue(client.getGender().toLowerCase());
                            }
                            break;
                        case AddressLine1:
                            result.getInfo().setValue(client.getAddressLine1());
                            break;
                        case Country:
                            result.getInfo().setValue(client.getCountry());
                            break;
                        case City:
                            result.getInfo().setValue(client.getCity());
                            break;
                        case State:
                            result.getInfo().setValue(client.getState());
                            break;
                        case PostalCode:
                            result.getInfo().setValue(client.getPostalCode());
                            break;
                        case MobilePhone:
                            result.getInfo().setValue(client.getMobilePhone());
                            break;
                        case HomePhone:
                            result.getInfo().setValue(client.getHomePhone());
                            break;
                        case WorkPhone:
                            result.getInfo().setValue(client.getWorkPhone());
                            break;
                        case BirthDate:
                            if (client.getBirthDate() != null) {
                                // Formats with yyyy-MM-dd in Locale.US, the same pattern
                                // applyFieldsToClient parses, so the value round-trips; a birth
                                // date of 5 March 1990 becomes "1990-03-05".
                                String dateString = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(client.getBirthDate());
                                result.getInfo().setValue(dateString);
                            }
                            break;
                        case ReferredBy:
                            result.getInfo().setValue(client.getReferredBy());
                            break;
                        case EmergencyContactInfoName:
                            result.getInfo().setValue(client.getEmergencyContactInfoName());
                            break;
                        case EmergencyContactInfoRelationship:
                            result.getInfo().setValue(client.getEmergencyContactInfoRelationship());
                            break;
                        case EmergencyContactInfoPhone:
                            result.getInfo().setValue(client.getEmergencyContactInfoPhone());
                            break;
                        case HomeLocation:
                            // Stores the home location's id as text, or null when the client has
                            // no location or the location has no id.
                            Integer locationId = client.getHomeLocation() != null ? client.getHomeLocation().getId() : null;
                            result.getInfo().setValue(
                                locationId != null ? String.valueOf(locationId) : null);
                            break;
                        case LiabilityRelease:
                            // Boolean.toString gives "true" or "false"; a client with no release
                            // answer also gets "false".
                            String lrRelease = client.getLiabilityRelease() != null ?
                                    client.getLiabilityRelease().toString() : "false";
                            result.getInfo().setValue(lrRelease);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies each non-empty field value onto the given client and returns that same client; fields
     * that are null or empty leave the client's existing value untouched. A null client gives
     * null.
     */
    public Client applyFieldsToClient(Client client) {
        if (client == null) {
            return null;
        }

        for (CreateAccountResult result : CreateAccountResult.values()) {
            // Checked before the empty test below: when State is required and its value is null,
            // the client gets an empty state instead of keeping an old one.
            if (stateRequired && result.equals(CreateAccountResult.State) && result.getInfo().getValue() == null) {
                client.setState("");
            }

            // Null and empty values are skipped, so the switch only ever sees real text.
            if (result.getInfo().getValue() == null || "".equals(result.getInfo().getValue())) {
                continue;
            }

            switch (result) {
                case EmailOptIn:
                    client.setEmailOptIn(result.getInfo().getValue());
                    break;
                case FirstName:
                    client.setFirstName(result.getInfo().getValue());
                    break;
                case MiddleName:
                    client.setMiddleName(result.getInfo().getValue());
                    break;
                case LastName:
                    client.setLastName(result.getInfo().getValue());
                    break;
                case Gender:
                    client.setGender(result.getInfo().getValue());
                    break;
                case AddressLine1:
                    client.setAddressLine1(result.getInfo().getValue());
                    break;
                case Country:
                    client.setCountry(result.getInfo().getValue());
                    break;
                case City:
                    client.setCity(result.getInfo().getValue());
                    break;
                case State:
                    client.setState(result.getInfo().getValue());
                    break;
                case PostalCode:
                    client.setPostalCode(result.getInfo().getValue());
                    break;
                case MobilePhone:
                    client.setMobilePhone(result.getInfo().getValue());
                    break;
                case HomePhone:
                    client.setHomePhone(result.getInfo().getValue());
                    break;
                case WorkPhone:
                    client.setWorkPhone(result.getInfo().getValue());
                    break;
                case BirthDate:
                    try {
                        // Expects yyyy-MM-dd; on a parse failure only an error is logged and the
                        // client keeps its previous birth date.
                        client.setBirthDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(result.getInfo().getValue()));
                    } catch (ParseException ex) {
                        Logger.error("Failed to parse birthdate");
                    }
                    break;
                case ReferredBy:
                    client.setReferredBy(result.getInfo().getValue());
                    break;
                case EmergencyContactInfoName:
                    client.setEmergencyContactInfoName(result.getInfo().getValue());
                    break;
                case EmergencyContactInfoRelationship:
                    client.setEmergencyContactInfoRelationship(result.getInfo().getValue());
                    break;
                case EmergencyContactInfoPhone:
                    client.setEmergencyContactInfoPhone(result.getInfo().getValue());
                    break;
                case HomeLocation:
                    Location location = new Location();
                    // The value must be a decimal location id, as populateFields stores it; other
                    // text makes Integer.valueOf throw NumberFormatException.
                    location.setId(Integer.valueOf(result.getInfo().getValue()));
                    client.setHomeLocation(location);
                    break;
                case LiabilityRelease:
                    // Boolean.valueOf gives true only for "true" in any case; any other text gives
                    // false.
                    client.setLiabilityRelease(Boolean.valueOf(result.getInfo().getValue()));
                    break;
            }
        }

        return client;
    }

    /**
     * Resets the shared state before starting the loaders, so a flag left true by an earlier run
     * cannot let finish run early. Countries are not started here; loadCountries or onResume must
     * run as well, or countriesLoaded stays false and the field list is never reported.
     */
    public void initialize() {
        resetState();

        //Load our reference data.
        loadLocations();
        loadLiabilityRelease();

        //Load the field list.
        loadRequiredFields();
    }

    /**
     * When the multi-location flag is off, no request is made and the flag is simply set;
     * proceedIfReady is not called on that path, so a later loader triggers finish.
     */
    public void loadLocations() {
        if (AppFlags.MULTI_LOCATION) {
            locationsLoaded = false;

            if (locationsRequest != null) {
                locationsRequest.cancel();
            }

            locationsRequest = new GetLocationsRequest(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clears the list so no stale locations remain, then reports the error,
                        // which also cancels every other pending load.
                        locations.clear();
                        notifyError(error);
                    }
                },
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleLocations((GetLocationsResponse) response);
                    }

                    private void handleLocations(GetLocationsResponse response) {
                        locations.clear();
                        locations.addAll(response.getLocations());

                        // Only the first successful response calls proceedIfReady; later responses
                        // just refresh the list.
                        if (!locationsLoaded) {
                            locationsLoaded = true;
                            proceedIfReady();
                        }
                    }
                });
            locationsRequest.execute();
        } else {
            locationsLoaded = true;
        }
    }

    /**
     * Called from handleRequiredFields only when the server lists ReferredBy as required;
     * otherwise referralTypesLoaded is set there without a request.
     */
    private void loadReferralTypes() {
        if (referralTypesRequest != null) {
            referralTypesRequest.cancel();
        }

        referralTypesRequest = new GetClientReferralTypesRequest(
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    referralTypes.clear();
                    notifyError(error);
                }
            },
            new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleReferralTypes((GetClientReferralTypesResponse) response);
                }

                private void handleReferralTypes(GetClientReferralTypesResponse response) {
                    referralTypes.clear();
                    referralTypes.addAll(response.getClientReferralTypes());

                    if (!referralTypesLoaded) {
                        referralTypesLoaded = true;
                        proceedIfReady();
                    }
                }
            });
        referralTypesRequest.execute();
    }

    /**
     * Nothing is requested when the session has no contact site; liabilityLoaded then stays false,
     * so finish never runs for this load.
     */
    private void loadLiabilityRelease() {
        SiteComponent site = sessionManager.getContact();

        if (site != null) {
            ApiManager.getInstance().getLiabilityReleaseApi().getLiabilityRelease(
                Integer.valueOf(site.getSiteid()),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleLiabilityRelease((LiabilityRelease) response);
                    }

                    private void handleLiabilityRelease(LiabilityRelease lr) {
                        liabilityRelease = lr;

                        // When the studio requires consumers to accept the release, the
                        // LiabilityRelease field becomes required and is included in
                        // getEnabledFields.
                        if (liabilityRelease.isRequireInConsumerMode()) {
                            CreateAccountResult.LiabilityRelease.setRequired(true);
                        }

                        liabilityLoaded = true;
                        proceedIfReady();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        liabilityRelease = null;
                        notifyError(error);
                    }
                });
        }
    }

    /**
     * Turns on the required flag of each field named in the server's list. "EmergContact" turns on
     * all three emergency contact fields, "IsMale" maps to Gender, and names not listed below are
     * ignored.
     */
    private void loadRequiredFields() {
        if (requiredFieldsRequest != null) {
            requiredFieldsRequest.cancel();
        }

        requiredFieldsRequest = new GetRequiredClientFieldsRequest(
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyError(error);
                }
            },
            new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    handleRequiredFields((GetRequiredClientFieldsResponse) response);
                }

                private void handleRequiredFields(GetRequiredClientFieldsResponse response) {
                    boolean referredByRequired = false;

                    for (String field : response.getRequiredClientFields()) {
                        if ("AddressLine1".equals(field)) {
                            CreateAccountResult.AddressLine1.setRequired(true);
                        } else if ("State".equals(field)) {
                            stateRequired = true;
                            CreateAccountResult.State.setRequired(true);
                        } else if ("City".equals(field)) {
                            CreateAccountResult.City.setRequired(true);
                        } else if ("PostalCode".equals(field)) {
                            CreateAccountResult.PostalCode.setRequired(true);
                        } else if ("HomePhone".equals(field)) {
                            CreateAccountResult.HomePhone.setRequired(true);
                        } else if ("MiddleName".equals(field)) {
                            CreateAccountResult.MiddleName.setRequired(true);
                        } else if ("BirthDate".equals(field)) {
                            CreateAccountResult.BirthDate.setRequired(true);
                        } else if ("MobilePhone".equals(field)) {
                            CreateAccountResult.MobilePhone.setRequired(true);
                        } else if ("WorkPhone".equals(field)) {
                            CreateAccountResult.WorkPhone.setRequired(true);
                        } else if ("EmergContact".equals(field)) {
                            CreateAccountResult.EmergencyContactInfoName.setRequired(true);
                            CreateAccountResult.EmergencyContactInfoPhone.setRequired(true);
                            CreateAccountResult.EmergencyContactInfoRelationship.setRequired(true);
                        } else if ("IsMale".equals(field)) {
                            CreateAccountResult.Gender.setRequired(true);
                        } else if ("ReferredBy".equals(field)) {
                            referredByRequired = true;
                            CreateAccountResult.ReferredBy.setRequired(true);
                            loadReferralTypes();
                        }
                    }

                    // Referral types are only needed when the field is required
                    if (!referredByRequired) {
                        if (referralTypesRequest != null) {
                            referralTypesRequest.cancel();
                        }

                        referralTypesLoaded = true;
                    }

                    // After resetState fieldsLoaded is false, so isReadyToProceed returns false
                    // and this branch marks the field list as loaded and then checks the other
                    // loaders.
                    if (!isReadyToProceed()) {
                        fieldsLoaded = true;
                        proceedIfReady();
                    }
                }
            });
        requiredFieldsRequest.execute();
    }

    /**
     * Cancels all pending loads first, so no remaining loader can later reach finish. A null
     * exception is replaced by the generic network error message before it goes to the listener.
     */
    private void notifyError(Exception ex) {
        cancelRequests();

        if (listener != null) {
            if (ex == null) {
                ex = new Exception(Application.getInstance().getString(R.string.network_operation_error));
            }

            listener.onError(ex);
        }
    }

    /**
     * Each loader calls this after setting its flag; all five flags must be true.
     */
    private synchronized boolean isReadyToProceed() {
        return referralTypesLoaded && fieldsLoaded && liabilityLoaded && countriesLoaded && locationsLoaded;
    }

    /**
     * Called by every loader after its flag is set, so whichever loader completes last triggers
     * finish.
     */
    private void proceedIfReady() {
        if (isReadyToProceed()) {
            finish();
        }
    }

    /**
     * Reports the required fields only when the referral list is either not needed or non-empty
     * and the liability release was loaded; otherwise it reports the generic error. Example:
     * ReferredBy required and the server returns no referral types gives an error instead of the
     * field list.
     */
    private void finish() {
        if (!CreateAccountResult.ReferredBy.isRequired() || !referralTypes.isEmpty()) {
            if (liabilityRelease != null) {
                listener.onFieldsRequired(getEnabledFields());
                return;
            }
        }

        notifyError(null);
    }

    /**
     * Here "enabled" means required: the list holds every field whose required flag is set, in
     * enum declaration order.
     */
    private List<CreateAccountResult> getEnabledFields() {
        List<CreateAccountResult> fields = new ArrayList<CreateAccountResult>();

        for (CreateAccountResult result : CreateAccountResult.values()) {
            if (result.isRequired()) {
                fields.add(result);
            }
        }

        return fields;
    }

    public LiabilityRelease getLiabilityRelease() {
        return liabilityRelease;
    }

    public List<String> getReferralTypes() {
        return referralTypes;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setWorldRegionListener(WorldRegionListener listener) {
        this.worldRegionListener = listener;
    }

    /**
     * Picks the country to preselect: the user's location country code first, then the studio's,
     * then the device locale. Codes are matched exactly, and no match gives index 0. Example:
     * empty location code, studio code "CA" and a list [US, CA] gives index 1. countriesLoaded is
     * set only when a listener and location settings exist.
     */
    public void loadCountries() {
        // Cancel any pending requests for countries
        if (countriesRequest != null) {
            countriesRequest.cancel();
        }

        countriesRequest =
            ApiManager.getInstance().getRegionApi().getWorldRegionCountries(
                new Response.Listener<WorldRegionCountry[]>() {
                    public void onResponse(WorldRegionCountry[] worldRegionCountries) {
                        handleCountries(worldRegionCountries);
                    }

                    private void handleCountries(WorldRegionCountry[] countries) {
                        if (worldRegionListener != null &&
                                    sessionManager.getLocationSettings() != null) {
                            String selection = sessionManager.getLocationSettings().getLocationCountryCode();
                            String country = sessionManager.getLocationSettings().getStudioCountryCode();
                            boolean found = false;
                            int i = 0;

                            // If the user location hasn't been determined yet, fall back to the studio's,
                            // then to the device locale
                            if (selection == null || selection.isEmpty()) {
                                if (country != null && !country.isEmpty()) {
                                    selection = country;
                                } else {
                                    selection = Locale.getDefault().getCountry();
                                }
                            }

                            // An empty code, for example a device locale with no country, skips
                            // the search and leaves found false, so the first country is selected.
                            if (!selection.isEmpty()) {
                                for (i = 0; i < countries.length; i++) {
                                    if (selection.equals(countries[i].getCode())) {
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            // If nothing is selected set it to the first element in the list
                            if (!found) {
                                i = 0;
                            }

                            worldRegionListener.onCountriesLoaded(countries, i);
                            countriesLoaded = true;
                            proceedIfReady();
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        if (worldRegionListener != null) {
                            worldRegionListener.onCountriesError(volleyError);
                        }
                    }
                });
    }

    /**
     * Replaces any pending province request; results and errors go only to the region listener and
     * do not affect the readiness flags.
     */
    public void loadProvinces(WorldRegionCountry country) {
        // Cancel any pending requests for provinces
        if (provincesRequest != null) {
            provincesRequest.cancel();
        }

        provincesRequest =
        ApiManager.getInstance().getRegionApi().getWorldRegionProvinces(
            country, new Response.Listener<WorldRegionProvince[]>() {
                public void onResponse(WorldRegionProvince[] worldRegionProvinces) {
                    handleProvinces(worldRegionProvinces);
                }

                private void handleProvinces(WorldRegionProvince[] provinces) {
                    if (worldRegionListener != null) {
                        worldRegionListener.onProvincesLoaded(provinces);
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError volleyError) {
                    if (worldRegionListener != null) {
                        worldRegionListener.onProvincesError(volleyError);
                    }
                }
            });
    }

    /**
     * Checks only the required fields. The &= operator does not stop at the first failure, so
     * every required field's validator runs and the result is false if any one of them fails.
     */
    public boolean validateFields() {
        List<CreateAccountResult> fields = getEnabledFields();
        boolean isValid = true;

        for (CreateAccountResult result : fields) {
            isValid &= result.validate();
        }

        return isValid;
    }

    /**
     * Sends one parameter per required field, keyed by the constant name with the current value.
     * When asNewClient is false the id comes from the session client, which must then exist. A
     * successful response replaces the session client; the listener gets the response even when it
     * reports no success.
     */
    public void saveClient(boolean asNewClient) {
        if (saveRequest != null) {
            saveRequest.cancel();
        }

        Map<String, String> values = new HashMap<String, String>();
        List<CreateAccountResult> fields = getEnabledFields();

        for (CreateAccountResult result : fields) {
            CreateAccountFieldInfo info = result.getInfo();
            values.put(info.getParameterName(), info.getValue());
        }

        final Client client = new Client();
        client.setId(asNewClient ? null : sessionManager.getClient().getId());
        saveRequest = new ClientUpdateRequest(client, values, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveRequest = null;

                if (listener != null) {
                    listener.onRequestError(error);
                }
            }
        },  new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleSaveResponse((AddOrUpdateClientResponse) response);
            }

            private void handleSaveResponse(AddOrUpdateClientResponse result) {
                Client client = result.getClient();

                if (result.isSuccess()) {
                    sessionManager.setClient(client);
                }

                saveRequest = null;

                if (listener != null) {
                    listener.onAccountCreated(result);
                }
            }
        });
        saveRequest.execute();
    }

    /**
     * Applies the form to the session client (or a blank one), builds a User from it, and swaps
     * the user's country code for the matching country name, compared without regard to case; with
     * no match the code is sent unchanged. Example: "us" with an entry code "US", name "United
     * States" sends "United States".
     */
    public void createAccount(WorldRegionCountry[] countries) {
        // Cancel any pending requests to create a user account
        if (createAccountRequest != null) {
            createAccountRequest.cancel();
        }

        Client client = sessionManager.getClient();

        if (client == null) {
            client = new Client();
        }

        client = applyFieldsToClient(client);

        final User user = UserHelper.userFromClient(client, UserSession.getInstance());

        if (!StringUtils.isEmpty(user.getCountry())) {
            for (WorldRegionCountry region : countries) {
                if (user.getCountry().equalsIgnoreCase(region.getCode())) {
                    user.setCountry(region.getName());
                    break;
                }
            }
        }

        createAccountRequest =
            ApiManager.getInstance().getRegionApi().updateUser(
                user, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleAccountCreated((Void) response);
                    }

                    private void handleAccountCreated(Void result) {
                        // Now that the user was created, save it to the session
                        UserSession.setUser(user);

                        // With a session client its record is updated (not created) through
                        // saveClient; without one, the listener gets a locally built response
                        // whose status is "Success".
                        if (sessionManager.hasClient()) {
                            saveClient(false);
                        } else if (listener != null) {
                            AddOrUpdateClientResponse response = new AddOrUpdateClientResponse();
                            response.setStatus("Success");
                            listener.onAccountCreated(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        if (listener != null) {
                            listener.onRequestError(volleyError);
                        }
                    }
                });
    }

    /** Loads the countries for a region listener that has none yet. */
    @Override
    public void onResume() {
        super.onResume();
        // countriesLoaded stays false when the countries callback found no location settings, so
        // each resume asks for the countries again in that case.
        if (worldRegionListener != null && !countriesLoaded) {
            loadCountries();
        }
    }

    public CreateAccountStep getStep() {
        return step;
    }

    public void setStep(CreateAccountStep step) {
        this.step = step;
    }

    /**
     * Stores the step by enum name; restoreState reads it back with valueOf, which throws for a
     * name that is not a CreateAccountStep.
     */
    public void saveState(Bundle outState) {
        outState.putString(SAVED_STEP, step.name());
    }

    public void restoreState(Bundle savedInstanceState) {
        String saved = savedInstanceState.getString(SAVED_STEP);
        // A Bundle without the key leaves the current step as it is.
        if (saved != null) {
            step = CreateAccountStep.valueOf(saved);
        }
    }

    public boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public String[] getGenderOptions(Context context) {
        return context.getResources().getStringArray(R.array.create_account_gender_options);
    }

    /**
     * Maps a choice position to the value sent to the server: 1 gives "Male", while -1 or a
     * position past the last entry gives null.
     */
    public String getGender(int position) {
        return position >= 0 && position < GENDERS.length ? GENDERS[position] : null;
    }

    /** Is the address free? A known account name means it is already registered. */
    public void checkEmail(String email) {
        if (signUpRequest != null) {
            signUpRequest.cancel();
        }
        // Uses the session token. A successful response means the name exists, so the address is
        // taken; only an HTTP 404 means it is free, and any other failure, including one with no
        // network response, is a check error.
        signUpRequest = ApiManager.getInstance().getClientService().checkUsername(email, UserSession.getToken(),
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        signUpRequest = null;
                        view.onEmailAlreadyRegistered();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        signUpRequest = null;
                        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            view.onEmailCheckPassed();
                        } else {
                            view.onEmailCheckError(error);
                        }
                    }
                });
    }

    /** Creates the shared login (user name = e-mail) for the studio site and signs it in. */
    public void createAccount(String siteId, String firstName, String lastName, final String email, final String password,
                              String gender, String countryName) {
        if (signUpRequest != null) {
            signUpRequest.cancel();
        }
        User user = new User();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.setFirstname(firstName);
        user.setLastname(lastName);
        user.setGender(gender);
        user.setCountry(countryName);
        // After the server creates the account, the same e-mail and password sign in. Only when
        // sign-in succeeds is the created user stored in the session and the view told; a failure
        // of either step goes to signUpError.
        signUpRequest = ApiManager.getInstance().getClientService().createAccount(siteId, user,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(final User created) {
                        UserSession.login(email, password, new Response.Listener<Token>() {
                            @Override
                            public void onResponse(Token token) {
                                signUpRequest = null;
                                UserSession.setUser(created);
                                view.onAccountCreated();
                            }
                        }, signUpError);
                    }
                }, signUpError);
    }

    /**
     * Shared by account creation and the sign-in after it: clears the pending sign-up request and
     * reports the failure to the view as an account creation error.
     */
    private final Response.ErrorListener signUpError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            signUpRequest = null;
            view.onCreateAccountError(error);
        }
    };
}
