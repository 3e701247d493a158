/*
 * Drives the email/password login screen by reading the two text fields, validating them locally
 * and handing credentials to a LoginPresenter, which reports back through the LoginView and
 * ForgotPasswordListener callbacks implemented here. Each callback mostly swaps the progress
 * dialog for a result: it finishes the activity on success, shows field or dialog errors, or asks
 * the user to confirm an account conversion, a Facebook sign-up or a password reset. The presenter
 * is built in onCreate and its start, stop and reset calls follow the fragment lifecycle. The
 * failedAttempts counter is shared state between attemptLogin, the username watcher and the
 * reset-success callback, and decides when a login press turns into a password-reset offer.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.error.VolleyErrorException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.fragments.BaseFragment;
import com.weldaza.fma.views.dialogs.PasswordDialogFragment;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconButton;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

import java.util.HashMap;
import java.util.Map;

/**
 * The login fragment is responsible for performing the user login.
 */

public class LoginFragment extends BaseFragment implements LoginPresenter.LoginView, LoginPresenter.ForgotPasswordListener {

    /**
     * Created in onCreate, so every lifecycle callback and click handler below assumes onCreate
     * has already run.
     */
    private LoginPresenter presenter;

    /**
     * Argument key used only when newInstance receives a non-empty email; onViewCreated reads it
     * back to fill the username field.
     */
    private static final String ARG_PREPOPULATED_EMAIL = "LoginFragment.ARG_PREPOPULATED_EMAIL";
    private Button loginButton;
    private Button forgotPasswordButton;
    private IconButton facebookLoginButton;
    private EditText usernameField;
    private EditText passwordField;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    /**
     * Counts login requests sent for the current username, starting at -1. attemptLogin sends a
     * request while the value is below 2, so the fourth press after a reset shows the
     * password-reset prompt instead of logging in.
     */
    private int failedAttempts = -1;

    public LoginFragment() {

    }

    /**
     * Empty or null emails leave the fragment with no arguments at all, which is why onViewCreated
     * checks getArguments() for null.
     */
    public static LoginFragment newInstance(@Nullable String prepopulatedEmail) {
        LoginFragment fragment = new LoginFragment();
        if (!StringUtils.isEmpty(prepopulatedEmail)) {
            Bundle args = new Bundle();
            args.putString(ARG_PREPOPULATED_EMAIL, prepopulatedEmail);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the presenter with this fragment as both the login view and the reset listener,
        // enables conversion before restoring presenter state, and clears the attempt counter for
        // each new creation.
        super.onCreate(savedInstanceState);
        SessionManager manager = getApp().getSessionManager();
        presenter = new LoginPresenter(manager, this, this);
        presenter.setConversionEnabled(true);
        presenter.onCreate(savedInstanceState);
        failedAttempts = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up and stores the views; styling, visibility and listeners are applied in
        // onViewCreated once the hierarchy exists.
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        loginButton = (Button) v.findViewById(R.id.login);
        forgotPasswordButton = (Button) v.findViewById(R.id.forgot_password);
        usernameField = (TextInputEditText) v.findViewById(R.id.username);
        passwordField = (TextInputEditText) v.findViewById(R.id.password);
        usernameLayout = (TextInputLayout) v.findViewById(R.id.emailInputLayout);
        passwordLayout = (TextInputLayout) v.findViewById(R.id.passwordInputLayout);
        facebookLoginButton = (IconButton) v.findViewById(R.id.fb_login);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // prepopulate username, if passed in
        final Bundle arguments = getArguments();
        // Runs only when newInstance stored arguments. A bundle without the key would set the
        // field to null text.
        if (arguments != null) {
            String prepopulatedEmail = arguments
                    .getString(ARG_PREPOPULATED_EMAIL);
            usernameField.setText(prepopulatedEmail);
        }

        SessionManager sessionManager = getApp().getSessionManager();
        // With no gym info or no settings, both flags below fall back to false and the Facebook
        // and forgot-password buttons stay visible.
        GymSettings settings = sessionManager.getGymInfo() == null ? null : sessionManager.getGymInfo().getSettings();

        boolean hideFacebookLogin = settings != null
                ? settings.getHideFacebookLogin() : false;
        boolean disableForgotPassword = settings != null
                ? settings.getDisableForgotPassword() : false;

        ViewStyler.setButtonColor(loginButton, ContextCompat.getColor(getContext(), R.color.successAction));
        ViewStyler.setButtonColor(facebookLoginButton, ContextCompat.getColor(getContext(), R.color.facebook));
        ViewStyler.setButtonColor(forgotPasswordButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
        forgotPasswordButton.setVisibility( disableForgotPassword ? View.GONE : View.VISIBLE );
        // Prefixes the existing label with an Iconify placeholder such as {fa-facebook}, which the
        // IconButton renders as the icon glyph followed by two spaces and the original text.
        facebookLoginButton.setText(String.format("{%s}  %s", FontAwesomeIcons.fa_facebook.key(), facebookLoginButton.getText()));
        facebookLoginButton.setVisibility(hideFacebookLogin ? View.GONE : View.VISIBLE);

        bindClickListeners();

        IconDrawable emailIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_envelope_o).colorRes(R.color.menuPrimaryText).sizeDp(18);
        usernameField.setCompoundDrawablesWithIntrinsicBounds(emailIcon, null, null, null);
        // Any edit to the username restarts the attempt count, so a different account gets its own
        // three tries before the reset prompt appears.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                failedAttempts = -1;
            }

        });

        IconDrawable lockIcon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock).colorRes(R.color.menuPrimaryText).sizeDp(18);
        passwordField.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, null, null);
        // Pressing the keyboard's Done action on the password field submits the form the same way
        // as the login button.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                // Returning false leaves the event unconsumed, so the default IME handling for the
                // action still runs after attemptLogin.
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onStart();
        presenter.setResetListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.onDestroy();
        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.reset();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    private void bindClickListeners() {
        // One shared listener tells the three buttons apart by identity comparison against the
        // stored view fields.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == forgotPasswordButton) {
                    ((FMAActivity) getActivity()).showFragment(AppNavigator.forgotPassword());
                } else if (v == loginButton) {
                    attemptLogin();
                } else if (v == facebookLoginButton) {
                    onFacebookLoginClicked();
                }
            }
        };
        facebookLoginButton.setOnClickListener(clickListener);
        forgotPasswordButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
    }

    protected void onFacebookLoginClicked() {
        presenter.loginWithFacebook();
    }

    /**
     * Validates and sends credentials, or offers a password reset once enough requests have been
     * sent. The username is trimmed before use, but the password is sent exactly as typed.
     */
    protected void attemptLogin() {
        final String username = usernameField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        // With the counter at -1, presses one to three send requests and leave it at 0, 1 and 2
        // respectively. The fourth press finds 2 and takes the else branch.
        if (failedAttempts < 2) {
            try {
                // Username is checked first. If it fails, the exception skips the password check,
                // so an error already shown on the password field stays until the next successful
                // pass.
                validateUsername(username);
                usernameLayout.setError(null);
                validatePassword(password);
                passwordLayout.setError(null);
                // Incremented only after both fields pass validation, so presses rejected locally
                // do not count toward the reset prompt.
                failedAttempts++;
                // delegate to the presenter
                presenter.login(username, password);
            } catch (MessageDialog e) {
                // nothing to do; the error is already shown on the input field.
            }
        } else {
            // Negative is labelled "no" and positive "yes"; only the positive button starts a
            // reset for the typed username, and the presenter's answer arrives in onSuccess or
            // onError.
            SparseArray<CharSequence> buttons = DialogHelper.buildButtonArray(
                    getString(android.R.string.no), getString(android.R.string.yes), null);
            getDialogHelper().showDialog(getString(R.string.dialog_account_create_new_password_title),
                    getString(R.string.dialog_account_create_new_password_message, username), buttons,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    getDialogHelper().showLoadingDialog();
                                    presenter.requestPasswordReset(username, false);
                                    break;
                            }

                        }
                    });
        }
    }


    /**
     * Trims before comparing, so a password of only spaces counts as blank, while one with content
     * and surrounding spaces passes unchanged.
     */
    private static boolean isBlank(String s) {
        return (s == null) || "".equals(s.trim());
    }

    /**
     * Shows the message on the input layout and also throws it, letting attemptLogin stop the
     * login with a single catch.
     */
    private void validateUsername(String username) throws MessageDialog {
        if (isBlank(username)) {
            usernameLayout.setError(getString(R.string.dialog_invalid_username_message));
            throw new MessageDialog(
                    getString(R.string.dialog_invalid_username_message));
        }
    }

    private void validatePassword(String password) throws MessageDialog {
        if (isBlank(password)) {
            passwordLayout.setError(getString(R.string.dialog_invalid_password_message));
            throw new MessageDialog(
                    getString(R.string.dialog_invalid_password_message));
        }
    }

    @Override
    public void onClientError(Client client, Exception error) {
        getDialogHelper().dismissProgressDialog();

        if (error == null && getActivity() != null) {
            // RESULT_OK tells the launching activity that login completed before this activity
            // closes.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else if (error != null) {
            // Volley errors appear inline under the password field, while any other exception
            // opens an error dialog.
            if (error instanceof VolleyErrorException) {
                passwordLayout.setError(error.getMessage());
            } else {
                getDialogHelper().showErrorDialog(error);
            }
        }
    }

    @Override
    public void onUserLoggedIn(final User user, final String password) {
        if (isAdded()) {
            getDialogHelper().showDialog(
                    getString(R.string.conversion_success_title),
                    getString(R.string.conversion_username_created_email,
                            user.getUsername()),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            presenter.login(user.getUsername(), password);
                        }
                    }
            );
        }
    }

    @Override
    public void onCredentialsRequired(final String username, final String password) {
        getDialogHelper().dismissProgressDialog();
        if (isAdded()) {
            SparseArray<CharSequence> buttons = DialogHelper.buildButtonArray(
                    getString(R.string.button_continue), null, null);
            getDialogHelper().showDialog(
                    getString(R.string.username_email_address_donotexist_title),
                    getString(R.string.username_email_address_donotexist),
                    buttons,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fetchTokenAndFinish();
                        }
                    });
        }
    }

    @Override
    public void onUsernameTaken(String username) {
        // Only acts while attached. A null username shows the "already exists" alert; otherwise the
        // option dialog is shown. In both cases conversion is turned off.
        if (isAdded()) {
            getDialogHelper().dismissProgressDialog();
            if (username == null) {
                getDialogHelper().showDialog(
                        R.string.dialog_account_already_exists_username_title,
                        R.string.dialog_account_already_exists_username_message);
            } else {
                DialogHelper.showFragmentDialog(getActivity(), null, true);
            }
            // Runs for both branches, so later logins from this screen skip the conversion path
            // until the fragment is created again.
            presenter.setConversionEnabled(false);
        }
    }

    @Override
    public void onUserError(User user, Exception error) {
        if (error != null) {
            getDialogHelper().dismissProgressDialog();
            if (error instanceof VolleyErrorException) {
                passwordLayout.setError(error.getMessage());
            } else {
                getDialogHelper().showErrorDialog(error);
            }
        } else {
            presenter.refreshClients();
        }
    }

    @Override
    public void onLoginStarted() {
        getDialogHelper().showLoadingDialog();
    }

    @Override
    public void onLoggedOut() {
        onClientError(null, new MessageDialog(
                getString(R.string.dialog_invalid_login_message)));
    }

    @Override
    public void onConversionRequired(final String username, final String password, final EngageUser user) {
        // skip if the fragment is no longer attached
        if (isDetached() || !isAdded()) {
            return;
        }
        getDialogHelper().dismissProgressDialog();

        DialogHelper.showAccountUpgradeDialog(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only the positive button converts. Negative, neutral and dismissal all
                        // fall through to the second prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // convert the account
                                getDialogHelper().showLoadingDialog();
                                presenter.setConversionEnabled(false);
                                presenter.convertAccount(username, password, user);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // In the second dialog the decline title is placed first and the
                            // accept title second, matching buildButtonArray's order as it is used
                            // in attemptLogin.
                            default: // ask again
                                SparseArray<CharSequence> tryAgainButtons = DialogHelper.buildButtonArray(
                                        getString(R.string.account_upgrade_decline_title),
                                        getString(R.string.account_upgrade_accept_title),
                                        null);
                                getDialogHelper().showConfirmDialog(getString(R.string.dialog_are_you_sure_title),
                                        getString(R.string.account_upgrade_prompt_second_time), tryAgainButtons,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // convert the account
                                                        getDialogHelper().showLoadingDialog();
                                                        presenter.convertAccount(username, password, user);
                                                        // Here conversion is disabled after convertAccount
                                                        // is called, while the first dialog disables it
                                                        // before the call.
                                                        presenter.setConversionEnabled(false);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    default:
                                                        // The analytics event carries the username inside
                                                        // the Action text; Amplitude gets a separate,
                                                        // parameterless event after the token request
                                                        // starts.
                                                        Map<String, String> properties = new HashMap<String, String>();
                                                        properties.put("Action", "User " + username + " canceled conversion to MB Login");
                                                        AnalyticsTracker.getInstance().trackEventWithParams("ConversionCanceled", properties);

                                                        fetchTokenAndFinish();
                                                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Login) | Conversion skipped");
                                                        break;
                                                }
                                            }
                                        }
                                );
                                break;
                        }

                    }
                });
    }

    @Override
    public void onLoginRequired(final String token) {
        getDialogHelper().dismissProgressDialog();
        SparseArray<CharSequence> buttons = new SparseArray<CharSequence>();
        buttons.put(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.account_create_from_facebook_button_cancel));
        buttons.put(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.account_create_from_facebook_button_signup));
        getDialogHelper().showConfirmDialog(getString(R.string.account_create_from_facebook_title),
                getString(R.string.account_create_from_facebook),
                buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                                dialog.dismiss();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                getDialogHelper().showLoadingDialog();
                                presenter.signUpWithFacebook(token);
                                break;
                        }
                    }
                });
    }

    @Override
    public void onRegistrationError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(getString(
                R.string.account_create_from_facebook_title), error);
    }

    @Override
    public void onFacebookLoginStarted() {
        getDialogHelper().showLoadingDialog();
    }

    /**
     * Requests a new token and stores it without a user.
     */
    private void fetchTokenAndFinish() {
        // Requests a fresh token through the shared ApiManager, then stores it with no user and
        // closes the activity, leaving the app usable without signing in. If the request fails,
        // the screen stays open and shows the Volley error.
        getDialogHelper().showLoadingDialog();
        ApiManager.getInstance().getTokenService()
                .requestToken(new Response.Listener<Token>() {

                    @Override
                    public void onResponse(Token response) {
                        onTokenReceived(response);
                    }

                    public void onTokenReceived(Token token) {
                        // The user is cleared before the token is stored, so the session holds the
                        // new token without any earlier user.
                        com.mindbodyonline.data.services.UserSession.setUser(null);
                        com.mindbodyonline.data.services.UserSession.setToken(token);
                        getDialogHelper().dismissProgressDialog();
                        // The activity is finished without a result, unlike onClientError's
                        // success path, which sets RESULT_OK first.
                        if (getActivity() != null) getActivity().finish();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getDialogHelper().dismissProgressDialog();
                        getDialogHelper().showErrorDialog(error);
                    }
                });
    }

    @Override
    public void onEngageConversionRequired(final String username, final String password, final EngageUser user) {
        getDialogHelper().dismissProgressDialog();
        if (isAdded()) {
            final DialogFragment dialog = new PasswordDialogFragment();
            ((PasswordDialogFragment) dialog).setListener(new PasswordDialogFragment.PasswordListener() {

                @Override
                public void onButtonClicked(DialogFragment dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the password at click time, so it uses whatever the dialog
                            // field holds then rather than the password given to this callback.
                            String currentPassword = ((PasswordDialogFragment) dialog).getPassword().toString();
                            getDialogHelper().showLoadingDialog();
                            user.setPassword(currentPassword);
                            presenter.convertAccount(username, currentPassword, user);
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                        // Negative and any other button only close the dialog without converting,
                        // and the progress dialog was already dismissed on entry.
                        default:
                            dialog.dismiss();
                            break;
                    }

                }
            });
            dialog.show(getFragmentManager(), "UpdatePasswordFragmentDialog");
        }
    }

    @Override
    public void onSuccess() {
        getDialogHelper().dismissProgressDialog();
        String message = getString(R.string.forgot_password_success);
        getDialogHelper().showDialog(message, null);
        failedAttempts = -1;
    }

    @Override
    public void onError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        if (error instanceof MessageDialog) {
            getDialogHelper().showErrorDialog(error);
        } else {
            getDialogHelper().showErrorDialog(new Exception());
        }
    }

}
