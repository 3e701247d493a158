/*
 * Shows one scheduled class and runs its booking actions: sign up, join or leave a waitlist,
 * cancel, check in, add to calendar and share. Lifecycle methods rebuild the screen from
 * classObject. checkSignUp asks ClassBookingPresenter to reload the class, and the result arrives
 * in onFavoritesLoaded, which rebinds the buttons and may press one automatically. Button handlers
 * call the presenter, and its callbacks dismiss the progress dialog, show a result and usually
 * call checkSignUp again so the buttons match the new state. Login, permission and checkout
 * results set autoBook, so the interrupted action resumes after the next reload.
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
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.domain.view.CheckoutContract;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.core.SessionManager;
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
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Enrollment;
import com.mindbodyonline.domain.Visit;
import com.mindbodyonline.domain.VisitCancelStatus;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the presenter's view and as the target of its booking, checkout and cancel-status
 * callbacks. It holds the current class in classObject and rebinds all UI from it whenever a
 * callback changes it.
 */
@SuppressWarnings("WeakerAccess")
public class ScheduleClassDetailFragment extends BaseFragment implements
        android.app.a_2.c_2,
        ClassBookingPresenter.ClassBookingView, CheckoutContract.CheckoutCallback,
        ClassBookingContract.BookingCallback {

    /**
     * Request codes for the login screen. Each names the action that needed a login, so
     * onActivityResult can resume it. The recurring code makes the resumed action press the
     * recurring button instead of the main one.
     */
    private static final int ACTION_LOGIN_TO_BOOK = 47802;
    private static final int ACTION_LOGIN_TO_BOOK_MULTIPLE = 47803;
    private static final int ACTION_LOGIN_TO_BOOK_RECURRING = 47804;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CALENDAR_ACCESS_SEPARATE = 273;
    private static final int REQUEST_LOCATION_FOR_GEOFENCE = 171;

    /**
     * Argument keys for the class to show and for a one-shot auto-book flag. The saved-state key
     * lets a recreated view keep a class that was updated after the arguments were written.
     */
    private static final String ARGS_CLASS = "ScheduleClassDetail.ARGS_CLASS";
    private static final String ARGS_AUTO_BOOK = "ScheduleClassDetail.ARGS_AUTO_BOOK";
    private static final String SAVED_INSTANCE_CLASS_OBJECT = "ScheduleClassDetail.SAVED_INSTANCE_CLASS_OBJECT";

    /**
     * Mutable copy of the class being shown. Callbacks such as onFavoritesLoaded, onCancelled and
     * onVisitSignedIn update it in place and then call bindClassDetails.
     */
    private ClassTypeObject classObject;
    private ClassBookingPresenter bookingPresenter;
    private SessionManager appSession;

    private ClassDetailBinder detailView;
    private TextView classDetailText;
    private Button classButton;
    private Button bookMultipleButton;
    /**
     * When true, the next non-empty onFavoritesLoaded clicks an action button once and clears the
     * flag. autoBookRecurring selects bookMultipleButton for that click instead of classButton.
     */
    private boolean autoBook = false;
    private boolean autoBookRecurring = false;
    /**
     * Set just before the login screen opens and cleared on a successful login. While true,
     * checkSignUp reloads the class even when mobile sign-up is disabled. A cancelled login leaves
     * it true.
     */
    private boolean loginPending;
    /**
     * Stays null until onCancelStatusLoaded fills it. bindActionButtons requests it only while it
     * is null, so the rebind after loading does not send a second request.
     */
    private VisitCancelStatus cancelStatus;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The auto-book flag is removed after it is read, so it takes effect once even if the
        // fragment is created again with the same arguments.
        if (args != null) {
            if (args.containsKey(ARGS_CLASS)) {
                classObject = args.getParcelable(ARGS_CLASS);
            }
            autoBook = args.getBoolean(ARGS_AUTO_BOOK, false);
            if (args.containsKey(ARGS_AUTO_BOOK)) {
                args.remove(ARGS_AUTO_BOOK);
            }
        }


        // Keeps an existing presenter, such as one assigned by restoreState, so that a request
        // still in flight keeps its state.
        if (bookingPresenter == null) {
            bookingPresenter = new ClassBookingPresenter(this, getApp().getSessionManager(), this);
        }

        loginPending = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_class_detail, container, false);

        // Saved state wins over the arguments, because it holds the copy updated by earlier
        // callbacks.
        if (savedInstanceState != null) {
            classObject = savedInstanceState.getParcelable(SAVED_INSTANCE_CLASS_OBJECT);
        }

        classButton = (Button) view.findViewById(R.id.class_button);
        bookMultipleButton = (Button) view.findViewById(R.id.book_multiple);
        classDetailText = (TextView) view.findViewById(R.id.class_detail);
        detailView = new ClassDetailBinder(this, view);

        // Sets the default button colours here. bindActionButtons recolours both buttons for each
        // status.
        ViewStyler.setButtonColor(classButton, ContextCompat.getColor(getActivity(), R.color.successAction));
        ViewStyler.setButtonColor(bookMultipleButton, ContextCompat.getColor(getActivity(), R.color.neutralAction));

        // Backs the description with its background colour at 80% opacity.
        view.findViewById(R.id.classDetailBackground).setBackgroundDrawable(new ColorDrawable(ColorUtils.withAlpha(
                ContextCompat.getColor(getActivity(), R.color.classDetailTextBackground),
                0.8f
        )));

        // The share icon sits in the activity's custom action bar view. onResume shows that view
        // and onPause hides it, so the icon appears only while this fragment is resumed.
        MainNavigationActivity activity = ((MainNavigationActivity) getActivity());
        activity.setActionBarCustomViewRes(R.layout.schedule_detail_custom_navigation);
        IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null because a() ignores its dialog argument and only builds and starts
                // the share intent.
                a(null);
            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        appSession = getApp().getSessionManager();

        //Navigate back if a denied calendar permission asked to pop this fragment.
        final Bundle fragmentArgs = getArguments();
        // onRequestPermissionsResult sets this flag when calendar access is denied. The flag is
        // removed before acting on it, so the pop happens only once. The early return skips
        // presenter wiring and binding for a screen that is being left.
        if (fragmentArgs != null && fragmentArgs.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean reloadScheduleFragment = fragmentArgs.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            fragmentArgs.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");

            if (reloadScheduleFragment) {
                ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
            }

            return;
        }

        //Connect presenter to the view.
        bookingPresenter.onResume();
        bookingPresenter.setListener(this);

        //Dialog shown after a successful checkout.
        final SelfDismissDialog dialog = UiHelper.getOrCreateCheckoutSuccessDialog(getChildFragmentManager(), "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                checkSignUp(classObject);
            }
        });

        // Binds first so the screen shows the cached class while the reload below is pending.
        bindClassDetails();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.showActionBarCustomView();

        //Wait for a running request, otherwise start booking when a booking result was delivered.
        if (bookingPresenter.isLoading()) {
            getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
            return;
        }

        // The activity's fragment result is reset to 0 so that it is handled only once. Both
        // values 4095 and 555 set autoBook. With 555, the reload is deferred to the dismissal of
        // the checkout success dialog, because its listener calls checkSignUp.
        int result = activity.getFragmentResult();
        if (result == 4095
                || result == 555) {
            activity.setFragmentResult(0);
            autoBook = true;

            if (result == 555) {
                dialog.show(getChildFragmentManager(), "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG");
                return;
            }
        }

        checkSignUp(classObject);
    }


    @Override
    public void onPause() {
        super.onPause();
        // The presenter may be null here because restoreState can replace it with whatever the
        // saved map held.
        if (bookingPresenter != null) {
            bookingPresenter.onPause();
        }

        // Dismisses any progress dialog so it does not outlive the paused screen. onResume shows
        // it again if the presenter is still loading.
        getDialogHelper().dismissProgressDialog();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.hideActionBarCustomView();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_INSTANCE_CLASS_OBJECT, classObject);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns before the switch, so loginPending stays true and autoBook is
        // not set.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        switch (requestCode) {
            case ACTION_LOGIN_TO_BOOK:
            case ACTION_LOGIN_TO_BOOK_MULTIPLE:
            case ACTION_LOGIN_TO_BOOK_RECURRING: {
                if (resultCode == Activity.RESULT_OK) {
                    final View view = getView();
                    if (view != null) {
                        Snackbar.make(view, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
                    }
                    // Rebuilds the activity menu so it reflects the logged-in user.
                    activity.populateMenu();

                    loginPending = false;
                    // autoBook makes the next onFavoritesLoaded press the action button, so the action
                    // that asked for login continues. The recurring request code presses the
                    // recurring button instead.
                    autoBook = true;
                    autoBookRecurring = requestCode == ACTION_LOGIN_TO_BOOK_RECURRING;
                }
            }
            break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_FOR_GEOFENCE: {
                // The geofence registration broadcast is sent only when the first requested
                // permission was granted. An empty result array, as on an interrupted request,
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.sendGeofenceBroadcast();
                }

                return;
            }
            case REQUEST_CALENDAR_ACCESS_SEPARATE: {
                boolean accessGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (accessGranted) {
                    // Reads the class list that addClassesToCalendar stored in the arguments
                    // before it asked for permission. This retry passes popStack false, so a
                    // granted permission adds the events without leaving the screen.
                    addClassesToCalendar(getArguments().<ClassTypeObject>getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT"), false);
                } else {
                    // On denial, sets the flag that makes the next onResume pop this fragment and
                    // refresh the previous one. The arguments bundle is created if missing so the
                    // flag can be stored.
                    Bundle args = getArguments();
                    if (args == null) {
                        args = new Bundle();
                        setArguments(args);
                    }
                    args.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                }
                //noinspection ConstantConditions
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                        "(Permissions)",
                        new Object[]{"Calendar permission accepted", Boolean.valueOf(accessGranted)}
                );
                return;
            }

            default:
                // Request codes not handled here go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    /**
     * Builds the description text, binds header and spaces through ClassDetailBinder, then sets
     * the action buttons. Every callback that changes classObject or cancelStatus calls this
     * again.
     */
    private void bindClassDetails() {
        final GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();
        final LocationMBOSettings locationSettings = SessionManager.getInstance(getActivity()).getLocationSettings();
        final boolean isCancelled = classObject.isCancelled();
        // Whether substitutes are shown in red is a per-location setting. A missing location
        // settings object counts as false.
        final boolean showRed = locationSettings != null && locationSettings.getSubsInRed();

        // Class description.
        final SpannableStringBuilder classTextBuilder = new SpannableStringBuilder();

        if (isCancelled) {
            classTextBuilder
                    .append(getString(R.string.class_has_been_canceled))
                    .append("\n");
        }

        // Adds the location line only when the app serves more than one gym.
        if (!getApp().hasSingleGym()) {
            classTextBuilder
                    .append(Html.fromHtml(getString(R.string.class_location, classObject.getLocation().getName())))
                    .append("\n");
        }

        if (!StringUtils.isEmpty(classObject.getPrerequisiteNotes())) {
            classTextBuilder.append("\n")
                    .append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.prerequisiteNotesTitle))))
                    .append("\n")
                    .append(Html.fromHtml(classObject.getPrerequisiteNotes()))
                    .append("\n");
        }

        // Adds a blank line between any leading notices and the description. Example: a cancelled
        // class at a single gym with no notes gives the canceled line, a newline, this blank line,
        // the bold title and the description.
        if (classTextBuilder.length() > 0) {
            classTextBuilder.append("\n");
        }

        classTextBuilder
                .append(Html.fromHtml(String.format("<b>%1$s</b>", getString(R.string.classDescriptionTitle))))
                .append("\n")
                .append(Html.fromHtml(classObject.getDescription()));

        // LinkMovementMethod makes links in the HTML description clickable.
        classDetailText.setMovementMethod(LinkMovementMethod.getInstance());
        classDetailText.setText(classTextBuilder);

        detailView.bindClass(classObject, settings, showRed);
        detailView.updateSpacesText(classObject, settings, showRed);
        bindActionButtons(classObject);

        // Disable actions for cancelled and full classes.
        final boolean isClassFull = classObject != null && classObject.isFull();
        setActionsEnabled(!(isCancelled || isClassFull));
    }


    /**
     * Enables or disables the profile area, the description text and both buttons together.
     */
    private void setActionsEnabled(boolean enabled) {
        detailView.setProfileEnabled(enabled);
        classDetailText.setEnabled(enabled);
        classButton.setEnabled(enabled);
        bookMultipleButton.setEnabled(enabled);
    }


    /**
     * Chooses the text, colour, visibility and click handler of both buttons from the class status
     * id. Each call first resets classButton to visible and bookMultipleButton to gone, so a
     * previous status's extra button does not stay on screen.
     */
    private void bindActionButtons(final ClassTypeObject classObject) {
        classButton.setVisibility(View.VISIBLE);
        bookMultipleButton.setVisibility(View.GONE);

        if (classObject == null) {
            return;
        }

        final boolean isEnrollment = classObject instanceof Enrollment;
        final GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();
        final boolean isLiveEditEnabled = settings != null && settings.getEnableLiveEdit();
        // A null setting object or flag counts as not allowed.
        final boolean isMobileSignUpAllowed = settings != null && settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup();
        final boolean isWorkshopSignUpAllowed = settings != null
                && settings.isAllowWorkshopsSignUp() != null
                && settings.isAllowWorkshopsSignUp();

        // Use status 11 when signing up from the app is disabled for this kind of class.
        final int classStatus;
        // Enrollments are gated by the workshop sign-up setting and other classes by the mobile
        // sign-up setting. A blocked class is forced to status 11, which lands in the
        // add-to-calendar branch whatever its real status.
        if ((isEnrollment && !isWorkshopSignUpAllowed) || (!isEnrollment && !isMobileSignUpAllowed)) {
            classStatus = 11;
        } else {
            classStatus = classObject.getStatus().getId();
        }

        switch (classStatus) {
            // SIGN UP BUTTON

            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 18:
            case 20: {
                classButton.setText(R.string.class_signup_button);
                ViewStyler.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));

                // With live edit enabled, the sign-up button uses the gym's configured label and
                // skips the recurring button. A logged-in click goes through
                // updateCreateAccountOption, and onRetry then opens the live edit screen for
                // statuses 1, 6, 18 and 20.
                if (isLiveEditEnabled) {
                    GymLiveEdit liveEdit = appSession.getGymInfo().getLiveEdit();
                    classButton.setText(liveEdit.getButtonName());

                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!UserSession.isLoggedIn()) {
                                loginPending = true;
                                // This path uses the multiple-booking login code. That code is not
                                // the recurring one, so after login autoBook presses classButton
                                // again.
                                AppNavigator.openLoginForResult(ScheduleClassDetailFragment.this, ACTION_LOGIN_TO_BOOK_MULTIPLE);
                            } else {
                                getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
                                bookingPresenter.updateCreateAccountOption();
                            }
                        }
                    });

                    break;
                }

                // The recurring button appears only when the gym allows recurring reservations and
                // the status is not 18. It stays hidden for enrollments.
                if (settings != null && settings.isRecurringReservations()
                        && classStatus != 18) {
                    ViewStyler.setButtonColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.neutralAction));
                    bookMultipleButton.setText(R.string.class_signup_book_recurring_classes);
                    bookMultipleButton.setVisibility(isEnrollment ? View.GONE : View.VISIBLE);
                    bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bookRecurringClasses();
                        }
                    });
                }

                classButton.setEnabled(true);
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBooking(classObject);
                    }
                });
                break;
            }

            // CANCEL BUTTON

            case 2:
            case 12:
            case 14:
            case 16: {
                // The cancel status is loaded once for the first visit. When it arrives,
                // onCancelStatusLoaded rebinds, and this branch then skips the request because
                // cancelStatus is set.
                if (cancelStatus == null) {
                    getDialogHelper().showLoadingDialog();
                    bookingPresenter.loadCancelStatus(this.classObject.getVisits()[0].getSiteVisitId(), this.classObject.getLocation().getSiteId(), this);
                }
                classButton.setText(R.string.class_cancel_button);
                classButton.setEnabled(true);
                ViewStyler.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
                final int statusId = classStatus;
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status 12 cannot be cancelled in the app. It shows a message that begins
                        // with a call-us line when the gym has a phone number.
                        if (classObject.getVisits().length > 0) {
                            if (classObject.getStatus().getId() == 12) {
                                final String phone = appSession.getGymInfo().getContact().getPhone();

                                String requestCancelMsg = phone != null && !phone.isEmpty() ? getString(R.string.class_cancel_not_allowed_call_us, phone) + "\n"
                                        : "";
                                requestCancelMsg += getString(R.string.class_cancel_not_allowed);

                                final MessageDialog messageDialog = new MessageDialog(requestCancelMsg);
                                getDialogHelper().showErrorDialog(messageDialog);
                            } else {
                                final Visit visit = classObject.getVisits()[0];
                                // The ternary binds looser than ==. Status 16 with a loaded
                                // cancelStatus is a late cancel only when that status is
                                // CANCELLABLE_LATE. Otherwise it is a late cancel only when
                                // statusId is 14. Example: 16 with CANCELLABLE_LATE gives true, 14
                                // gives true and 2 gives false.
                                confirmCancelVisit(visit.getSiteVisitId(),
                                        classObject.getStatus().getId() == 16 && cancelStatus != null
                                                ? cancelStatus == VisitCancelStatus.CANCELLABLE_LATE
                                                : statusId
                                                == 14);
                            }
                        }
                    }
                });

                // Check in me.
                if (!classObject.isClassTimeTBD()) {

                    // The check-in lead time comes from the gym settings in minutes and defaults
                    // to 10 when missing.
                    int alarmMinutes = settings != null && settings.getSelfCheckinAlarmMin() != null
                            ? settings.getSelfCheckinAlarmMin()
                            : 10;

                    // Example: with 10 minutes the threshold is 600000 ms. A class starting in 8
                    // minutes gives 480000, so alarmInactive is true. A class that has already
                    // started gives a negative value, which is also below the threshold.
                    long timeToAlarm = this.classObject.getStartDate().getTime() - System.currentTimeMillis();
                    final boolean alarmInactive = timeToAlarm < alarmMinutes * 60 * 1000;

                    Visit visit = this.classObject.getVisits()[0];

                    // The check-in button needs geofencing enabled, the start time inside the lead
                    // window, a status other than 16 and a first visit not yet signed in. It
                    // replaces the hidden bookMultipleButton.
                    if (appSession.isGeofenceEnabled()
                            && alarmInactive
                            && statusId != 16
                            && !visit.isSignedIn()) {
                        bookMultipleButton.setText(R.string.class_check_me_in_button);
                        ViewStyler.setButtonColor(bookMultipleButton, ContextCompat.getColor(getContext(), R.color.successAction));
                        bookMultipleButton.setVisibility(View.VISIBLE);
                        bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                checkInVisit();
                            }
                        });
                    }
                }
                break;
            }

            // CLASS FULL

            case 5:
            // Full statuses show a disabled button with no click handler. bindClassDetails then
            // disables every action for a full class anyway.
            case 19: {
                classButton.setText(R.string.class_signup_button_full);
                classButton.setEnabled(false);
                break;
            }

            // JOIN WAITLIST BUTTON

            case 6:
            case 17: {
                classButton.setText(R.string.class_waitlist_button);
                classButton.setEnabled(true);
                ViewStyler.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startBooking(classObject);
                    }
                });
                break;
            }

            // ADD TO CALENDAR BUTTON

            case 9:
            case 11: {
                // A null setting or flag leaves the add-to-calendar button enabled. When disabled
                // it is made INVISIBLE rather than GONE, so it keeps its space in the layout.
                boolean disableAddToCalendar = settings != null && settings.getDisableAddToCalendar() != null && settings.getDisableAddToCalendar();
                if (!disableAddToCalendar) {
                    classButton.setText(R.string.class_add_to_calendar);
                    classButton.setVisibility(View.VISIBLE);
                    ViewStyler.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.successAction));
                    classButton.setEnabled(true);
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the field rather than the parameter, so the click adds whatever
                            // class is current when it happens.
                            addClassToCalendar(ScheduleClassDetailFragment.this.classObject);
                        }
                    });
                } else {
                    classButton.setVisibility(View.INVISIBLE);
                }
                break;
            }

            // LEAVE WAITLIST BUTTON

            case 13: {
                classButton.setText(R.string.class_cancel_waitlist_button);
                classButton.setEnabled(true);
                ViewStyler.setButtonColor(classButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmRemoveFromWaitlist();
                    }
                });
                break;
            }


            // BUTTON HIDDEN

            default: {
                // Unknown status ids hide the button but keep its space.
                classButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Replaces this screen with the live edit screen for the current class and client, using the
     * gym's live edit configuration.
     */
    protected void openLiveEdit() {
        GymLiveEdit liveEdit = appSession.getGymInfo().getLiveEdit();

        ((MainNavigationActivity) getActivity()).replaceContent(
                LiveEditFragment.newInstance(liveEdit, classObject.getId(), classObject.getClassTypeId(), appSession.getClientId()));
    }


    /**
     * Wraps one class in a list and passes popStack true, so a completed add with permission
     * already granted returns to the previous screen.
     */
    protected void addClassToCalendar(ClassTypeObject classObject) {
        ArrayList<ClassTypeObject> classes = new ArrayList<>();
        classes.add(classObject);
        addClassesToCalendar(classes, true);
    }


    /**
     * Booking needs a logged-in user, so the login screen opens first and onActivityResult resumes
     * the booking. The switch reads the status of the field, not of the parameter, but books using
     * the parameter's id.
     */
    protected void startBooking(ClassTypeObject classObject) {
        if (!UserSession.isLoggedIn()) {
            loginPending = true;
            AppNavigator.openLoginForResult(this, ACTION_LOGIN_TO_BOOK);
        } else {
            final GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();
            switch (this.classObject.getStatus().getId()) {
                case 1: {
                    // Status 1 books a place and status 6 joins the waitlist. Both go through
                    // sendBooking, and other statuses show an error message or start the paid
                    // flow.
                    sendBooking(classObject.getId(), false);
                    break;
                }
                case 3: {
                    final MessageDialog messageDialog = new MessageDialog(getString(R.string.class_error_client_already_booked));
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), messageDialog);
                    break;
                }
                case 4: {
                    final MessageDialog messageDialog = new MessageDialog(getString(R.string.class_error_outside_schedule_window));
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), messageDialog);
                    break;
                }
                case 6: {
                    sendBooking(classObject.getId(), true);
                    break;
                }
                case 7: {
                    final MessageDialog messageDialog = new MessageDialog(getString(R.string.class_error_client_already_in_waitlist));
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), messageDialog);
                    break;
                }
                case 8:
                case 17: {
                    // Paid statuses go through updateCreateAccountOption. onRetry then opens
                    // point-of-sale services for 8 and 17.
                    if (settings.getEnableBuyServicesTab() && !AppFlags.posDisabled) {
                        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
                        bookingPresenter.updateCreateAccountOption();
                    } else {
                        final MessageDialog messageDialog = new MessageDialog(getString(R.string.class_error_no_payment_options));
                        getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), messageDialog);
                    }
                    break;
                }
                case 10: {
                    final MessageDialog messageDialog = new MessageDialog(getString(R.string.class_error_client_dont_meet_prereqs));
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), messageDialog);
                    break;
                }
                default: {
                    final MessageDialog messageDialog = new MessageDialog(getString(R.string.action_call_to_sign_up));
                    getDialogHelper().showErrorDialog(getString(R.string.dialog_error_title), messageDialog);
                }
            }
        }
    }


    protected void bookRecurringClasses() {
        // After login the recurring request code makes onActivityResult set autoBookRecurring, so
        // the recurring button is pressed again.
        if (!UserSession.isLoggedIn()) {
            loginPending = true;
            AppNavigator.openLoginForResult(this, ACTION_LOGIN_TO_BOOK_RECURRING);
        } else {
            ((MainNavigationActivity) getActivity()).replaceContent(AppNavigator.createRecurringBookingFragment(classObject));
        }
    }


    // ================================================================================
    // region Point of Sale Payment API
    // ================================================================================

    private void confirmPayment() {
        // This hides the progress left over from updateCreateAccountOption before the confirm dialog
        // appears.
        getDialogHelper().dismissProgressDialog();

        // On the positive button, startLogin reports either the username, which is shown as the
        // activation-sent dialog, or an exception, which is shown as an error. The progress dialog
        // is dismissed in both cases.
        getDialogHelper().showResendActivationDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
                    bookingPresenter.startLogin(new LoginPresenter.UsernameListener() {

                        @Override
                        public void onUsername(String username) {
                            getDialogHelper().dismissProgressDialog();
                            getDialogHelper().showActivationSentDialog(username);
                        }

                        @Override
                        public void onError(Exception ex) {
                            getDialogHelper().dismissProgressDialog();
                            getDialogHelper().showErrorDialog(ex);
                        }
                    });
                }
            }
        });
    }


    /**
     * The class is optional. With null, the point-of-sale screen opens with an empty bundle.
     */
    private void openPosServices(ClassTypeObject classObject) {
        Bundle arg = new Bundle();
        if (classObject != null) {
            arg.putParcelable("POSServicesFragment.ARG_CLASS", classObject);
        }

        startActivity(AppNavigator.createPosServicesIntent(getContext(), arg));
    }
    // endregion


    // ================================================================================
    // region Book and Cancel API
    // ================================================================================

    protected void confirmRemoveFromWaitlist() {
        // Only the positive button removes the entry. Negative or any other button just closes the
        // dialog.
        String msg = getString(R.string.class_remove_waitlist_warning_msg, classObject.getName());
        String label = getString(R.string.dialog_attention_title);

        getDialogHelper().showYesNoDialog(label, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        removeWaitlistEntry(classObject.getWaitlistID());
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Progress stays visible until a presenter callback dismisses it.
     */
    protected void removeWaitlistEntry(int waitlistId) {
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
        bookingPresenter.cancelBooking(waitlistId);
    }


    /**
     * lateCancel chooses the late-cancel warning text and is passed unchanged to the presenter, so
     * the user sees the same rule the request uses.
     */
    protected void confirmCancelVisit(final long visitId, final boolean lateCancel) {
        String msg = lateCancel
                ? getString(R.string.class_late_cancel_warning_msg, classObject.getName())
                : getString(R.string.class_cancel_warning_msg, classObject.getName());

        String label = getString(R.string.dialog_attention_title);

        getDialogHelper().showYesNoDialog(label, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        cancelVisit(visitId, lateCancel);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        break;
                }
            }
        });
    }


    protected void cancelVisit(long visitId, boolean lateCancel) {
        bookingPresenter.cancelVisit(visitId, lateCancel);
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
    }


    /**
     * Stores a pending booking on the presenter. Its result arrives in onBooked, onWaitlisted or
     * an error callback, and each of these dismisses the progress dialog.
     */
    protected void sendBooking(Integer classId, boolean isWaitlist) {
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
        bookingPresenter.setPendingBooking(classId, isWaitlist);
    }


    /**
     * The class is reloaded only when mobile sign-up is allowed or a login or auto-book is
     * pending. Otherwise the cached binding stays. Here settings and the class id are dereferenced
     * without null checks.
     */
    protected void checkSignUp(ClassTypeObject classObject) {
        final GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();
        final boolean isMobileSignUpAllowed = settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup();
        if (!isMobileSignUpAllowed && !loginPending) {
            return;
        }

        getDialogHelper().showProgressDialog(R.string.progress_dialog_checking_sign_up_message);
        // The reload result arrives in onFavoritesLoaded, which dismisses this progress dialog.
        bookingPresenter.loadFavoriteClasses(Integer.valueOf(classObject.getId()));
    }


    @Override
    public void onError(final Exception ex) {
        // Logs the failed booking with the class id, whether it is waitlistable and the error
        // message before showing the dialog.
        Map<String, String> trackData = new HashMap<>();
        trackData.put("classID", String.valueOf(classObject.getId()));
        trackData.put("isWaitList", String.valueOf(classObject.isWaitlistable()));
        trackData.put("ErrorMessage", ex.getMessage());

        AnalyticsTracker.getInstance().trackEventWithParams("CrossRegionalAddClientsToClasses", trackData);

        // Volley errors get the generic network dialog. Any other exception is shown with its own
        // message.
        if (ex instanceof VolleyError) {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showNetworkErrorDialog();
        } else {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showErrorDialog(ex);
        }
    }


    @Override
    public void onSkipped() {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showMissingProfileFieldsDialog();
    }


    @Override
    public void onEditProfileRequired() {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showMissingBillingInfoDialog();
    }


    @Override
    public void showError(Exception ex) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }


    @Override
    public void onCancelled() {
        Map<String, String> trackData = new HashMap<>();
        // Reads the ids before they are reset below, so the analytics event records the waitlist
        // entry that was removed.
        int classID = classObject.getId();
        int waitlistId = classObject.getWaitlistID();

        trackData.put("classID", String.valueOf(classID));
        trackData.put("waitlistEntryID", String.valueOf(waitlistId));
        getDialogHelper().dismissProgressDialog();
        // Clearing the waitlist id and position before rebinding lets bindActionButtons pick the
        // button for the class without a waitlist entry. Closing the message then reloads the
        // class from the server.
        classObject.setWaitlistID(0);
        classObject.setWaitlistPosition(0);

        bindClassDetails();

        String msg = getString(R.string.dialog_has_been_removed_waitlist_message, classObject.getName());
        getDialogHelper().showDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkSignUp(classObject);
            }
        });

        AnalyticsTracker.getInstance().trackEventWithParams("RemoveWaitlist", trackData);
    }


    @Override
    public void onCancelFailed(Exception ex) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }


    @Override
    public void onClassCancelled(final boolean lateCancel) {
        getDialogHelper().dismissProgressDialog();
        Map<String, String> trackData = new HashMap<>();
        trackData.put("classID", String.valueOf(classObject.getId()));
        trackData.put("lateCancel", String.valueOf(lateCancel));
        List<ClassTypeObject> schedules = new ArrayList<>();
        schedules.add(classObject);

        AnalyticsTracker.getInstance().trackEventWithParams("RemoveClientsFromClasses", trackData);


        DialogInterface.OnClickListener deleteFromCalendarClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = getString(R.string.dialog_success_title);
                String message = getString(R.string.dialog_class_has_been_canceled_message, classObject.getName());

                getDialogHelper().showDialog(title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkSignUp(classObject);
                    }
                });
            }
        };

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            CalendarHelper.removeFromCalendar(getActivity(), schedules, deleteFromCalendarClickListener);
        } else {
            // Without calendar access the listener is called directly with a null dialog.
            // checkSignUp runs now and again when the user presses the success dialog's button.
            deleteFromCalendarClickListener.onClick(null, 0);
            checkSignUp(classObject);
        }

        //Remove the pending review notification
        if (appSession.isReviewNotificationEnabled()) {
            // Falls back to the app name when no gym is selected, the same fallback onBooked uses.
            String gymName = getApp().getSelectedGym() != null ? getApp().getSelectedGym().getName() : getString(R.string.app_name);
            // These are the same class id, master location id, gym-name fallback and end date that
            // onBooked uses to schedule the notification.
            CalendarHelper.cancelReviewNotification(getContext(), classObject.getId(), appSession.getMasterLocationId(), gymName, classObject.getEndDate());
        }
    }


    @Override
    public void onClassesAdded(Integer[] integers, boolean b, AddClientsToClassesResponse addClientsToClassesResponse) {

    }

    @Override
    public void onBooked(long classId) {
        // fragment has been detached, do nothing and return
        if (isDetached() || !isAdded()) {
            return;
        }
        getDialogHelper().dismissProgressDialog();
        Map<String, String> trackData = new HashMap<>();
        trackData.put("classID", String.valueOf(classId));
        // The list is captured by the dialog listener so the calendar option adds this class.
        final ArrayList<ClassTypeObject> classes = new ArrayList<>();
        classes.add(classObject);

        final String addToCalendarMsg = getString(R.string.booking_add_reminder);
        final SparseArray<CharSequence> buttonsList = DialogHelper.buildButtonArray(
                getString(R.string.close),
                addToCalendarMsg,
                null
        );

        // The positive button adds the class to the calendar. The neutral button asks for fine
        // location, with a rationale dialog first if needed, and registers geofences once it is
        // granted. Other buttons do nothing.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        addClassesToCalendar(classes, false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                                String title = getString(R.string.permissions_request_title);
                                String message = getString(R.string.permissions_request_location, getString(R.string.app_name));

                                getDialogHelper().showIconDialog(title, message, FontAwesomeIcons.fa_location_arrow, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                REQUEST_LOCATION_FOR_GEOFENCE);
                                    }
                                });

                            } else {
                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_FOR_GEOFENCE);
                            }
                        } else {
                            sendGeofenceBroadcast();
                        }
                        break;
                }
            }
        };
        String message = getString(R.string.dialog_now_you_registered_message, classObject.getName());

        //Check signup status to update buttons state
        checkSignUp(classObject);

        getDialogHelper().showSuccessDialog(message, buttonsList, onClickListener, this);

        //Schedule the review notification
        if (appSession.isReviewNotificationEnabled()) {
            String gymName = getApp().getSelectedGym() != null ? getApp().getSelectedGym().getName()
                    : getString(R.string.app_name);
            CalendarHelper.scheduleReviewNotification(getContext(), classObject.getId(), appSession.getMasterLocationId(), gymName, classObject.getEndDate());
        }
        AnalyticsTracker.getInstance().trackEventWithParams("CrossRegionalAddClientsToClasses", trackData);
    }


    @Override
    public void onWaitlisted(long classId) {
        getDialogHelper().dismissProgressDialog();
        Map<String, String> trackData = new HashMap<>();
        trackData.put("classID", String.valueOf(classId));

        //Check signup status to update button state
        checkSignUp(classObject);

        final String message = getString(R.string.dialog_client_added_to_wait_list_message, classObject.getName());
        getDialogHelper().showDialog((CharSequence) message, (DialogInterface.OnClickListener) null);
        AnalyticsTracker.getInstance().trackEventWithParams("CrossRegionalWaitlistClientsToClasses", trackData);
    }


    @Override
    public void onCancelVisitFailed(Exception ex) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }

    @Override
    public void onFavoritesLoaded(ClassTypeObject[] classes) {
        getDialogHelper().dismissProgressDialog();

        // An empty result is treated as a server data error and leaves classObject and the buttons
        // unchanged.
        if (classes.length > 0) {
            if (classObject != null) {
                // Merges into the existing object rather than replacing it, so data the reply
                // lacks is kept. The first result is used when no class is held yet.
                classObject.updateClassObject(classes[0]);
            } else {
                classObject = classes[0];
            }

            bindClassDetails();

            // loginPending is set before the click, so checkSignUp calls after the resulting
            // action still reload even when mobile sign-up is off. The click goes through the
            // handler bindClassDetails just attached, so it acts on the refreshed status.
            if (autoBook) {
                loginPending = true;
                autoBook = false;
                if (autoBookRecurring) {
                    autoBookRecurring = false;
                    bookMultipleButton.performClick();
                } else {
                    classButton.performClick();
                }
            }
        } else {
            final MessageDialog messageDialog = new MessageDialog(getString(R.string.server_data_error));
            getDialogHelper().showErrorDialog(messageDialog);
        }
    }


    @Override
    public void a(DialogInterface dialog) {
        // Builds the share intent from the session and the current class and starts it from the
        // activity.
        Intent intent = ShareHelper.createShareIntent(getActivity(), appSession, classObject);
        getActivity().startActivity(intent);
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Sharing) | Class shared", new Object[0]);
    }


    @Override
    public void onScheduleLoaded(ClassSchedule classSchedule) {

    }


    @Override
    public void onNotVerified() {
        // Before payment, shows the resend-activation confirmation.
        confirmPayment();
    }


    // region Self Checkin API

    private void checkInVisit() {
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);

        // Sends all visits of the class. onVisitSignedIn or onSignInFailed ends the progress
        // dialog.
        bookingPresenter.selfSignIn(classObject.getVisits());
    }


    @Override
    public void onVisitSignedIn(Visit visit) {
        // Replaces the visits with the one returned. Rebinding then reruns the check-in test,
        // which needs the first visit not signed in, so the check-in button is not shown again for
        // a signed-in visit.
        classObject.setVisits(new Visit[]{visit});
        bindClassDetails();
        getDialogHelper().dismissProgressDialog();
    }


    @Override
    public void onSignInFailed(Exception ex) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }


    @Override
    public void onRetry() {
        // Runs after updateCreateAccountOption. Statuses 8 and 17 open point-of-sale services.
        // Statuses 1, 6, 18 and 20 open live edit or continue the booking through
        // loadAfterVerification, with progress still showing. Any other status only dismisses
        // progress.
        switch (classObject.getStatus().getId()) {
            case 8:
            case 17: {
                getDialogHelper().dismissProgressDialog();
                openPosServices(classObject);
                break;
            }
            case 1:
            case 6:
            case 18:
            case 20: {
                final GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();

                if (settings.getEnableLiveEdit()) {
                    openLiveEdit();
                } else {
                    bookingPresenter.loadAfterVerification();
                }
                break;
            }
            default: {
                getDialogHelper().dismissProgressDialog();
            }
        }
    }
    // endregion


    // region Calendar API

    private void addClassesToCalendar(ArrayList<ClassTypeObject> classes, final boolean popStack) {

        // Without calendar write access, the list is saved in the arguments and permission is
        // requested. onRequestPermissionsResult either adds the events or marks the fragment to be
        // popped. The popStack value is not saved, so that retry never pops.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {

            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }

            args.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT", classes);

            // When the system says a rationale is needed, an explanation dialog is shown first and
            // the request is made when it is dismissed.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_CALENDAR)) {

                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));

                getDialogHelper().showIconDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{android.Manifest.permission.WRITE_CALENDAR},
                                REQUEST_CALENDAR_ACCESS_SEPARATE);
                    }
                });

            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_CALENDAR},
                        REQUEST_CALENDAR_ACCESS_SEPARATE);
            }
        } else {
            CalendarHelper.addToCalendar(getActivity(), classes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the single-class add from the button returns to the previous screen.
                    // Adds after booking or after a permission grant stay here.
                    if (popStack) {
                        ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
                    }
                }
            });
        }
    }

    // endregion


    private void sendGeofenceBroadcast() {
        // Sends a broadcast with GeofenceRegistrationReceiver's register action. It is sent after
        // location permission is granted or already held.
        Intent startGeofenceIntent = new Intent(GeofenceRegistrationReceiver.ACTION_REGISTER);
        getActivity().sendBroadcast(startGeofenceIntent);
    }


    // region Cancellation rules API

    @Override
    public void onCancelStatusLoaded(VisitCancelModel status) {

        // isCancellable is used as an ordinal into VisitCancelStatus, so the server's number must
        // match the enum's declaration order.
        cancelStatus = VisitCancelStatus.values()[status.isCancellable];

        // Rebinds so the cancel branch sees a loaded status and does not request it again. The
        // dialog from showLoadingDialog is dismissed by the call below.
        bindClassDetails();
        getDialogHelper().dismissProgressDialog();
    }


    @Override
    public void onCancelStatusError(Exception ex) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(ex);
    }

    //endregion

    @Override
    public Map<String, Object> saveState() {
        // Keeps the presenter under its class simple name so restoreState can hand the same
        // instance back, together with any request it is running.
        HashMap<String, Object> state = new HashMap<>();
        state.put(bookingPresenter.getClass().getSimpleName(), bookingPresenter);

        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> state) {
        // Reads the presenter under the same name. A missing key gives null, which onPause checks
        // but onResume does not.
        bookingPresenter = (ClassBookingPresenter) state.get(ClassBookingPresenter.class.getSimpleName());
    }
}
