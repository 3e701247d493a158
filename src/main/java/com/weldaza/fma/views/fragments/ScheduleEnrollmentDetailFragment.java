/*
 * Shows one scheduled enrollment's details, lets the user book it, add it to the device calendar
 * or share it, and reacts to the enrollment result. Booking goes from bookEnrollment to the
 * presenter's enroll call, which reports back through onEnrolled, onError, onSkipped,
 * onEditProfileRequired or onNotVerified; every one of these first dismisses the progress dialog
 * that bookEnrollment opened. Guests are sent to login first, and a successful login result starts
 * booking again. Calendar and location permission results come back through
 * onRequestPermissionsResult. When a permission is denied, a flag is stored in the fragment
 * arguments, and the next onResume reads it and pops the fragment.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.domain.view.EnrollmentPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ShareHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.detail.ClassDetailBinder;
import com.weldaza.fma.views.dialogs.SelfDismissDialog;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.data.services.UserSession;

import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

/**
 * The fragment acts as its own enrollment view and as the booking callback, so the presenter built
 * in onCreate gets this instance for both roles. It requires the host activity to be a
 * MainNavigationActivity, because several lifecycle methods cast getActivity() to that type
 * without checking.
 */
public class ScheduleEnrollmentDetailFragment extends BaseFragment implements EnrollmentPresenter.EnrollmentView, ClassBookingContract.BookingCallback  {

    /**
     * Argument and saved-state keys. The two ARG_ values are read once in onCreate and then
     * removed. SAVED_ENROLLMENT carries the schedule across recreation.
     */
    private final static String ARG_AUTO_SIGN_UP = "ScheduleEnrollmentDetail.ARG_AUTO_SIGN_UP";
    private final static String ARG_ENROLLMENT = "ScheduleEnrollmentDetail.ARG_ENROLLMENT";
    private final static String SAVED_ENROLLMENT = "ScheduleEnrollmentDetail.SAVED_ENROLLMENT";
    /**
     * Fragment tag for the checkout success dialog, used both to look up an existing dialog and to
     * show a new one in the child fragment manager.
     */
    private final static String CHECKOUT_SUCCESS_TAG = "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG";

    /**
     * Either built in onCreate or put back by restoreState. It keeps loading state across pause
     * and resume, and onResume checks that state.
     */
    private EnrollmentPresenter presenter;
    private ClassDetailBinder classDetailView;
    private TextView detailText;
    private Button actionButton;
    private SessionManager sessionManager;
    /**
     * Set from the arguments on first creation and from saved state afterwards. bindDetails and
     * shareSchedule use it without a null check.
     */
    private ClassSchedule schedule; // Internal var for schedule instance
    /**
     * When true, onResume books without the user tapping. onEnrolled resets it to false after each
     * result, and it also turns off the web checkout offer. It is not written to the saved state.
     */
    private boolean autoSignUp = false;

    /**
     * The arguments are removed once read, so a later recreation does not replay the auto sign-up.
     * Because of that, the schedule must then come from savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve arguments and delete them; they only concern one-time events
        Bundle args = getArguments();
        if (args != null) {
            // ARG_AUTO_SIGN_UP is only read when an enrollment argument is present. With no
            // enrollment argument, autoSignUp stays false.
            if (args.containsKey(ARG_ENROLLMENT)) {
                schedule = args.getParcelable(ARG_ENROLLMENT);
                args.remove(ARG_ENROLLMENT);

                autoSignUp = args.getBoolean(ARG_AUTO_SIGN_UP);
                args.remove(ARG_AUTO_SIGN_UP);
            }
        }

        // Restore instance state if any
        if (savedInstanceState != null) {
            // Saved state wins over the arguments, so a recreated fragment shows the schedule it
            // was last saved with.
            schedule = savedInstanceState.getParcelable(SAVED_ENROLLMENT);
        }

        sessionManager = getApp().getSessionManager();

        // A presenter already set by restoreState before onCreate is kept, so an in-flight
        // enrollment survives recreation.
        if (presenter == null) {
            presenter = new EnrollmentPresenter(this, sessionManager, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view and hooks the share button into the host's custom action bar view.
        // onResume and onPause show and hide that custom view.
        View v = inflater.inflate(R.layout.fragment_schedule_enrollment_detail, container, false);

        classDetailView = new ClassDetailBinder(this, v);
        detailText = (TextView) v.findViewById(R.id.class_detail);
        actionButton = (Button) v.findViewById(R.id.class_button);

        // Style up the detail label
        v.findViewById(R.id.class_detail_background).setBackgroundDrawable(new ColorDrawable(
                ColorUtils.withAlpha(ContextCompat.getColor(getActivity(), R.color.classDetailTextBackground), 0.8f)));

        // The custom action bar layout is set here on every view creation, so the share button
        // listener is bound to the freshly inflated action bar view each time.
        MainNavigationActivity mainActivity = (MainNavigationActivity)getActivity();
        mainActivity.setActionBarCustomViewRes(R.layout.schedule_detail_custom_navigation);
        IconTextView shareButton = (IconTextView) mainActivity.getActionBarCustomView().findViewById(R.id.schedule_share);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSchedule();
            }
        });

        // Style up the button
        ViewStyler.setButtonColor(actionButton,
                ContextCompat.getColor(getContext(), R.color.successAction));

        return v;
    }

    /**
     * Handles, in order: a pending pop request, presenter restart, rebinding, progress restore,
     * returns from checkout, and then any pending auto sign-up.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check if fragment needs to pop itself
        Bundle args = getArguments();
        // The pop flag is set by a denied calendar or location permission. The permission result
        // arrives before the fragment resumes, so it is seen here.
        if (args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean shouldPop = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            if (shouldPop) {
                MainNavigationActivity mainActivity = (MainNavigationActivity)getActivity();
                mainActivity.popBackStackAndRefresh();
            }
            // Returns whether or not it popped, so none of the later resume work runs while the
            // flag is being consumed.
            return;
        }

        // Fetched again on each resume because bookEnrollment reads isGuest from this reference.
        sessionManager = getApp().getSessionManager();
        presenter.onStart();
        presenter.setListener(this);

        // The dismiss listener is passed on every resume, so a dialog found under
        // CHECKOUT_SUCCESS_TAG still starts booking when it closes. That holds even after the
        // fragment is recreated.
        SelfDismissDialog checkoutDialog = UiHelper
                .getOrCreateCheckoutSuccessDialog(
                        getChildFragmentManager(), CHECKOUT_SUCCESS_TAG,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                bookEnrollment();
                            }
                        });

        // Rebinding on each resume refreshes the button setup and enabled state from the current
        // gym settings and schedule.
        bindDetails();

        MainNavigationActivity mainActivity = (MainNavigationActivity)getActivity();
        mainActivity.showActionBarCustomView();

        // onPause dismissed the progress dialog, so an enrollment still running gets its dialog
        // back. Result handling is skipped until the presenter finishes.
        if (presenter.isLoading()) {
            getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
        } else {
            // Check if we are returning from checkout to auto-sign up
            int requestCode = mainActivity.getFragmentResult();
            // The stored result is reset to 0 before acting, so the same result never triggers
            // twice. For example, 4095 just re-arms autoSignUp and booking runs further down.
            if (requestCode == 4095) {
                mainActivity.setFragmentResult(0);
                autoSignUp = true;  // Signal to start the process again as a retry
            } else if (requestCode == 555) {
                mainActivity.setFragmentResult(0);
                autoSignUp = true;  // Set the flag to auto sign up
                // The 555 branch shows the success dialog and returns. Booking then starts from
                // that dialog's dismiss listener instead of the autoSignUp check below.
                checkoutDialog.show(getChildFragmentManager(), CHECKOUT_SUCCESS_TAG);
                // Return now so that the autoSignUp flag will not get processed until
                // the success dialog gets dismissed.
                return;
            }

            // Handle auto sign up
            if (autoSignUp) {
                // Runs for an auto sign-up requested through the arguments, or for a retry set by
                // the 4095 branch.
                bookEnrollment();
            }
        }
    }

    /**
     * Dismissing the progress dialog here pairs with the isLoading check in onResume. Hiding the
     * custom view keeps the share button off other screens.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop the presenter
        getDialogHelper().dismissProgressDialog();
        presenter.onStop();

        MainNavigationActivity mainActivity = (MainNavigationActivity)getActivity();
        mainActivity.hideActionBarCustomView();
    }

    /**
     * Only the schedule is saved. The presenter is carried by saveState and restoreState instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the schedule object
        outState.putParcelable(SAVED_ENROLLMENT, schedule);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only the login request code is handled. Any other request code or a non-OK result does
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainNavigationActivity mainActivity = (MainNavigationActivity)getActivity();

        switch(requestCode) {
            // Matches the code passed to openLoginForResult in bookEnrollment. After login, the
            // menu is refreshed and booking starts again. This time isGuest is expected to be
            // false, so the request goes to the presenter.
            case 47806: {
                // Returning from the login request
                if (resultCode == Activity.RESULT_OK) {
                    View v = getView();
                    if (v != null) {
                        Snackbar.make(v, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
                    }
                    // Update the menu
                    mainActivity.populateMenu();

                    // Continue with booking
                    bookEnrollment();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both handled codes match the codes passed to requestPermissions in this fragment. A grant
     * runs the pending action, and a denial sets the pop flag that onResume consumes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, which a cancelled request can return, counts as denied.
        boolean access_granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            case 273: {
                // Calendar access
                if (access_granted) {
                    // The schedule comes from the arguments, where addToCalendarWithPermission
                    // stored it before asking for the permission.
                    addToCalendarWithPermission(getArguments().<ClassSchedule>getParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT"));
                } else {
                    Bundle args = getArguments();
                    if (args == null) {
                        args = new Bundle();
                        setArguments(args);
                    }

                    // Marks the fragment to pop itself on the next onResume instead of staying
                    // after a refused calendar request.
                    args.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                }
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(Permissions)",
                        "Calendar permission accepted",
                        access_granted);
                break;
            }
            // Location code 171 is requested from the success dialog in onEnrolled.
            case 171: {
                // Location access: only send if the user has allowed the permission,
                // send the broadcast to the geofence estimation service
                if (access_granted) {
                    // Unlike the direct path in onEnrolled, the grant path here sends the
                    // broadcast without popping back.
                    sendGeofenceBroadcast();
                } else {
                    // User declined to give permission, flag the fragment to pop itself
                    Bundle args = getArguments();
                    if (args == null) {
                        args = new Bundle();
                        setArguments(args);
                    }

                    // Reuses the same pop flag key as the calendar case, so onResume treats both
                    // denials the same way.
                    args.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                }

                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(Permissions)",
                        "Geofence permission accepted",
                        access_granted);
                // falls through to the default handling
            }
            default:
                // The location case falls through to here, so the superclass also receives 171
                // results. Code 273 does not reach it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Builds the share intent from the current schedule and records a sharing analytics event. It
     * is also called from the success dialog's dismissal listener.
     */
    private void shareSchedule() {
        Intent intent = ShareHelper.createShareIntent(getActivity(), schedule);
        startActivity(intent);

        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Sharing) | WorkshopEnrollment shared");
    }

    /**
     * Fills the class header and the detail text, sets up the action button, and then applies the
     * availability state. A null availability flag counts as unavailable.
     */
    private void bindDetails() {
        GymSettings gymSettings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();

        classDetailView.bindSchedule(schedule, gymSettings);

        ClassDescription classDesc = schedule.getClassDescription();
        // Used last in this method, so setButtonsEnabled decides the final enabled state of the
        // action button after setupBookingButton has set it.
        boolean available = schedule.getIsAvailable() != null && schedule.getIsAvailable();

        // Location, prerequisites and description
        SpannableStringBuilder txtBuilder = new SpannableStringBuilder();
        // The location line ends with a newline. A later section then adds its own blank line only
        // when some text is already in the builder.
        Location location = schedule.getLocation();
        if (location != null) {
            txtBuilder.append(Html.fromHtml(
                    getString(R.string.class_location, location.getName()))).append("\n");

        }

        // Prerequisites are appended only when the builder already holds text.
        if (txtBuilder.length() > 0 && classDesc != null) {
            if (!StringUtils.isEmpty(classDesc.getPrereq())) {
                txtBuilder.append("\n");
                txtBuilder.append(Html.fromHtml(String.format("<b>%1$s</b>",
                        getString(R.string.prerequisiteNotesTitle))));
                txtBuilder.append("\n");
                txtBuilder.append(Html.fromHtml(classDesc.getPrereq()));
                txtBuilder.append("\n");
            }
        }

        // Separates any text written so far from the description block with one blank line. With
        // no location and no prerequisites, nothing is added, so the description starts at the
        // top.
        if (txtBuilder.length() > 0) {
            txtBuilder.append("\n");
        }

        if (classDesc != null) {
            if (!StringUtils.isEmpty(classDesc.getDescription())) {
                txtBuilder.append(Html.fromHtml(String.format("<b>%1$s</b>",
                        getString(R.string.classDescriptionTitle))));
                txtBuilder.append("\n");
                txtBuilder.append(Html.fromHtml(classDesc.getDescription()));

                // For clickable (hyperlinks)
                detailText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // The link movement method is set only when a description exists, so HTML links in it can
        // be tapped.
        detailText.setText(txtBuilder);

        setupBookingButton(schedule);

        // Handle enabled/disabled states of views
        setButtonsEnabled(available);
    }

    // Toggle the enabled state of the interface
    private void setButtonsEnabled(boolean enabled) {
        // Turns the header profile, the detail text and the action button on or off together from
        // one availability flag.
        classDetailView.setProfileEnabled(enabled);
        detailText.setEnabled(enabled);
        actionButton.setEnabled(enabled);
    }

    // Manage booking button for workshop enrollment
    private void setupBookingButton(final ClassSchedule classSchedule) {
        // Null Boolean settings count as false. That means a missing workshop sign-up flag hides
        // booking, and a missing calendar flag keeps Add to Calendar available.
        GymSettings gymSettings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();

        // Determine if workshop class sign-up is allowed
        boolean allowWorkshopSignUp = gymSettings.isAllowWorkshopsSignUp()!= null
                && gymSettings.isAllowWorkshopsSignUp();
        // This enables the button regardless of which action it ends up with, so an unavailable
        // class also disables Add to Calendar.
        boolean availableSignUp = classSchedule.getIsAvailable() != null && classSchedule.getIsAvailable();
        boolean disabledCalendar = (gymSettings.getDisableAddToCalendar() != null && gymSettings.getDisableAddToCalendar());

        // Visibility is reset to VISIBLE each time, because the last branch may have hidden the
        // button on an earlier bind.
        actionButton.setEnabled(availableSignUp);
        actionButton.setVisibility(View.VISIBLE);

        // Check if Add to Calendar should be shown
        if (allowWorkshopSignUp) {
            // User can sign up for this class.
            // Configure the booking button
            actionButton.setText(R.string.enrollment_book_workshop);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bookEnrollment();
                }
            });
        } else if (!disabledCalendar) {
            // Add to Calendar is offered only when workshop sign-up is not allowed. When both are
            // possible, booking takes priority.
            actionButton.setText(R.string.class_add_to_calendar);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddToCalendar(classSchedule);
                }
            });
        } else {
            // The button is hidden when sign-up is not allowed and calendar adding is disabled.
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Protected hook for the Add to Calendar action, used by the button and by the success dialog.
     * It goes straight to the permission-checked path.
     */
    protected void onAddToCalendar(ClassSchedule classSchedule) {
        addToCalendarWithPermission(classSchedule);
    }

    /**
     * Entry point for every booking path: button tap, login result, checkout dialog dismissal and
     * auto sign-up.
     */
    protected void bookEnrollment() {
        // Guests cannot enroll. The login result in onActivityResult calls this method again.
        if (sessionManager.isGuest()) {
            // Launch the login activity
            AppNavigator.openLoginForResult(this, 47806);
            return;
        }

        // Proceed to book
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
        // The progress dialog opened just before is closed by whichever presenter callback
        // answers.
        presenter.enroll(schedule);
    }

    // Activation request
    private void showForgotUsernameDialog() {
        // onNotVerified can arrive while the booking progress dialog is open, so it is closed
        // before the activation prompt.
        getDialogHelper().dismissProgressDialog();

        // Only the positive button starts the request. Any other choice just closes the prompt.
        getDialogHelper().showResendActivationDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The user wants us to send them the forgotten username to verify
                    // their email address
                    getDialogHelper().showLoadingDialog();

                    // Both outcomes of the username lookup close the loading dialog before showing
                    // the sent confirmation or the error.
                    presenter.startLogin(new LoginPresenter.UsernameListener() {
                        @Override
                        public void onUsername(String email) {
                            getDialogHelper().dismissProgressDialog();
                            getDialogHelper().showActivationSentDialog(email);
                        }

                        @Override
                        public void onError(Exception error) {
                            getDialogHelper().dismissProgressDialog();
                            getDialogHelper().showErrorDialog(error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Presenter error callback. Volley errors get the generic network dialog, and all other
     * exceptions are shown through the error dialog.
     */
    @Override
    public void onError(Exception error) {
        if (error instanceof VolleyError) {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showNetworkErrorDialog();
        } else {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showErrorDialog(error);
        }
    }

    /**
     * The presenter skipped enrollment, and the code shows the missing profile fields dialog for
     * it.
     */
    @Override
    public void onSkipped() {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showMissingProfileFieldsDialog();
    }

    /**
     * Despite the callback's name, the dialog shown is the missing billing info one.
     */
    @Override
    public void onEditProfileRequired() {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showMissingBillingInfoDialog();
    }

    /**
     * Handles the presenter's enrollment result. The success and failure paths build different
     * dialogs. Both then clear autoSignUp and send one analytics event.
     */
    @Override
    public void onEnrolled(final ClassSchedule classSchedule, final AddClientsToEnrollmentsResponse result) {
        getDialogHelper().dismissProgressDialog();

        // Collected first so the final event carries the user id, schedule id and response status
        // for both outcomes. Failures also add the merged error text.
        Map<String, String> resultAnalytics = new HashMap<>();
        resultAnalytics.put("clientID",
                String.valueOf(UserSession.getUser().getId()));
        resultAnalytics.put("classScheduleID",
                String.valueOf(classSchedule.getId()));
        resultAnalytics.put("API response Status",
                result.getStatus());

        if (result.isSuccess()) {
            //In order to update geofences upon enrollment of classes
            Intent i = new Intent(GeofenceRegistrationReceiver.ACTION_REGISTER);
            // Asks the geofence receiver to re-register so the new enrollment is covered.
            getActivity().sendBroadcast(i);

            // The dialog title uses the first returned enrollment, not the schedule passed in. The
            // cast assumes the enrollments list holds ClassSchedule objects.
            final ClassSchedule enrolledClass = (ClassSchedule) result.getEnrollments().get(0);
            String title = getString(R.string.enrollment_booked_success, enrolledClass.getClassDescription().getName());
            String btnAdd = getString(R.string.booking_add_reminder);

            // The third button text is null, so the dialog has two labels: close and add reminder.
            SparseArray<CharSequence> buttonTextMap = DialogHelper
                    .buildButtonArray(getString(R.string.close), btnAdd, null);

            // Handles the success dialog buttons. Neutral leads to the location permission and
            // geofence path, positive adds the class to the calendar, and any other button does
            // nothing.
            DialogInterface.OnClickListener negaListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Without fine location, the permission is requested with code 171, so
                        // onRequestPermissionsResult sends the broadcast. With it already granted,
                        // the broadcast is sent and the fragment pops back at once.
                        case DialogInterface.BUTTON_NEUTRAL: {
                            // Ask the user for permission to check geofence status
                            if(ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // If the user refused before, an explanation dialog comes first,
                                // and the system request is made only when that dialog is
                                // dismissed.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    // The user has previously denied this request.
                                    // Inform the user that we need this permission for the geofence check
                                    String title = getString(R.string.permissions_request_title);
                                    String message = getString(R.string.permissions_request_location,
                                            getString(R.string.app_name));

                                    getDialogHelper().showIconDialog(title, message,
                                            FontAwesomeIcons.fa_location_arrow, R.color.primaryAction,
                                            new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Request permission again... it will show the default system dialog.
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                            171);
                                                }
                                            });
                                } else {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            171);
                                }
                            } else {
                                // Send geofence broadcast
                                sendGeofenceBroadcast();

                                // Return back to the calling fragment
                                ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
                            }
                            break;
                        }
                        // Add to calendar action
                        case DialogInterface.BUTTON_POSITIVE:
                            onAddToCalendar(enrolledClass);
                            break;
                        default:
                            break;
                    }
                }
            };

            // Share Dialog dismissal listener
            android.app.a_2.c_2 shareListener = new android.app.a_2.c_2() {
                // Closing the success dialog in this way opens the share flow for the current
                // schedule.
                @Override
                public void a(DialogInterface dialog) {
                    shareSchedule();
                }
            };

            getDialogHelper().showSuccessDialog(title, buttonTextMap, negaListener, shareListener);
        } else {
            // Picks an error path from the response: the no-payment-options message gets the
            // checkout handling, any other known message is shown as is, and an empty message
            // falls back to the merged server errors.
            int errorMessage = result.getHumanizedMessageResource();
            // Check if we can detect one of our own errors
            if (errorMessage == R.string.class_error_no_payment_options) {
                // Checkout only allowed if web cart is enabled
                GymSettings remoteSettings = SessionManager.getInstance(Application.getInstance()).getGymInfo() != null ? SessionManager.getInstance(Application.getInstance()).getGymInfo().getSettings() : null;
                // A missing gym info or settings object counts as no web checkout.
                boolean webCheckoutAllowed = (remoteSettings != null)
                        ? remoteSettings.getEnableBuyServicesTab()
                        : false;

                // Disabled checkout if user is coming from auto sign-up
                if (webCheckoutAllowed && !autoSignUp) {
                    // Launch checkout
                    Bundle args = new Bundle();
                    // The checkout screen gets the schedule, so the fragment result codes handled
                    // in onResume can bring the user back to retry or auto sign up.
                    args.putParcelable("BuyServicesFragment.ARG_ENROLLMENT", classSchedule);
                    args.putInt("POSServicesActivity.EXTRA_SERVICE_ACTIVITY_VERSION", 187);
                    startActivity(AppNavigator.createPosServicesIntent(getContext(), args));
                } else {
                    String messageNotAllowedCheckout =
                            Application.getInstance().getString(R.string.class_error_no_payment_options);
                    MessageDialog dialogData = new MessageDialog(messageNotAllowedCheckout);
                    getDialogHelper().showErrorDialog(dialogData);
                }
            } else if (errorMessage != R.string.empty_message) {
                // Any other known humanized message is shown as it stands.
                MessageDialog dialogData = new MessageDialog(getString(errorMessage));
                getDialogHelper().showErrorDialog(dialogData);
            } else {
                // Show the sign up error message
                final MessageDialog messageDialog = new MessageDialog(
                        getString(R.string.class_signup_error_message,
                                result.getMergedErrorMessages()));
                // No humanized message was found, so the raw merged error messages are put into
                // the generic sign-up error text.
                getDialogHelper().showErrorDialog(messageDialog);
            }

            // The error text is recorded for every failure, including the checkout launch path.
            resultAnalytics.put("ErrorMessage", result.getMergedErrorMessages());
        }

        // Cleared after every result, so an auto sign-up runs once, and a failed one does not
        // retry on the next resume.
        autoSignUp = false;

        // Log the outcome
        AnalyticsTracker.getInstance()
                .trackEventWithParams("AddClientsToEnrollments", resultAnalytics);
    }

    /**
     * An unverified account is sent to the activation flow.
     */
    @Override
    public void onNotVerified() {
        showForgotUsernameDialog();
    }

    /**
     * Adds the class to the device calendar once write access is held. Otherwise it stores the
     * schedule in the arguments and asks for the permission, and onRequestPermissionsResult
     * finishes the add.
     */
    private void addToCalendarWithPermission(ClassSchedule classSchedule) {
        // Only write access is checked, because the add goes through CalendarHelper when it is
        // present.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {

            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }

            // Stored before the request because the permission callback has no other reference to
            // the schedule. Creating arguments when none exist keeps this from failing on a
            // fragment opened without them.
            args.putParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT", classSchedule);
            // After an earlier refusal, an icon dialog explains the need, and dismissing it makes
            // the system request.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                // The user has previously denied this request.
                // Inform the user we need this for the reminders
                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar,
                        getString(R.string.app_name));

                getDialogHelper().showIconDialog(title, message, FontAwesomeIcons.fa_calendar,
                        R.color.primaryAction, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Request permission again... it will show the default system dialog.
                                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                                        273);
                            }
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                        273);
            }
        } else {
            // Once the calendar dialog is clicked, the fragment pops back and the previous screen
            // is refreshed.
            CalendarHelper.addToCalendar(getActivity(), classSchedule, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Return back to the calling fragment
                    ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
                }
            });
        }
    }

    /**
     * Same register broadcast that onEnrolled sends after a successful booking. Here it is used
     * once location access is known.
     */
    private void sendGeofenceBroadcast() {
        Intent i = new Intent(GeofenceRegistrationReceiver.ACTION_REGISTER);
        getActivity().sendBroadcast(i);
    }

    /**
     * Keeps the presenter, keyed by its simple class name, so restoreState can hand the same
     * instance back.
     */
    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> state = new HashMap<>();
        state.put(presenter.getClass().getSimpleName(), presenter);
        return state;
    }

    /**
     * Replaces the presenter with the retained one. A missing key leaves presenter null, and
     * onCreate then builds a new one only if it runs afterwards.
     */
    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        Timber.d("Loading retained Fragment Data %1$s", state);
        // The key must match the one saveState writes. Both use the presenter class's simple name.
        presenter = (EnrollmentPresenter) state.get(EnrollmentPresenter.class.getSimpleName());
    }
}
