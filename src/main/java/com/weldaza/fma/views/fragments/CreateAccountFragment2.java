/*
 * Runs a two-step sign-up form. In the email-check step only the email field is enabled, and Next
 * asks the presenter to check the email. The presenter answers through onEmailCheckPassed,
 * onEmailAlreadyRegistered or onEmailCheckError. A passed check moves the step to account
 * creation, which reveals the name, gender, country and password fields and locks the email. A
 * second Next then validates those fields and sends every value to presenter.createAccount, whose
 * result arrives in onAccountCreated or onCreateAccountError. The presenter holds the current step
 * and saves and restores it through the instance-state Bundle. updateFieldVisibility turns the
 * step into field state, and validateInput reads that state back from whether the email field is
 * enabled.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.PasswordValidator;
import com.weldaza.fma.util.TextInputBinder;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.error.PasswordValidationException;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.domain.WorldRegionCountry;

import java.util.Locale;

/**
 * Acts as the view for CreateAccountViewDomain. It handles the Next button through onClick and the
 * keyboard action through onEditorAction, and it receives each network result through the
 * presenter's callbacks.
 */
public class CreateAccountFragment2 extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, CreateAccountViewDomain.CreateAccountView {

    private Toolbar toolbar;
    private Button nextButton;
    private TextInputLayout emailContainer;
    private TextInputEditText emailField;
    private TextInputLayout lastNameContainer;
    private TextInputEditText lastNameField;
    private TextInputLayout firstNameContainer;
    private TextInputEditText firstNameField;
    private TextInputLayout passwordContainer;
    private TextInputEditText passwordField;
    private TextInputLayout confirmationContainer;
    private TextInputEditText verifyPasswordField;
    private View fieldsContainer;
    private Spinner genderSpinner;
    private Spinner countrySpinner;
    /**
     * Owns the current step and every network call. It is created in onCreateView, and onResume
     * and onSaveInstanceState test it for null before using it.
     */
    private CreateAccountViewDomain presenter;
    /**
     * Shows the loading dialog before each presenter request, and each result callback dismisses
     * it again.
     */
    private DialogHelper dialogHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View root = inflater.inflate(R.layout.fragment_create_connect_account, container, false);

        //Wire up the toolbar
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_account);
        // In a right-to-left locale the right-pointing chevron is used, so the back arrow still
        // points toward the start edge.
        boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        IconDrawable chevron = new IconDrawable(getContext(), isRtl ? FontAwesomeIcons.fa_chevron_right : FontAwesomeIcons.fa_chevron_left).colorRes(R.color.navigationBarItems).actionBarSize();
        toolbar.setNavigationIcon(chevron);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthenticationActivity) getActivity()).goBack();
            }
        });

        //Wire up the buttons and fields
        emailContainer = (TextInputLayout) root.findViewById(R.id.container_email);
        emailField = (TextInputEditText) root.findViewById(R.id.email);
        IconDrawable email = new IconDrawable(getContext(), FontAwesomeIcons.fa_envelope_o)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(24);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(emailField, email, null, null, null);
        firstNameContainer = (TextInputLayout) root.findViewById(R.id.container_first_name);
        firstNameField = (TextInputEditText) root.findViewById(R.id.first_name);
        IconDrawable user = new IconDrawable(getContext(), FontAwesomeIcons.fa_user)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(24);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(firstNameField, user, null, null, null);
        lastNameContainer = (TextInputLayout) root.findViewById(R.id.container_last_name);
        lastNameField = (TextInputEditText) root.findViewById(R.id.last_name);
        fieldsContainer = root.findViewById(R.id.create_account_fields);
        genderSpinner = (Spinner) root.findViewById(R.id.gender);
        countrySpinner = (Spinner) root.findViewById(R.id.country);
        passwordContainer = (TextInputLayout) root.findViewById(R.id.container_password);
        verifyPasswordField = (TextInputEditText) root.findViewById(R.id.verify_password);
        confirmationContainer = (TextInputLayout) root.findViewById(R.id.container_password_confirmation);
        passwordField = (TextInputEditText) root.findViewById(R.id.password);
        IconDrawable password = new IconDrawable(getContext(), FontAwesomeIcons.fa_lock)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(24);
        // One lock drawable instance is set as the start icon of both password fields.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(passwordField, password, null, null, null);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(verifyPasswordField, password, null, null, null);

        nextButton = (Button) root.findViewById(R.id.button_next);
        ViewStyler.setButtonColor(nextButton, ContextCompat.getColor(getContext(), R.color.successAction));
        nextButton.setOnClickListener(this);
        lastNameField.setOnEditorActionListener(this);

        dialogHelper = new DialogHelper(getActivity());
        // The step is set to EMAIL_CHECK before restoreState, so a saved step overrides it and a
        // fresh form always starts at the email check.
        presenter = new CreateAccountViewDomain(this);
        presenter.setStep(CreateAccountViewDomain.CreateAccountStep.EMAIL_CHECK);
        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState);
        }

        // Gender labels come from the presenter, and onClick turns the selected position back into
        // a value through presenter.getGender.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.create_account_spinner_selected_row, presenter.getGenderOptions(getActivity()));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(dataAdapter);

        // The hint color is the field's default text color at 70% alpha.
        firstNameField.setHintTextColor(ColorUtils.withAlpha(firstNameField.getTextColors().getDefaultColor(), 0.7f));
        lastNameField.setHintTextColor(ColorUtils.withAlpha(lastNameField.getTextColors().getDefaultColor(), 0.7f));

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.onResume();

            // Countries are requested only while the spinner has no adapter; onCountriesLoaded
            // installs one, so later resumes do not fetch them again.
            if (countrySpinner.getAdapter() == null) {
                presenter.loadCountries();
            }
        }

        // Applies the current step, which may have been restored, to the fields on every resume.
        updateFieldVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            presenter.saveState(outState);
        }
    }

    @Override
    public void onClick(View v) {

        // Only the Next button is handled, so a null view from onEditorAction does nothing.
        if (v == nextButton) {
            //Validate the fields
            boolean isValid = validateInput();
            switch (presenter.getStep()) {
                case EMAIL_CHECK:
                    if (isValid) {
                        dialogHelper.showLoadingDialog();
                        // The email is trimmed, so surrounding spaces are not sent to the check.
                        String email = emailField.getText().toString().trim();
                        presenter.checkEmail(email);
                    }
                    break;
                case CREATE_ACCOUNT:
                    if (isValid) {
                        dialogHelper.showLoadingDialog();

                        // populate the user
                        String siteId = Application.getInstance().getSessionManager().getContact().getSiteid();
                        String firstName = firstNameField.getText().toString().trim();
                        String lastName = lastNameField.getText().toString().trim();
                        String email = emailField.getText().toString().trim();
                        String password = passwordField.getText().toString().trim();
                        String gender = presenter.getGender(genderSpinner.getSelectedItemPosition());
                        // If the spinner has no selection, for example because countries have not
                        // loaded yet, getSelectedItem returns null and an empty country name is
                        // sent.
                        WorldRegionCountry country = (WorldRegionCountry) countrySpinner.getSelectedItem();
                        String countryName = country != null ? country.getName() : "";

                        presenter.createAccount(siteId, firstName, lastName, email, password, gender, countryName);
                    }
                    break;
            }
        }
    }

    /**
     * Binds each error container to its field. It is called on every validation, before any errors
     * are set.
     */
    private void attachValidators() {
        TextInputBinder.bind(emailContainer, emailField);
        TextInputBinder.bind(passwordContainer, passwordField);
        TextInputBinder.bind(confirmationContainer, verifyPasswordField);
        TextInputBinder.bind(firstNameContainer, firstNameField);
        TextInputBinder.bind(lastNameContainer, lastNameField);
    }

    /**
     * Validate input, and show an error on each field that is not valid.
     *
     * @return true if input is valid; false if input is not valid
     */
    private boolean validateInput() {
        // An enabled email field means the email-check step, so only the email is checked there.
        // Otherwise the passwords and the names are checked. Every failing field gets its own
        // error rather than stopping at the first one.
        boolean hasError = false;
        attachValidators();
        if (emailField.isEnabled()) {
            if (TextUtils.isEmpty(emailField.getText())) {
                emailContainer.setError(getString(R.string.generic_validation_error));
                hasError = true;
            } else if (!presenter.isValidEmail(emailField.getText().toString())) {
                emailContainer.setError(getString(R.string.create_account_email_validation_error));
                hasError = true;
            }
        } else {
            // validate password and confirmation match
            String password = passwordField.getText().toString();
            String confirmPassword = verifyPasswordField.getText().toString();
            try {
                // A PasswordValidationException marks only the confirmation field, while any other
                // exception puts its message on both password containers.
                PasswordValidator.validate(getContext(), password, confirmPassword);
            } catch (PasswordValidationException e) {
                confirmationContainer.setError(e.getMessage());
                hasError = true;
            } catch (Exception e) {
                passwordContainer.setError(e.getMessage());
                confirmationContainer.setError(e.getMessage());
                hasError = true;
            }

            // TextUtils.isEmpty checks length only, so a name of two spaces passes here and
            // becomes an empty string after trimming in onClick.
            if (TextUtils.isEmpty(firstNameField.getText())) {
                firstNameContainer.setError(getString(R.string.generic_validation_error));
                hasError = true;
            }

            if (TextUtils.isEmpty(lastNameField.getText())) {
                lastNameContainer.setError(getString(R.string.generic_validation_error));
                hasError = true;
            }
        }
        return !hasError;
    }

    @Override
    public void onEmailCheckPassed() {
        // The dialog is dismissed before the step changes to CREATE_ACCOUNT, and
        // updateFieldVisibility then shows the remaining fields and disables the email.
        dialogHelper.dismissProgressDialog();
        presenter.setStep(CreateAccountViewDomain.CreateAccountStep.CREATE_ACCOUNT);
        updateFieldVisibility();
    }

    @Override
    public void onEmailAlreadyRegistered() {
        dialogHelper.dismissProgressDialog();
        // Only the positive button acts; any other button just closes the dialog.
        DialogHelper.showFragmentDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Pass in the email from the CreateAccount form
                        ((AuthenticationActivity) getActivity()).showFragment(AppNavigator.createSignInFragment(emailField.getText().toString()));
                        break;
                }
            }
        }, false);
    }

    @Override
    public void onCreateAccountError(Exception exception) {
        dialogHelper.dismissProgressDialog();
        // The network error dialog is shown for any exception. The analytics event records Error
        // as true here and false in onAccountCreated.
        dialogHelper.showNetworkErrorDialog();

        // fire amplitude event for bad account creation
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Registration) | Created account with email", new Object[]{"Error", true});
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next is triggered only for the email field, the Done action and a non-empty email.
        // Returning false leaves the editor's default handling in place.
        if (v == emailField && actionId == EditorInfo.IME_ACTION_DONE && emailField.getText().length() > 0) {
            onClick(nextButton.isEnabled() ? nextButton : null);
        }
        return false;
    }

    /**
     * Show and hide the parts of the form that are pertinent to each step.
     */
    private void updateFieldVisibility() {
        // CREATE_ACCOUNT shows the extra fields and locks the email, while EMAIL_CHECK hides them
        // and unlocks it.
        switch (presenter.getStep()) {
            case CREATE_ACCOUNT:
                fieldsContainer.setVisibility(View.VISIBLE);
                emailField.setEnabled(false);
                break;
            case EMAIL_CHECK:
                fieldsContainer.setVisibility(View.GONE);
                emailField.setEnabled(true);
                break;
        }
    }

    @Override
    public void onCountriesLoaded(WorldRegionCountry[] countries, int currentCountryIndex) {
        dialogHelper.dismissProgressDialog();
        // The adapter holds WorldRegionCountry objects and shows their toString text. onClick
        // casts the selected item back to WorldRegionCountry.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.create_account_spinner_selected_row, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // The presenter supplies the index to preselect, such as the current country.
        countrySpinner.setSelection(currentCountryIndex);
    }

    @Override
    public void onEmailCheckError(Exception e) {
        dialogHelper.dismissProgressDialog();
        dialogHelper.showNetworkErrorDialog();
    }

    @Override
    public void onAccountCreated() {
        // Account created successfully. Show dialog, then finish with a result.
        dialogHelper.showDialog(getString(R.string.profile_create_account_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports RESULT_OK to the activity's caller and closes the activity, once the
                // success dialog's button is pressed.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        // fire amplitude event for good account creation
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Registration) | Created account with email", new Object[]{"Error", false});
    }
}
