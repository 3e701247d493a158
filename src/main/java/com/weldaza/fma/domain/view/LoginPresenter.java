/*
 * Drives the sign-in screens against a token-based account API through Volley callbacks. Each
 * outcome goes to a nullable LoginView, and results are stored in UserSession and the
 * SessionManager. Username login, account conversion and Facebook login all lead into
 * loadCurrentUser, which fetches the user and reports it, while loadClients fetches the client
 * record separately. Password-reset and username lookups report to their own listener interfaces
 * instead of the view. The host must forward onCreate and onActivityResult so Facebook login
 * results reach the registered callback.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.request.ForgotPasswordRequest;
import com.weldaza.fma.data.api.requests.ClientRequest;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.error.VolleyErrorException;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;
import com.mindbodyonline.connect.utils.ErrorCodeParser;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.ThirdPartyProviderSignUpModel;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;
import com.mindbodyonline.domain.UserSite;
import com.mindbodyonline.domain.apiModels.ErrorCodeResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Presents and interacts with a login view
 */
public class LoginPresenter extends ViewDomain {

    /**
     * Receives all login outcomes; every use checks it for null, so a presenter without a view
     * still sends requests but reports nothing.
     */
    private LoginView view;
    /**
     * Only one of activity or fragment is set, depending on the constructor; getContext and
     * loginWithFacebook use whichever is non-null, preferring the activity.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * Gets the Facebook activity results forwarded by onActivityResult and hands them to
     * facebookCallback, which onCreate registers with it.
     */
    private CallbackManager callbackManager;
    /**
     * May start null if passed so; onStart then replaces it with the shared instance. Methods that
     * read the site id use it without a null check.
     */
    private SessionManager session;

    /**
     * Holds the forgot-password request built in sendForgotPassword; its error callback clears it.
     */
    private ForgotPasswordRequest forgotPasswordRequest;

    /**
     * The client request in flight; loadClients cancels any earlier one before starting another,
     * and both of its callbacks clear it.
     */
    private ClientRequest clientsRequest;

    /**
     * Target of every password-reset outcome; while null, outcomes are dropped, and onDestroy sets
     * it to null.
     */
    private ForgotPasswordListener resetListener;

    /**
     * When true, a 401 from username login is treated as an account that may need conversion
     * rather than a plain login error; false until setConversionEnabled changes it.
     */
    private boolean conversionEnabled;

    /**
     * Shared setup for both public constructors; the CallbackManager is created here so onCreate
     * can register facebookCallback with it.
     */
    private LoginPresenter(SessionManager session, LoginView view) {
        this.callbackManager = CallbackManager.Factory.create();
        this.session = session;
        this.view = view;
        this.conversionEnabled = false;
    }

    /**
     * Initialize a login presenter hosted by a fragment
     */
    public LoginPresenter(SessionManager session, Fragment activity, LoginView view) {
        // Fragment-hosted variant; getContext later resolves the context through the fragment's
        // activity.
        this(session, view);
        this.fragment = activity;
    }

    /**
     * Initialize a login presenter hosted by an activity
     */
    public LoginPresenter(SessionManager session, Activity activity, LoginView view) {
        this(session, view);
        this.activity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A null session lets the presenter be built before a context is ready; getContext falls
        // back from the activity to the fragment's activity to the application.
        if (this.session == null) {
            this.session = SessionManager.getInstance(this.getContext());
        }
    }

    /**
     * Resumes a saved login. With a live user session it skips authentication and only reloads the
     * user; otherwise it replays the credentials stored in the session manager through login,
     * which reports onLoggedOut if either one is empty.
     */
    public void signInSaved() {
        if (UserSession.isLoggedIn()) {
            loadCurrentUser();
        } else {
            login(session.getUsername(), session.getPassword());
        }
    }

    /**
     * Attempt to log in via Volley
     *
     * @param username Username to log in with
     * @param password Password to log in with
     */
    public void login(final String username, final String password) {

        if (view != null) {
            view.onLoginStarted();
        }

        // A fresh token is requested first, because checkUsername needs it. If that fails, the
        // client is cleared and only the generic network error is reported, whatever the Volley
        // error was.
        ApiManager.getInstance().getTokenService().requestToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {

                // Stored in the session so later calls that read UserSession.getToken(), such as
                // requestPasswordReset, can use it.
                UserSession.setToken(token);

                // Both username and password must be non-empty; otherwise the client is cleared
                // and the view gets onLoggedOut without any further request.
                if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
                    // Check whether the username exists
                    ApiManager.getInstance().getClientService().checkUsername(username, token, new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void success) {
                            loginWithUsername(username, password, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A 404 means the username is unknown, so the credentials go to
                            // convertToConnect with usernameTaken false, which ends in
                            // onConversionRequired. Any other failure clears client and user; a
                            // null error fails the check here and becomes the invalid-login dialog
                            // in notifyUserError.
                            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                                convertToConnect(username, password, false);
                            } else {
                                session.setClient(null);
                                UserSession.setUser(null);
                                notifyUserError(null, error);
                            }
                        }
                    });
                } else {
                    session.setClient(null);
                    notifyNoCredentials();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                session.setClient(null);
                notifyNetworkError(null);
            }
        });


    }

    /**
     * Authenticates with username and password, then makes sure the account is linked to the site
     * from the session contact. Every path ends in loadCurrentUser, whether the linking succeeds,
     * fails or is skipped. conversionRequired is only used for analytics.
     */
    private void loginWithUsername(final String username, final String password, final boolean conversionRequired) {
        UserSession.login(username, password, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {

                // Get user sites, link to the current sites
                ApiManager.getInstance().getClientService().getUserSites(new Response.Listener<UserSite[]>() {
                    @Override
                    public void onResponse(UserSite[] userSites) {

                        boolean isLinked = false;
                        // The contact's site id is a string while UserSite ids are ints, so it is
                        // parsed, and a null or non-numeric value leaves 0. For example "42"
                        // matches a user site with id 42, while "abc" matches only a site whose id
                        // is 0.
                        final String siteId = session.getContact().getSiteid();

                        int siteIdNumber = 0;
                        try {
                            siteIdNumber = Integer.parseInt(siteId);
                        } catch (NumberFormatException ex) {
                            // Do nothing, siteId is already 0
                        }

                        // A null or empty site list counts as not linked.
                        if (userSites != null && userSites.length > 0) {

                            for (UserSite site : userSites) {
                                if (site.getSiteId() == siteIdNumber) {
                                    isLinked = true;
                                    break;
                                }
                            }
                        }

                        if (!isLinked) {
                            // Linking needs a site-scoped token, so the user logs in again with
                            // the site id before linkSite is called with that token. Failures at
                            // either step are ignored and the user is still loaded, so a failed
                            // link never blocks login.
                            UserSession.loginWithSite(username, password, siteId, new Response.Listener<Token>() {
                                @Override
                                public void onResponse(Token token) {

                                    ApiManager.getInstance().getClientService().linkSite(siteId, token, new Response.Listener<Void>() {
                                        @Override
                                        public void onResponse(Void serverResponse) {
                                            loadCurrentUser();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            loadCurrentUser();
                                        }
                                    });
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    loadCurrentUser();
                                }
                            });
                        } else {
                            loadCurrentUser();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadCurrentUser();
                    }
                });

                // Recorded as soon as authentication succeeds, before the site lookup above has
                // returned.
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(Login) | Logged in with username and email",
                        new Object[] {
                                "User exists", true,
                                "Required conversion", conversionRequired,
                                "Error", false
                        }
                );
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only with conversionEnabled does a 401 go to convertToConnect with usernameTaken
                // true, which reports onUsernameTaken(username) once a site token is obtained.
                // Every other failure, including a 401 while conversion is off, is wrapped in a
                // VolleyErrorException for the view.
                if (conversionEnabled && error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    // Unauthorized -- try converting the account
                    convertToConnect(username, password, true);

                } else {
                    VolleyErrorException exception = new VolleyErrorException(error);
                    notifyUserError(null, exception);

                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                            "(Login) | Logged in with username and email",
                            new Object[] {
                                    "User exists", "true",
                                    "Required conversion", conversionRequired,
                                    "Error", true
                            }
                    );
                }
            }
        });
    }

    /**
     * Convert an account
     * @param email Username or e-mail to convert
     * @param password Password associated with the username
     * @param engageUser Account to convert
     */
    public void convertAccount(final String email, final String password, final EngageUser engageUser) {

        // The site id is read once and reused by the conversion call inside the callbacks.
        final String siteId = session.getContact().getSiteid();

        // Conversion uses a freshly requested token; if none can be obtained, the view only gets
        // the generic network error.
        ApiManager.getInstance().getTokenService().requestToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token connectToken) {
                ApiManager.getInstance().getClientService().convertAccount(siteId, connectToken, engageUser, new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        int userId = user.getId();
                        Map<String, String> params = new HashMap<>();
                        params.put("Action", "User Converted to Connect");
                        params.put("UserID", "" + userId);
                        AnalyticsTracker.getInstance().trackEventWithParams(
                                "Conversion",
                                params
                        );

                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                                "(Login) | Prompt",
                                new Object[] {
                                        "MBAcctConvert", true,
                                        "Error", false
                                }
                        );

                        // Only usernames shaped like an e-mail address (local part, @, dotted
                        // domain, case-insensitive) go on to a full username login with
                        // conversionRequired true, which links the site and loads the user. Any
                        // other username stops here, and the converted user is handed straight to
                        // the view together with the password.
                        if (Pattern.matches("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", email)) {
                            loginWithUsername(email, password, true);
                        } else {
                            if (view != null) {
                                view.onUserLoggedIn(user, password);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error body is parsed into a numeric code that picks the view
                        // callback: 329 reports onUsernameTaken(null), 354 goes to
                        // onCredentialsRequired, and 618 goes to onEngageConversionRequired with
                        // the same EngageUser. Unknown codes, or a body that cannot be parsed,
                        // fall back to the network error.
                        ErrorCodeResponse errorCode = ErrorCodeParser.parse(error);

                        if (errorCode != null) {
                            switch (errorCode.ErrorCode) {
                                case 329:
                                    if (view != null) {
                                        view.onUsernameTaken(null);
                                    }
                                    break;
                                case 354:
                                    if (view != null) {
                                        view.onCredentialsRequired(email, password);
                                    }
                                    break;
                                case 618:
                                    if (view != null) {
                                        view.onEngageConversionRequired(email, password, engageUser);
                                    }
                                    break;
                                default:
                                    notifyNetworkError(null);
                                    break;
                            }
                        } else {
                            notifyNetworkError(null);
                        }

                        // Both analytics events are recorded for every conversion failure,
                        // whatever the code.
                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                            "(Login) | Logged in with username and email",
                            new Object[] {
                                    "User exists", "Requires Conversion",
                                    "Error", true
                            }
                        );

                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                                "(Login) | Prompt",
                                new Object[] {
                                        "MBAcctConvert", true,
                                        "Error", true
                                }
                        );
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyNetworkError(null);
            }
        });

    }

    /**
     * Gets a site-scoped token for the given credentials and wraps it with the password in an
     * EngageUser, the type convertAccount accepts. usernameTaken picks the callback: true reports
     * onUsernameTaken(username) without the EngageUser, false reports onConversionRequired with
     * it. If the site login fails, the client is cleared and the Volley error is wrapped by
     * notifyClientError.
     */
    private void convertToConnect(final String username, final String password, final boolean usernameTaken) {

        // Get a Site Token for the current user
        UserSession.loginWithSite(username, password, session.getContact().getSiteid(), new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {

                EngageUser user = new EngageUser(token, password);
                if (view != null) {
                    if (usernameTaken) {
                        view.onUsernameTaken(username);
                    } else {
                        view.onConversionRequired(username, password, user);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                session.setClient(null);
                notifyClientError(null, error);
            }
        });
    }

    /**
     * Prefers the host activity, then the fragment's activity, then the application instance, so
     * string resources can still be loaded without a host.
     */
    private Context getContext() {

        if (this.activity != null) {
            return activity;
        } else if (this.fragment != null) {
            return fragment.getActivity();
        }

        return Application.getInstance();
    }

    private void notifyNoCredentials() {
        if (view != null) {
            view.onLoggedOut();
        }
    }

    /**
     * Success is reported through onUserError with a null exception; that null is what marks the
     * user as loaded.
     */
    private void notifyUserLoggedIn(User user) {
        if (view != null) {
            view.onUserError(user, null);
        }
    }


    /**
     * Stores the client in the session before notifying, and reports it through onClientError with
     * a null exception as the success case. A null client is stored and reported the same way.
     */
    private void notifyClientLoaded(Client client) {
        this.session.setClient(client);
        if (view != null) {
            view.onClientError(client, null);
        }
    }

    /**
     * A VolleyError is wrapped in VolleyErrorException; any other exception, such as a
     * FacebookException, or null, becomes the invalid-login dialog with the original as its cause.
     */
    private void notifyClientError(Client client, Exception error) {
        Exception exception;

        if (error instanceof VolleyError) {
            exception = new VolleyErrorException((VolleyError) error);
        } else {
            exception = new MessageDialog(
                    this.getContext().getString(R.string.dialog_invalid_login_message),
                    error
            );
        }

        if (view != null) {
            view.onClientError(client, exception);
        }
    }

    /**
     * A null error is replaced by the invalid-login dialog, so the view always receives an
     * exception here; non-null errors, raw VolleyErrors included, pass through unchanged.
     */
    private void notifyUserError(User user, Exception error) {

        if (error == null) {
            error = new MessageDialog(
                    this.getContext().getString(R.string.dialog_invalid_login_message)
            );
        }

        if (view != null) {
            view.onUserError(user, error);
        }
    }

    /**
     * Drops any cause and reports only the generic network-operation message; every caller passes
     * a null user.
     */
    private void notifyNetworkError(User user) {
        Exception error = new Exception(
                this.getContext().getString(R.string.network_operation_error));
        if (view != null) {
            view.onUserError(user, error);
        }
    }

    /**
     * An unexpired current Facebook access token is reused directly. Otherwise the Facebook login
     * screen is launched from the activity if one is set, else from the fragment, with an empty
     * permission list. Its result returns through onActivityResult, the CallbackManager and
     * facebookCallback, so onCreate must already have run.
     */
    public void loginWithFacebook() {
        AccessToken existingAccessToken = AccessToken.getCurrentAccessToken();
        if (existingAccessToken != null && !existingAccessToken.isExpired()) {
            signInWithFacebookToken(existingAccessToken.getToken());
        } else {
            // Go to the Facebook activity
            if (this.activity != null) {
                LoginManager.getInstance().logInWithPublishPermissions(activity, new ArrayList<String>());
            } else {
                LoginManager.getInstance().logInWithPublishPermissions(fragment, new ArrayList<String>());
            }
        }
    }

    /**
     * Exchanges the Facebook token for an API session. The Facebook SDK session is logged out
     * after either outcome, so the next loginWithFacebook finds no current access token and opens
     * the Facebook screen again.
     */
    private void signInWithFacebookToken(final String facebookToken) {

        if (view != null) {
            view.onFacebookLoginStarted();
        }

        UserSession.loginWithFacebook(facebookToken, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {
                LoginManager.getInstance().logOut();
                loadCurrentUser();

                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(Login) | Login with Facebook tapped",
                        new Object[] {"Error", false}
                );
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoginManager.getInstance().logOut();

                // A 401 hands the rejected token back to the view through onLoginRequired. Any
                // other error clears client and user and reports a dialog built from the Volley
                // error's own message.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {

                    if (view != null) {
                        view.onLoginRequired(facebookToken);
                    }

                } else {
                    MessageDialog message = new MessageDialog(error.getMessage(), error);
                    session.setClient(null);
                    UserSession.setUser(null);
                    notifyUserError(null, message);
                }

                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(Login) | Login with Facebook tapped",
                        new Object[] {"Error", true}
                );
            }
        });
    }

    /**
     * Fetches the current user only while a session exists, and otherwise reports onLoggedOut. On
     * success the user is stored, the cached client is cleared, and a client-service logout is
     * sent with both outcomes ignored. The view is then told through notifyUserLoggedIn. A failure
     * passes the raw VolleyError to notifyUserError.
     */
    public void loadCurrentUser() {
        if (UserSession.isLoggedIn()) {
            ApiManager.getInstance().getUserService().getUser(new Response.Listener<User>() {
                @Override
                public void onResponse(User user) {

                    // If current user loaded successfully, clear client and log out
                    UserSession.setUser(user);
                    session.setClient(null);

                    ApiManager.getInstance().getClientService().logOut(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void success) {
                            // No-op
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // No-op
                        }
                    });

                    notifyUserLoggedIn(user);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    notifyUserError(null, error);
                }
            });
        } else {
            notifyNoCredentials();
        }
    }

    /**
     * Reloads clients with both flags false.
     */
    public void refreshClients() {
        loadClients(false, false);
    }

    /**
     * onlyNew and acceptToS are passed to ClientRequest unchanged. Without a user session no
     * request is made and the view gets onLoggedOut.
     */
    public void loadClients(boolean onlyNew, boolean acceptToS) {

        if (UserSession.isLoggedIn()) {
            // Cancelling the earlier request keeps an older response from overwriting the client
            // after a newer call has started.
            if (clientsRequest != null) {
                clientsRequest.cancel();
            }

            clientsRequest = new ClientRequest(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    clientsRequest = null;

                    session.setClient(null);

                    // A 1xx status counts as a successful empty result and reports a null client
                    // with no error. Any other status, or no response at all, reports the
                    // server-data error dialog; for example a timeout with no networkResponse
                    // takes that error branch.
                    if (error.networkResponse != null && error.networkResponse.statusCode >= 100 && error.networkResponse.statusCode < 200) {
                        notifyClientLoaded(null);
                    } else {
                        // Send an error
                        MessageDialog errorMsg = new MessageDialog(
                                getContext().getString(R.string.server_data_error), error
                        );
                        if (view != null) {
                            view.onClientError(null, errorMsg);
                        }
                    }
                }

            }, new Response.Listener<GetClientsResponse>() {
                @Override
                public void onResponse(GetClientsResponse response) {
                    clientsRequest = null;
                    // Client alerts are stored before the client is reported, so both are already
                    // in the session when the view is notified.
                    session.setClientAlerts(response.getClientAlerts());
                    notifyClientLoaded(response.getClient());
                }
            }, onlyNew, acceptToS);

            clientsRequest.execute();
        } else {
            notifyNoCredentials();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registration must happen before loginWithFacebook launches the Facebook screen, or the
        // result would never reach facebookCallback.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host must forward its activity results here for Facebook login to complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Held as a field so onCreate registers this same instance. Success continues into
     * signInWithFacebookToken with the new token, cancel does nothing, and errors reach the view
     * as the invalid-login dialog through notifyClientError.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            handleFacebookResult(loginResult);
        }

        public void handleFacebookResult(LoginResult loginResult) {
            signInWithFacebookToken(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            // No-op
        }

        @Override
        public void onError(FacebookException exception) {
            notifyClientError(null, exception);

            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                    "(Login) | Login with Facebook tapped",
                    new Object[] {"Error", true}
            );
        }
    };

    @Override
    public void onDestroy() {
        // Clearing the reset listener lets reset requests still in flight finish without calling
        // back into a destroyed screen.
        setResetListener(null);
    }

    /**
     * Requests a fresh token, then creates an account from the Facebook token for the session
     * contact's site, with the fixed gender value "0". On success it signs in with the same
     * Facebook token, which follows the normal Facebook login path and loads the user.
     */
    public void signUpWithFacebook(final String facebookToken) {

        final String genderString = "0";

        final ApiManager apiManager = ApiManager.getInstance();

        apiManager.getTokenService().requestToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token complexToken) {
                final String siteId = session.getContact().getSiteid();

                apiManager.getClientService().createAccountFromFacebook(siteId, complexToken, genderString, facebookToken, new Response.Listener<ThirdPartyProviderSignUpModel>() {
                    @Override
                    public void onResponse(ThirdPartyProviderSignUpModel thirdPartyProviderSignUpModel) {
                        // Account created; now sign the user in
                        signInWithFacebookToken(facebookToken);

                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                                "(Registration) | Connected with Facebook to create a new account",
                                new Object[] {"Error", false}
                        );
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A 409 is reported as an already-linked account through
                        // onRegistrationError; other errors go through notifyClientError.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                            handleAlreadyLinked(error);
                        } else {
                            notifyClientError(null, error);
                        }

                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                                "(Registration) | Connected with Facebook to create a new account",
                                new Object[] {"Error", true}
                        );
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyClientError(null, error);
            }
        });
    }

    /**
     * Logs out of the Facebook SDK so a later loginWithFacebook starts fresh, and reports the
     * already-linked message with the original error as its cause.
     */
    private void handleAlreadyLinked(Exception error) {

        // Log out and notify that the user cannot connect
        LoginManager.getInstance().logOut();
        Exception exception = new MessageDialog(
                this.getContext().getString(R.string.account_create_from_facebook_signup_already_linked), error);

        if (view != null) {
            view.onRegistrationError(exception);
        }
    }

    /**
     * Runs only when a user is loaded; otherwise nothing is sent and the listener is never called.
     * The username given to the listener is read from the session user when the call succeeds,
     * because the response has no body.
     */
    public void requestUsername(final UsernameListener listener) {
        final String siteId = session.getContact().getSiteid();

        if (UserSession.getUser() != null) {
            ApiManager.getInstance().getClientService().requestUsername(siteId, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void aVoid) {
                    String username = UserSession.getUser().getUsername();
                    if (listener != null) {
                        listener.onUsername(username);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Exception exception = new MessageDialog(error.getMessage());
                    if (listener != null) {
                        listener.onError(exception);
                    }
                }
            });

        }
    }

    /**
     * Applies to the next failed username login; see the 401 handling in loginWithUsername.
     */
    public void setConversionEnabled(boolean enabled) {
        this.conversionEnabled = enabled;
    }

    public void setResetListener(ForgotPasswordListener listener) {
        resetListener = listener;
    }

    /**
     * With a loaded user the reset goes straight to the site reset call. Otherwise the name is
     * first checked with the session token. If found, it goes to the site reset; a 404 with
     * includeFallback goes to the forgot-password request; anything else passes the raw
     * VolleyError to the listener. For example, an unknown e-mail with includeFallback false ends
     * in onError with that 404.
     */
    public void requestPasswordReset(final String usernameOrEmail, final boolean includeFallback) {
        if (UserSession.getUser() != null) {
            resetPassword(usernameOrEmail);
        } else {
            ApiManager.getInstance().getClientService().checkUsername(usernameOrEmail, UserSession.getToken(), new Response.Listener<Void>() {
                @Override
                public void onResponse(Void aVoid) {
                    resetPassword(usernameOrEmail);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Username not found: fall back to the forgot-password request
                    if (includeFallback && error.networkResponse != null && error.networkResponse.statusCode == 404) {
                        sendForgotPassword(usernameOrEmail);
                    } else {
                        if (resetListener != null) {
                            resetListener.onError(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports failure in two ways: a transport error passes the VolleyError through, while a
     * response whose success flag is false becomes the invalid-email dialog. The dialog text is
     * loaded from the application instance rather than getContext.
     */
    private void sendForgotPassword(String usernameOrEmail) {
        forgotPasswordRequest = new ForgotPasswordRequest(usernameOrEmail, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                forgotPasswordRequest = null;
                if (resetListener != null) {
                    resetListener.onError(volleyError);
                }
            }
        }, new Response.Listener<BaseMindBodyResponse>() {
            @Override
            public void onResponse(BaseMindBodyResponse baseMindBodyResponse) {
                if (baseMindBodyResponse.isSuccess()) {
                    if (resetListener != null) {
                        resetListener.onSuccess();
                    }
                } else if (resetListener != null) {
                    // Reset not successful, send warning
                    Exception resetError = new MessageDialog(
                            Application.getInstance().getString(R.string.forgot_password_invalid_email)
                    );
                    resetListener.onError(resetError);
                }
            }
        });
        forgotPasswordRequest.execute();
    }

    /**
     * Uses the session contact's site id and the session token. Both outcomes go to resetListener,
     * and errors are passed on raw.
     */
    private void resetPassword(String usernameOrEmail) {
        String siteId = session.getContact().getSiteid();
        ApiManager.getInstance().getClientService().requestPasswordReset(siteId, usernameOrEmail, UserSession.getToken(), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                if (resetListener != null) {
                    resetListener.onSuccess();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (resetListener != null) {
                    resetListener.onError(error);
                }
            }
        });
    }

    /**
     * Receives the outcome of requestPasswordReset. onError gets either the raw Volley error or a
     * message dialog.
     */
    public interface ForgotPasswordListener {
        void onSuccess();
        void onError(Exception error);
    }

    /**
     * Receives the outcome of requestUsername; onError gets a MessageDialog built from the Volley
     * error's message.
     */
    public interface UsernameListener {
        void onUsername(String username);
        void onError(Exception error);
    }

    /**
     * Callbacks to observe client login status
     */
    public interface LoginView {

        /**
         * Called when a converted user is logged in with a non e-mail username
         * @param user Converted user
         * @param password Password of the converted account
         */
        void onUserLoggedIn(User user, String password);

        /**
         * Called when a user needs to be converted
         * @param username Username of the account to convert
         * @param password Password of the account to convert
         * @param engageUser EngageUser schema representing this account
         */
        void onConversionRequired(String username, String password, EngageUser engageUser);

        /**
         * Called when the username is taken by another user
         * @param username Username that is taken, or null if unknown
         */
        void onUsernameTaken(String username);

        /**
         * Called when the account conversion requires further user input
         */
        void onEngageConversionRequired(String email, String password, EngageUser engageUser);

        /**
         * Called when the Facebook token could not sign in and a login is required
         * @param facebookToken Facebook token that was rejected
         */
        void onLoginRequired(String facebookToken);

        /**
         * Called when the user could not be converted.
         * @param username Username that couldn't be converted
         * @param password User's password
         */
        void onCredentialsRequired(String username, String password);

        /**
         * Called when the current client is loaded
         * @param client Currently logged in client
         * @param e Error from getting client data
         */
        void onClientError(Client client, Exception e);

        /**
         * Called when the current signed-in user is loaded or could not be loaded
         * @param e Error from getting user data
         */
        void onUserError(User user, Exception e);

        /**
         * Called when no user is logged in and no credentials are available
         */
        void onLoggedOut();

        /**
         * Called when a username login starts
         */
        void onLoginStarted();

        /**
         * Called when a Facebook login starts
         */
        void onFacebookLoginStarted();

        /**
         * Called when an account could not be created
         */
        void onRegistrationError(Exception exception);
    }
}
