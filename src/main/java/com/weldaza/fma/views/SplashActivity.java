/*
 * Runs app start-up. It reads launch extras from a notification, a check-in alarm or a review
 * prompt, asks once for push permission, checks that this app build is enabled, loads the initial
 * gym data and then routes to the next screen. Each onResume starts the chain
 * checkNotificationPermission, checkApiUserEnabled, loadInitData, handleInitResponse, then
 * continueWithGym. That last step either goes to SessionPresenter.loadGym, whose onSessionLoaded
 * shows a disabled screen or calls LoginPresenter.signInSaved, or goes straight to
 * navigateToNextScreen; onSessionReady also ends there. Both presenters report back through the
 * view callbacks below, and network failures show a dialog whose button closes the activity.
 */
package com.weldaza.fma.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.network.api.requests.AndroidEnabledRequest;
import com.weldaza.fma.network.api.requests.InitRequest;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.domain.view.SessionPresenter;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.AppVisibility;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.dialogs.PasswordDialogFragment;
import com.weldaza.fma.views.fragments.MyClassesBaseFragment;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.NotificationsFragment;
import com.weldaza.realfc.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.EngageUser;
import com.mindbodyonline.domain.Token;
import com.mindbodyonline.domain.User;

public class SplashActivity extends FMAActivity implements
        LoginPresenter.LoginView, SessionPresenter.SessionPresenterView {

    /**
     * Key in the "FMAPref" preferences. Once it is true, the permission prompt is skipped on later
     * launches.
     */
    private static final String FIRST_TIME_NOTIFICATION_PERMISSION = "SplashActivity.FIRST_TIME_NOTIFICATION_PERMISSION";
    /**
     * Preference key handed to the do-not-show-again dialog used by showNotificationWarning.
     */
    public static final String DONT_SHOW_AGAIN_PREF = "SplashActivity.DONT_SHOW_AGAIN_PREF";

    /**
     * The application's SessionManager, which holds the gym list, the selected gym id, gym info
     * and the client for the rest of start-up.
     */
    private SessionManager gymStore;
    /**
     * Both requests are kept as fields so that onPause can cancel whichever one has been started.
     */
    private AndroidEnabledRequest apiUserEnabledRequest;
    private InitRequest initDataRequest;
    private DialogHelper dialogHelper;

    /**
     * Flipped at the start of every watermark animation. Its value after the flip decides whether
     * the watermark ends up GONE or VISIBLE.
     */
    private boolean watermarkHidden = false;
    private ImageView watermark;

    private View splashScreen;
    private Button continueButton;

    /**
     * Set only when the launch came from a notification tap. If it is non-null, navigation goes to
     * NotificationsFragment once a gym is selected.
     */
    private String notificationMessage;

    // Launched from a check in action
    private Visit checkInVisit;

    // Launched from a review action
    private String startAction;
    /**
     * Deserialized only when startAction is "visitReview", otherwise it stays null.
     * navigateToNextScreen reads it only behind that same string check.
     */
    private ReviewEvent reviewEvent;

    /**
     * Both presenters are created in onCreate and stopped in onPause.
     */
    private LoginPresenter loginPresenter;
    private SessionPresenter registrationPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash layout is inflated into the base activity's content container, not set as the
        // whole content view.
        getLayoutInflater().inflate(R.layout.activity_splash_page, getContentContainer());
        splashScreen = findViewById(R.id.splash_screen);
        continueButton = (Button) findViewById(R.id.continue_button);
        watermark = (ImageView) findViewById(R.id.watermark);

        gymStore = getApp().getSessionManager();
        watermark.setColorFilter(ContextCompat.getColor(this, R.color.watermarkColor), PorterDuff.Mode.MULTIPLY);
        dialogHelper = new DialogHelper(this);

        final Bundle intentBundle = getIntent().getExtras();
        // A plain launch has no extras, so the notification message, check-in visit and start
        // action all stay null and navigation takes the default route.
        if  (intentBundle != null) {
            notificationMessage = intentBundle.getString("com.weldaza.fma.GCM.EXTRA_MESSAGE");

            if (notificationMessage != null) {
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Notifications) | Tapped through notification");
            }

            checkInVisit = intentBundle.getParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN");

            startAction = intentBundle.getString("StartAction");
            if ("visitReview".equals(startAction)) {
                reviewEvent = EventSerializer.deserialize(intentBundle.getString("ReviewEvent"), ReviewEvent.class);
            }
        }

        // The button becomes visible only from onSessionLoaded when the gym has Android access
        // turned off. It slides the watermark away and then opens gym selection.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                animateWatermark(false, new Runnable() {
                    @Override
                    public void run() {
                        AppNavigator.openGymSelection(SplashActivity.this);
                    }
                });
            }
        });
        ViewStyler.setButtonColor(continueButton, ContextCompat.getColor(this, R.color.primaryAction));

        // Each presenter receives savedInstanceState. This activity is the view for both, and for
        // LoginPresenter it is also passed as the second listener.
        loginPresenter = new LoginPresenter(gymStore, this, this);
        loginPresenter.onCreate(savedInstanceState);
        registrationPresenter = new SessionPresenter(gymStore, this);
        registrationPresenter.onCreate(savedInstanceState);

        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                "(Application) | Launched application",
                "App_Version",
                "4.0.1");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (notificationMessage != null) {
            AnalyticsTracker.getInstance().trackEvent("LaunchedFromNotification");
        }

        // While the activity is in front, every task completion that UserSession reports clears
        // the stored client. onPause removes the callback by passing null.
        UserSession.setTaskCallback(new TaskCallback<String>() {
            @Override
            public void onTaskComplete(String message) {
                gymStore.setClient(null);
            }
        });

        // Start-up restarts from the permission step on every resume, and onPause cancels any
        // requests it had in flight.
        checkNotificationPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result for this request code shows the disabled-notifications warning, and
        // dismissing that warning continues start-up. Any other request code goes to the base
        // class.
        switch (requestCode) {
            case 6293107:
                if (resultCode == Activity.RESULT_CANCELED) {
                    showNotificationWarning(R.string.gcm_disabled_notifications);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * The dismiss listener continues with checkApiUserEnabled, so a warning delays launch but does
     * not end it.
     */
    private void showNotificationWarning(int stringId) {
        dialogHelper.showDoNotShowAgainDialog(R.string.sorry, stringId, DONT_SHOW_AGAIN_PREF,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        checkApiUserEnabled();
                    }
                }
        );
    }

    private void checkNotificationPermission() {
        // When Play Services are unavailable, checkPlayServices has already shown a warning whose
        // dismissal continues start-up, so this method does nothing more.
        if (checkPlayServices()) {
            final User user = UserSession.getUser();
            // An empty id is used when no user is signed in.
            final String userId = user != null ? String.valueOf(user.getId()) : "";
            final SharedPreferences prefs = getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
            if (!prefs.getBoolean(FIRST_TIME_NOTIFICATION_PERMISSION, false)) {
                dialogHelper.showNotificationPermissionDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored whichever button is pressed, so the prompt appears at
                        // most once.
                        prefs.edit().putBoolean(FIRST_TIME_NOTIFICATION_PERMISSION, true).apply();
                        // Holds the value saved under the notification preference key: true for
                        // the positive button, false for any other button.
                        boolean updateAmplitude = true;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                AnalyticsTracker.getInstance().trackEvent("PushNotificationAccepted");
                                AppVisibility.updatePushRegistration(SplashActivity.this, userId, true);
                                break;
                            default:
                                AnalyticsTracker.getInstance().trackEvent("PushNotificationDenied");
                                updateAmplitude = false;
                                AppVisibility.unregisterPush(SplashActivity.this);
                                break;
                        }

                        PreferenceManager.getDefaultSharedPreferences(SplashActivity.this)
                                .edit().putBoolean(getString(R.string.preference_key_notification), updateAmplitude).apply();
                        checkApiUserEnabled();
                    }
                });
            } else {
                // On later launches there is no prompt. Push registration is updated with false as
                // the last argument, unlike the true passed when the prompt is accepted, and
                // start-up continues.
                AppVisibility.updatePushRegistration(this, userId, false);
                checkApiUserEnabled();
            }
        }
    }

    /**
     * Asks the server whether this build, identified by versionCode, is enabled. A false answer is
     * turned into a local InitResponse with status API_USER_DISABLED, so handleInitResponse shows
     * the closing dialog. A true answer continues to loadInitData. Either outcome, including
     * failure, clears the stored gym info first.
     */
    private void checkApiUserEnabled() {
        apiUserEnabledRequest = new AndroidEnabledRequest(AppFlags.baseUrl, Application.versionCode,
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean enabled) {
                        if (!enabled) {
                            InitResponse initResponse = new InitResponse();
                            initResponse.setStatus(InitResponse.Status.API_USER_DISABLED);
                            gymStore.setGymInfo(null);
                            handleInitResponse(initResponse);
                        } else {
                            loadInitData();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        gymStore.setGymInfo(null);
                        handleError(error);
                    }
                });

        apiUserEnabledRequest.execute();
    }

    /**
     * Fetches the initial data and hands it to handleInitResponse. The stored gym info is cleared
     * on success and on failure, and failures go to the closing network dialog.
     */
    private void loadInitData() {
        initDataRequest = new InitRequest(AppFlags.baseUrl,
                new Response.Listener<InitResponse>() {
                    @Override
                    public void onResponse(InitResponse response) {
                        gymStore.setGymInfo(null);
                        handleInitResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        gymStore.setGymInfo(null);
                        handleError(error);
                    }
                });

        initDataRequest.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both requests may be null, because each is created only once start-up reaches its step.
        if (apiUserEnabledRequest != null) {
            apiUserEnabledRequest.cancel();
        }

        if (initDataRequest != null) {
            initDataRequest.cancel();
        }

        loginPresenter.onDestroy();
        registrationPresenter.onDestroy();

        // Unregisters the callback set in onResume so that no UserSession task clears the client
        // while the activity is paused.
        UserSession.setTaskCallback(null);
    }

    /**
     * Stores the gym list and then branches on the status. With exactly one gym, that gym's id
     * becomes the selected gym. With many gyms, whatever id is already stored is kept. Both cases
     * go on to continueWithGym. NO_GYMS_AVAILABLE only swaps in the blocked-user background, and
     * start-up stops there. Other statuses do nothing.
     */
    protected void handleInitResponse(InitResponse response) {
        final SessionManager gymStore = SessionManager.getInstance(this);
        gymStore.setGyms(response.getGyms());

        switch (response.getStatus()) {
            case HAS_EXACTLY_A_GYM:
                // Reads the first entry, assuming the list is non-empty whenever this status is
                // returned.
                final String gymId = response.getGyms().get(0).getId();
                this.gymStore.setGymId(gymId);
                continueWithGym();
                break;

            case HAS_MANY_GYMS:
                continueWithGym();
                break;

            case API_USER_DISABLED:
                MessageDialog message = new MessageDialog(getString(R.string.dialog_api_user_disabled_message));
                dialogHelper.showErrorDialog(message, createFinishListener());
                break;

            case NO_GYMS_AVAILABLE:
                splashScreen.setBackgroundResource(R.drawable.blocked_user);
                break;

            default:
                break;
        }
    }

    /**
     * With a selected gym, its session is loaded and the result comes back through onSessionLoaded
     * or onError. Without one, navigation goes directly to gym selection.
     */
    private void continueWithGym() {
        String gymId = gymStore.getGymId();
        if (gymId != null) {
            registrationPresenter.loadGym(gymId);
        } else {
            navigateToNextScreen();
        }
    }

    /**
     * Geofences are registered only when fine location permission has already been granted.
     * Otherwise no registration broadcast is sent.
     */
    private void navigateToNextScreen() {
        if (ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // Register geofences when the location permission is granted.
            sendBroadcast(new Intent(GeofenceRegistrationReceiver.ACTION_REGISTER));
        }

        animateWatermark(false, new Runnable() {
            @Override
            public void run() {
                // Routes are checked in this order: no gym goes to gym selection, a notification
                // goes to notifications, a check-in alarm goes to MyClassesBaseFragment with the
                // visit, a review launch goes to MyClassesFragment, and anything else goes to the
                // default screen. The review route needs a signed-in user whose id and session
                // master location id both match the event. For example, a review event for another
                // user falls through to the default screen.
                if (gymStore.getGymId() == null) {
                    AppNavigator.openGymSelection(SplashActivity.this);
                } else if (notificationMessage != null) {
                    AppNavigator.openFragment(SplashActivity.this,
                            NotificationsFragment.class.getName());
                } else if (checkInVisit != null) {
                    Bundle args = new Bundle();
                    args.putParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN", checkInVisit);
                    AppNavigator.openFragment(getApplication(), MyClassesBaseFragment.class.getName(), args);
                } else if ("visitReview".equals(startAction)
                        && UserSession.getUser() != null
                        && UserSession.getUser().getId() == reviewEvent.getUserId()
                        && Application.getInstance().getSessionManager().getMasterLocationId() == reviewEvent.getMasterLocationId()) {
                    Bundle args = new Bundle();
                    args.putString("ReviewEvent", EventSerializer.serialize(reviewEvent));
                    AppNavigator.openFragment(getApplication(), MyClassesFragment.class.getName(), args);
                } else {
                    AppNavigator.openFragment(getApplication(), null);
                }
            }
        });
    }

    /**
     * The exception type is ignored. Every error shows the same network dialog, and its button
     * closes the activity.
     */
    protected void handleError(Exception error) {
        dialogHelper.showNetworkErrorDialog(createFinishListener());
    }

    private DialogInterface.OnClickListener createFinishListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
    }

    /**
     * Returns false when Play Services are missing. A user-resolvable problem shows the disabled
     * warning, and anything else shows the unsupported warning. Both warnings continue start-up
     * when dismissed.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                showNotificationWarning(R.string.gcm_disabled_notifications);
            }
            else {
                showNotificationWarning(R.string.gcm_unsupported_notifications);
            }
            return false;
        }

        return true;
    }

    @Override
    public void onClientError(Client client, Exception error) {
        // A client error does not stop start-up. The session is refreshed instead.
        registrationPresenter.refresh();
    }

    @Override
    public void onLoginStarted() {
        // No-op.
    }

    @Override
    public void onUserLoggedIn(final User user, final String password) {
        // Shows the new username. The login with that username and the same password starts only
        // after the dialog is confirmed.
        dialogHelper.showConfirmDialog(getString(R.string.conversion_success_title),
                getString(R.string.conversion_username_created_email, user.getUsername()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loginPresenter.login(user.getUsername(), password);
                    }
                });
    }

    @Override
    public void onCredentialsRequired(String username, String password) {
        // There is a single continue button, and pressing it resets to a signed-out session
        // through onLoggedOut.
        SparseArray<CharSequence> buttons = DialogHelper.buildButtonArray(
                getString(R.string.button_continue), null, null);

        dialogHelper.showDefaultDialog(getString(R.string.username_email_address_donotexist_title),
                getString(R.string.username_email_address_donotexist), buttons,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onLoggedOut();
                    }
                });
    }

    @Override
    public void onUsernameTaken(String accountId) {
        // With no account id, a simple dialog is shown. Otherwise the fragment dialog is shown.
        // Both end in onLoggedOut.
        if (accountId == null) {
            dialogHelper.showDialog(R.string.dialog_account_already_exists_username_title,
                    R.string.dialog_account_already_exists_username_message,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onLoggedOut();
                        }
                    });
        } else {
            DialogHelper.showFragmentDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onLoggedOut();
                }
            }, true);
        }
    }

    @Override
    public void onUserError(User user, Exception error) {
        // With an error, the flow matches onLoggedOut: fetch a fresh token, drop the user and
        // refresh the session. Without an error, only the clients are reloaded.
        if (error != null) {
            ApiManager.getInstance().getTokenService().requestToken(
                    new Response.Listener<Token>() {
                        @Override
                        public void onResponse(Token token) {
                            UserSession.setUser(null);
                            UserSession.setToken(token);

                            registrationPresenter.refresh();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(error);
                        }
                    });
        } else {
            loginPresenter.refreshClients();
        }
    }

    @Override
    public void onLoggedOut() {
        // Gets a new token before the stored user is cleared and the session refreshed. If the
        // token request fails, the closing network dialog is shown.
        ApiManager.getInstance().getTokenService().requestToken(
                new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        UserSession.setUser(null);
                        UserSession.setToken(token);
                        registrationPresenter.refresh();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(error);
                    }
                });

    }

    @Override
    public void onConversionRequired(final String username,
            final String password,
            final EngageUser engageUser) {
        // The upgrade needs two confirmations. Declining the first dialog asks again, and only a
        // second decline signs the user out. Each dialog is dismissed before its choice is acted
        // on.
        DialogHelper.showAccountUpgradeDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        loginPresenter.convertAccount(username, password, engageUser);
                        break;
                    default:
                        // Ask a second time before declining the upgrade.
                        SparseArray<CharSequence> buttons = DialogHelper.buildButtonArray(
                                getString(R.string.account_upgrade_decline_title),
                                getString(R.string.account_upgrade_accept_title), null);
                        dialogHelper.showConfirmDialog(getString(R.string.dialog_are_you_sure_title),
                                getString(R.string.account_upgrade_prompt_second_time), buttons,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface secondDialog, int secondWhich) {
                                        secondDialog.dismiss();
                                        switch (secondWhich) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                loginPresenter.convertAccount(username, password, engageUser);
                                                break;
                                            default:
                                                onLoggedOut();
                                                break;
                                        }
                                    }
                                });
                        break;
                }
            }
        });
    }

    @Override
    public void onLoginRequired(String username) {
        // No-op
    }

    @Override
    public void onRegistrationError(Exception error) {
        // No-op
    }

    @Override
    public void onFacebookLoginStarted() {
        // No-op
    }

    @Override
    public void onEngageConversionRequired(final String username,
            final String password,
            final EngageUser engageUser) {
        // The positive button takes the newly entered password, sets it on the user and converts
        // with it. Negative or any other button dismisses the dialog and signs out.
        PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
        passwordDialog.setListener(new PasswordDialogFragment.PasswordListener() {
            @Override
            public void onButtonClicked(DialogFragment dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String newPassword = ((PasswordDialogFragment) dialog).getPassword().toString();
                        engageUser.setPassword(newPassword);
                        loginPresenter.convertAccount(username, newPassword, engageUser);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        onLoggedOut();
                        break;
                    default:
                        dialog.dismiss();
                        onLoggedOut();
                }
            }
        });
        passwordDialog.show(getSupportFragmentManager(), "UpdatePasswordFragmentDialog");
    }

    /**
     * The boolean chooses the direction: true slides in, false slides out. The same false is
     * passed on as the speed flag, so both current callers get a medium-speed slide-out.
     * onFinished runs only after the animation ends, so navigation waits for the slide.
     */
    private void animateWatermark(boolean immediately, final Runnable onFinished) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                watermarkHidden = !watermarkHidden;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no-op
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is set only at the end. After a slide-out, the flag flipped from
                // false to true hides the watermark.
                watermark.setVisibility(watermarkHidden ? View.GONE : View.VISIBLE);
                if (onFinished != null) {
                    onFinished.run();
                }
            }
        };

        if (immediately) {
            slideWatermarkIn(watermark, false, listener);
        } else {
            slideWatermarkOut(watermark, false, listener);
        }
    }

    private void slideWatermarkIn(View view, boolean immediately, Animation.AnimationListener listener) {
        Resources res = getResources();
        // Starts twice the view's height below its place and eases up to rest. For example, a 100
        // px view starts 200 px lower.
        TranslateAnimation animator = new TranslateAnimation(0, 0, view.getHeight()*2, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        // The immediate case lasts 1 ms. Otherwise the system's medium animation time is used.
        animator.setDuration(immediately ? 1 : res.getInteger(android.R.integer.config_mediumAnimTime));
        animator.setAnimationListener(listener);
        view.startAnimation(animator);
    }

    private void slideWatermarkOut(View view, boolean immediately, Animation.AnimationListener listener) {
        Resources res = getResources();
        // Mirrors the slide-in, moving from rest down to twice the view's height.
        TranslateAnimation animator = new TranslateAnimation(0, 0, 0, view.getHeight()*2);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(immediately ? 1 : res.getInteger(android.R.integer.config_mediumAnimTime));
        animator.setAnimationListener(listener);
        view.startAnimation(animator);
    }

    @Override
    public void onSessionLoaded(SessionManager sessionManager) {
        // Missing gym info, missing settings, or settings with Android turned off all lead to the
        // disabled background. In that case the selected gym is cleared and the continue button is
        // shown. Otherwise sign-in with saved credentials starts.
        GymInfo gymInfo = sessionManager.getGymInfo();
        if (gymInfo == null || gymInfo.getSettings() == null || !gymInfo.getSettings().isAndroidEnabled()) {
            splashScreen.setBackgroundResource(R.drawable.android_disabled);
            sessionManager.setGymId(null);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            loginPresenter.signInSaved();
        }
    }

    @Override
    public void onSessionReady(SessionManager sessionManager) {
        // The session is fully set up, so routing can begin.
        navigateToNextScreen();
    }

    @Override
    public void onError(Exception e) {
        // Presenter errors get the same closing network dialog as request failures.
        handleError(e);
    }

}
