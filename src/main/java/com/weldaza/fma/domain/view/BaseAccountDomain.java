/*
 * Base for screens that must check the signed-in user's account before loading, and the receiver
 * of the login and create-account callbacks. verifyAndProceed sets the loading flag, then either
 * reloads an unverified user or starts the verified load. The verified load creates a latch, asks
 * the login presenter for clients, and starts loading the create-account fields and countries.
 * onClientError waits on a background thread for that latch, posts back through a handler, and
 * chooses between the subclass's performLoad, an edit-profile request, a skip, or an error. Every
 * listener call checks for null first.
 */
package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.support.v4.app.Fragment;

import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.WorldRegionCountry;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BaseAccountDomain<T, L extends BaseAccountDomain.AccountListener>
        extends ViewDomain
        implements CreateAccountViewDomain.CreateAccountListener, LoginPresenter.LoginView {
    private LoginPresenter loginDomain;
    protected CreateAccountViewDomain createAccountDomain;
    /**
     * Set to null in onDestroy; every call through it is guarded against null.
     */
    private L listener;
    /**
     * A new latch is made for each verified load. It is released by onFieldsRequired or
     * onError and awaited in onClientError.
     */
    private CountDownLatch loadLatch;
    /**
     * Comes from the constructor; onStart falls back to the application singleton if it is null.
     */
    private SessionManager sessionManager;
    /**
     * A plain flag that subclasses and the callbacks set; it is not tied to any one request.
     */
    private boolean loading;
    /**
     * Created with this object, so posted decisions run on the looper of the thread that
     * constructed it.
     */
    private Handler handler = new Handler();

    public interface AccountListener {
        void onNotVerified();

        void onEditProfileRequired();

        void onError(Exception exception);

        void onSkipped();
    }

    public BaseAccountDomain(Fragment fragment, SessionManager sessionManager,
                             L listener) {
        this.listener = listener;
        // Both helpers report back to this object, which implements their callback interfaces.
        loginDomain = new LoginPresenter(sessionManager, fragment, this);
        createAccountDomain = new CreateAccountViewDomain(sessionManager, this);
        // The field list waits for the countries; a failure to load them ends the wait as an error.
        createAccountDomain.setWorldRegionListener(new CreateAccountViewDomain.CountriesListener() {
            @Override
            public void onCountriesLoaded(WorldRegionCountry[] countries, int defaultSelection) {
            }

            @Override
            public void onCountriesError(Exception e) {
                onError(e);
            }
        });
        this.sessionManager = sessionManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (loginDomain != null) {
            loginDomain.onStart();
        }
        if (sessionManager == null) {
            sessionManager = SessionManager.getInstance(Application.getInstance());
        }
        if (createAccountDomain != null) {
            createAccountDomain.onStart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setListener(null);
    }

    public L getListener() {
        return listener;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    protected void verifyAndProceed() {
        User user = UserSession.getUser();
        // For an unverified user, the presenter reloads the user; a verified user goes straight to
        // the latched load.
        setLoading(true);
        if (!user.isVerified()) {
            loginDomain.loadCurrentUser();
        } else {
            loadAfterVerification();
        }
    }

    private void loadAfterVerification() {
        // A new latch must exist before the two loads start, because their callbacks count it down
        // and onClientError waits on it.
        loadLatch = new CountDownLatch(1);
        updateCreateAccountOption();
        loadAccountDetails();
    }

    private void updateCreateAccountOption() {
        GymSettings settings = null;
        if (sessionManager.getGymInfo() != null)
            settings = sessionManager.getGymInfo().getSettings();

        boolean enableCreateAccount = settings != null ? settings.getEnableCreateAccount() : false;
        // The second argument is true only when the gym allows account creation and the session
        // has no client yet.
        loginDomain.loadClients(true, enableCreateAccount && !sessionManager.hasClient());
    }

    private void loadAccountDetails() {
        createAccountDomain.initialize();
        createAccountDomain.loadCountries();
    }

    private boolean tryLoadAccount() {
        // Fills the create-account fields from the session and reports whether they pass
        // validation.
        createAccountDomain.loadFromSession();
        return createAccountDomain.validateFields();
    }

    private boolean isSessionReady() {
        // Ready when no billing info is missing, or when a valid card is on file anyway.
        return !sessionManager.hasMissingBillingInfo() || sessionManager.hasValidCreditCard();
    }

    private void finishWithoutAccount() {
        setLoading(false);
        if (listener != null) {
            listener.onSkipped();
        }
    }

    protected SessionManager getSession(){
        return sessionManager;
    }

    @Override
    public void onLoginStarted() {
    }

    @Override
    public void onUserError(User user, Exception exception) {
        // The session user is re-read instead of using the argument: a still-unverified user stops
        // loading and gets onNotVerified, while a verified one starts the latched load.
        User user1 = UserSession.getUser();
        if (!user1.isVerified()) {
            setLoading(false);
            if (listener != null) {
                listener.onNotVerified();
            }
        } else {
            loadAfterVerification();
        }
    }

    @Override
    public void onClientError(final Client client, final Exception exception) {
        // The client is stored in the session before the wait. await's result is ignored, so a
        // timeout proceeds just like a release, and the decision always runs back on the handler's
        // thread.
        Application.getInstance().getSessionManager().setClient(client);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait up to ten seconds for the account details to finish loading
                try {
                    loadLatch.await(10, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        GymSettings settings = null;
                        if (sessionManager.getGymInfo() != null)
                            settings = sessionManager.getGymInfo().getSettings();

                        boolean enableCreateAccount = settings != null ? settings.getEnableCreateAccount() : false;
                        boolean allowEditProfile = settings != null ? settings.getAllowEditProfile() : false;

                        // Goes ahead only with no exception and either a client or account
                        // creation allowed; for example, a null client with creation disabled
                        // drops to the error branch with the disabled message.
                        if (exception == null && (client != null || enableCreateAccount)) {
                            if (tryLoadAccount()) {
                                if (isSessionReady()) {
                                    performLoad();
                                } else {
                                    setLoading(false);
                                    if (!allowEditProfile) {
                                        String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                        MessageDialog ex = new MessageDialog(message);
                                        if (listener != null) {
                                            listener.onError(ex);
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onEditProfileRequired();
                                        }
                                    }
                                }
                            } else {
                                // Fields that fail validation end in onSkipped when profile
                                // editing is allowed, and otherwise in the account-disabled error.
                                if (!allowEditProfile) {
                                    String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                    MessageDialog ex = new MessageDialog(message);
                                    setLoading(false);
                                    if (listener != null) {
                                        listener.onError(ex);
                                    }
                                } else {
                                    finishWithoutAccount();
                                }
                            }
                        } else {
                            MessageDialog ex = null;
                            if (!enableCreateAccount) {
                                String message = Application.getInstance().getString(R.string.booking_create_account_disabled);
                                ex = new MessageDialog(message, exception);
                            } else {
                                // Here the exception is never null, because creation being enabled
                                // with no exception would have taken the first branch.
                                ex = new MessageDialog(exception.getMessage(), exception);
                            }
                            setLoading(false);
                            if (listener != null) {
                                listener.onError(ex);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onLoggedOut() {
        // Logging out is handled as a client failure. It goes through the same wait and ends with
        // this expired-credentials message when creation is enabled, or with the disabled message
        // otherwise.
        String message = Application.getInstance().getString(R.string.user_credentials_expired);
        MessageDialog ex = new MessageDialog(message);
        onClientError(null, ex);
    }

    @Override
    public void onUserLoggedIn(User user, String clientId) {
    }

    @Override
    public void onCredentialsRequired(String username, String password) {
    }

    @Override
    public void onConversionRequired(String username, String password, EngageUser user) {
    }

    @Override
    public void onEngageConversionRequired(String username, String password, EngageUser user) {
    }

    @Override
    public void onAccountCreated(AddOrUpdateClientResponse response) {
    }

    @Override
    public void onRequestError(Exception exception) {
    }

    @Override
    public void onFieldsRequired(List<CreateAccountViewDomain.CreateAccountResult> accounts) {
        // Either this or onError releases the wait in onClientError; the latch has a count of one,
        // so the first of them ends it.
        loadLatch.countDown();
    }

    @Override
    public void onError(Exception exception) {
        loadLatch.countDown();
    }

    public void startLogin(LoginPresenter.UsernameListener loginFragment) {
        setLoading(true);
        loginDomain.requestUsername(loginFragment);
    }

    protected abstract void performLoad();

    @Override
    public void onFacebookLoginStarted() {
    }

    @Override
    public void onLoginRequired(String username) {
        // These login flows only clear the loading flag and notify no one.
        setLoading(false);
    }

    @Override
    public void onRegistrationError(Exception exception) {
        setLoading(false);
    }

    @Override
    public void onUsernameTaken(String username) {
        setLoading(false);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
