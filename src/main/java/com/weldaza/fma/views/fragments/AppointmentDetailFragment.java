/*
 * Shows one appointment and lets the user book it, cancel it, share it or add it to the device
 * calendar. The item comes from the arguments: a schedule item with no visit, a booked visit, or
 * an appointment whose fields are copied into a schedule item. The fragment holds the chosen start
 * time, the candidate times, the notes and the cancel status. It hands booking, cancelling and
 * time loading to an AppointmentBookingDomain presenter, whose callbacks dismiss the progress
 * dialog and redraw through refreshViews. Saved state, the arguments bundle and the host
 * activity's fragment result carry work across recreation, login, checkout and calendar permission
 * requests.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.domain.view.AppointmentBookingDomain;
import com.weldaza.fma.domain.view.CheckoutContract;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.CalendarHelper.CalendarEvent;
import com.weldaza.fma.util.UiHelper;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ShareHelper;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.ReservationAdapter;
import com.weldaza.fma.views.detail.ClassDetailBinder;
import com.weldaza.fma.views.fragments.dialogs.NotesDialog;
import com.weldaza.fma.views.dialogs.SelfDismissDialog;
import com.weldaza.fma.views.dialogs.SingleChoicePickerDialog;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.mindbodyonline.domain.VisitCancelStatus;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

public class AppointmentDetailFragment extends BaseFragment implements AdapterView.OnItemClickListener, AppointmentBookingDomain.AppointmentBookingListener, CheckoutContract.CheckoutCallback, ClassBookingContract.BookingCallback {
    /**
     * Short time style for the default locale; used for every time shown in the header, the cells
     * and the picker entries.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private SessionManager session;
    private ScheduleItem scheduleItem;
    private Date selectedStartTime;

    private List<ReservationCellInfo> cellInfos;
    private ReservationAdapter cellAdapter;
    private ClassDetailBinder headerView;
    private Button appointmentButton;
    /**
     * Candidate start times; the picker's entries are built from this list in the same order, so a
     * picked index maps straight back into it.
     */
    private ArrayList<Time> scheduleTimes;
    private SingleChoicePickerDialog timePickerFragment;
    private NotesDialog notesFragment;
    /**
     * Starts empty and is saved and restored with the instance state; the notes dialog edits it.
     */
    private String notes = "";
    private Visit visit;
    /**
     * Stays null until the presenter reports it. While null and a visit is shown, refreshViews
     * asks for it again.
     */
    private VisitCancelStatus cancelStatus;
    /**
     * Set when opened from an appointment or after a matching fragment result. onResume then
     * triggers the action button once and clears it.
     */
    private boolean fromAppointment = false;
    private AppointmentBookingDomain presenter;

    public AppointmentDetailFragment() {
        scheduleTimes = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null) {
            // Each key read here is optional, so any of these values can be null.
            scheduleItem = (ScheduleItem)arguments.getParcelable("ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM");
            this.visit = (Visit) arguments.getParcelable("ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM");
            Appointment app = (Appointment) arguments.getParcelable("ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT");
            // A present appointment overrides the schedule item read just above, because
            // populateFromAppointment builds a new one.
            fromAppointment = app != null;
            if(fromAppointment) {
                populateFromAppointment(app);

                // Once the key is removed, a later onCreate with these arguments finds no
                // appointment. fromAppointment then stays false and onResume does not fire the
                // action again.
                getArguments().remove("ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT");
            }
        }

        // A presenter already held is kept, so one handed back through restoreState is
        // reused rather than replaced.
        if (presenter == null) {
            presenter = new AppointmentBookingDomain(this, getApp().getSessionManager(), this);
        }
        // Saved values override anything taken from the arguments, since this block runs after
        // them.
        if(savedInstanceState != null) {
            scheduleItem = savedInstanceState.getParcelable("ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_ITEM");
            this.visit = savedInstanceState.getParcelable("ScheduleAppointmentDetailFragment.SAVED_VISIT");
            scheduleTimes = savedInstanceState.getParcelableArrayList("ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_TIMES");
            notes = savedInstanceState.getString("ScheduleAppointmentDetailFragment.SAVED_NOTES");

            long selectedStartTimeLong = savedInstanceState.getLong("ScheduleAppointmentDetailFragment.SAVED_SELECTED_START_TIME");
            // -1 is the marker onSaveInstanceState writes when no start time was chosen.
            selectedStartTime = selectedStartTimeLong == -1 ? null : new Date(selectedStartTimeLong);

            // The status is written only when it is non-null, so a missing key returns the -1
            // default and leaves cancelStatus null. A stored value is an ordinal index into
            // VisitCancelStatus.values().
            int cancelStatusInt = savedInstanceState.getInt("ScheduleAppointmentDetailFragment.SAVED_CANCEL_STATUS", -1);
            if (cancelStatusInt >= 0) {
                cancelStatus = VisitCancelStatus.values()[cancelStatusInt];
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached here because refreshViews and onActionButtonClicked read it after the view
        // exists.
        session = getApp().getSessionManager();
        View view = inflater.inflate(R.layout.fragment_appointment_detail, container, false);

        headerView = new ClassDetailBinder(this, view);
        appointmentButton = (Button)view.findViewById(R.id.appointment_button);

        @ColorInt int textBackgroundColor = ContextCompat.getColor(getContext(), R.color.classDetailTextBackground);
        // Same colour as the text background at 80% opacity, so the content behind the panel shows
        // through.
        @ColorInt int translucentTextBackgroundColor = ColorUtils.withAlpha(textBackgroundColor, 0.8F);
        view.findViewById(R.id.classDetailBackground).setBackgroundDrawable(new ColorDrawable(translucentTextBackgroundColor));
        appointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClicked();
            }
        });
        ViewStyler.setButtonColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.successAction));

        // The button is hidden only when the sign-up setting is explicitly false. A missing gym
        // info, missing settings or null flag all leave it visible.
        GymSettings settings = (session.getGymInfo() != null) ? session.getGymInfo().getSettings() : null;
        if (settings != null && settings.getAllowAppointmentsSignUp() != null && !settings.getAllowAppointmentsSignUp()) {
            appointmentButton.setVisibility(View.GONE);
        }
        else {
            appointmentButton.setVisibility(View.VISIBLE);
        }

        setupCellList(view);

        // Assumes the host is a MainNavigationActivity. The share icon lives in that activity's
        // custom action bar view, which onPause hides again.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.setActionBarCustomViewRes(R.layout.schedule_detail_custom_navigation);
        IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAppointment(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pop request left by a denied calendar permission wins over everything else here. The
        // flag is removed before use so it fires only once, and the method returns before the
        // presenter is started.
        Bundle args = getArguments();
        if(args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean shouldPop = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            if (shouldPop) {
                ((MainNavigationActivity) getActivity()).popToRoot();
            }
            return;
        }

        // Starting the presenter and re-registering this fragment as its listener happen on every
        // resume; onPause stops it again.
        presenter.onStart();
        presenter.setListener(this);

        // Looks up an existing success dialog by tag or creates one. Its dismissal clears
        // fromAppointment and runs the action button path for the appointment.
        SelfDismissDialog successDialog = UiHelper.getOrCreateCheckoutSuccessDialog(getChildFragmentManager(), "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG", new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fromAppointment = false;
                onActionButtonClicked();
            }
        });

        refreshViews();
        // A request still running from before the pause keeps the loading dialog up. Its callback
        // will dismiss it and refresh, so nothing else starts here.
        if(presenter.isLoading()) {
            getDialogHelper().showLoadingDialog();
            return;
        }
        MainNavigationActivity act = (MainNavigationActivity) getActivity();
        int fragmentResult = act.getFragmentResult();
        // Both result values are reset to 0 so they are handled once, and both mark the screen as
        // fromAppointment. With 555 the success dialog is shown and the method returns; its
        // dismissal then runs the action. With 4095 control falls through to the fromAppointment
        // branch below.
        switch (fragmentResult) {
            case 4095:
            case 555:
                act.setFragmentResult(0);
                fromAppointment = true;
                if (fragmentResult == 555) {
                    successDialog.show(getChildFragmentManager(), "ScheduleEnrollmentDetail.CHECKOUT_SUCCESS_TAG");
                    return;
                }
                break;
        }
        if (fromAppointment) {
            fromAppointment = false;
            onActionButtonClicked();
        }
        else if(scheduleTimes == null || scheduleTimes.size() == 0) {
            loadTimes();
        }
        else {
            refreshViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any progress dialog is dismissed so it is not left over the next screen.
        getDialogHelper().dismissProgressDialog();
        if(presenter != null) {
            presenter.onStop();
        }
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.hideActionBarCustomView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        switch (requestCode) {
            // Matches the request code that onActionButtonClicked passes to the login screen.
            // After a successful login the menu is rebuilt and the action is retried as the now
            // signed-in user.
            case 47805:
                if (resultCode == Activity.RESULT_OK) {
                    View view = getView();
                    // getView can be null here, for example before the view is recreated; then the
                    // snackbar is skipped.
                    if (view != null) {
                        Snackbar.make(view, R.string.now_you_are_logged_in, Snackbar.LENGTH_SHORT).show();
                    }
                    activity.populateMenu();
                    onActionButtonClicked();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies session type, staff, start and location from the appointment. The end is start plus
     * the session type's default length in minutes, or null when no length is set. The
     * appointment's own start becomes the only candidate time.
     */
    private void populateFromAppointment(Appointment app) {
        scheduleItem = new ScheduleItem();
        scheduleItem.setSessionType(app.getSessionType());
        scheduleItem.setStaff(app.getStaff());
        scheduleItem.setStartDateTime(app.getStartDateTime());
        scheduleItem.setLocation(app.getLocation());
        Date endDateTime = null;
        if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
            // Minutes times 60 times 1000 gives milliseconds: a 45-minute default on a 10:00 start
            // gives 45 × 60000 = 2,700,000 ms, so the end is 10:45.
            endDateTime = new Date(app.getStartDateTime().getTime() + scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000);
        }
        scheduleItem.setEndDateTime(endDateTime);
        notes = app.getNotes();
        scheduleTimes = new ArrayList<>();
        Time time = new Time();
        time.setDateTime(app.getStartDateTime());
        scheduleTimes.add(time);
    }

    private void setupCellList(View view){
        ListView listView = (ListView) view.findViewById(android.R.id.list);

        // get cell items
        cellInfos = new ArrayList<>();

        // Cells are filled by array position: 0 location, 1 start time, 2 end time, 3 notes.
        // refreshViews later writes to positions 1–3 by the same indexes.
        String[] cellItems = getResources().getStringArray(R.array.appointment_detail_items);

        for(int i = 0; i < cellItems.length; i++){
            ReservationCellInfo info = new ReservationCellInfo();
            info.setTitle(cellItems[i]);

            String text;
            switch (i) {
                case 0:
                    text = scheduleItem.getLocation().getName();
                    break;
                case 1:
                    text = timeFormat.format(scheduleItem.getStartDateTime());
                    // The arrow marks the cell as editable, which happens only when no visit is
                    // booked. createDialogFor applies the same rule.
                    info.setShowArrow(visit == null);
                    break;
                case 2:
                    text = scheduleItem.getEndDateTime() != null ? timeFormat.format(scheduleItem.getEndDateTime()) : "";
                    break;
                case 3:
                    info.setShowArrow(visit == null);
                    // For a booked visit with no notes, the notes cell is left out and the list
                    // has three cells. refreshViews checks the size before writing notes.
                    if(TextUtils.isEmpty(notes) && visit != null) {
                        continue;
                    }
                    text = notes;
                    break;
                default:
                    // Reached only if the string array has more than four entries.
                    text = "Error";
                    break;
            }

            info.setText(text);
            cellInfos.add(info);
        }

        cellAdapter = new ReservationAdapter(getActivity(), cellInfos);
        listView.setAdapter(cellAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions with no dialog return null, as do the start time cell for a booked visit and
        // the location and end cells, and the tap is ignored.
        DialogFragment fragment = createDialogFor(position);
        if (fragment != null) {
            DialogHelper.showFragment(getActivity(), fragment);
        }
    }

    private DialogFragment createDialogFor(int position) {
        DialogFragment fragment = null;
        switch (position) {
            case 1:
                if (visit == null) {
                    String currentStartTime = null;
                    if (selectedStartTime != null) {
                        currentStartTime = timeFormat.format(selectedStartTime);
                    }

                    // The picker is built only once, from the times held at that moment. Later
                    // opens only move its selection to the current start time.
                    if (timePickerFragment == null) {
                        List<String> times = new ArrayList<>();
                        for (Time time : scheduleTimes) {
                            times.add(timeFormat.format(time.getDateTime()));
                        }

                        timePickerFragment = SingleChoicePickerDialog.newInstance(
                                R.string.appointment_start_time_selector_title,
                                times,
                                currentStartTime,
                                timeSelectedListener);
                    }
                    else {
                        timePickerFragment.setSelectedItem(currentStartTime);
                    }
                    fragment = timePickerFragment;
                }
                break;
            case 3:
                // The dialog instance is reused, and setNotes pushes in the latest text each time
                // it opens.
                if (notesFragment == null) {
                    notesFragment = NotesDialog.newInstance(
                            R.string.appointment_notes,
                            notes,
                            notesListener);
                }
                notesFragment.setNotes(notes);
                fragment = notesFragment;
                break;
            default:
                break;
        }

        return fragment;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys and the -1 marker mirror the reads in onCreate.
        outState.putParcelable("ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_ITEM", scheduleItem);
        outState.putParcelable("ScheduleAppointmentDetailFragment.SAVED_VISIT", visit);
        outState.putParcelableArrayList("ScheduleAppointmentDetailFragment.SAVED_SCHEDULE_TIMES", scheduleTimes);
        outState.putLong("ScheduleAppointmentDetailFragment.SAVED_SELECTED_START_TIME", selectedStartTime != null ? selectedStartTime.getTime() : -1);
        outState.putString("ScheduleAppointmentDetailFragment.SAVED_NOTES", notes);
        if (cancelStatus != null) {
            outState.putInt("ScheduleAppointmentDetailFragment.SAVED_CANCEL_STATUS", cancelStatus.ordinal());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used by addAppointmentToCalendar.
            case 273: {
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    // Reads the appointment that addAppointmentToCalendar stored in the arguments
                    // before asking for permission.
                    addAppointmentToCalendar((Appointment)getArguments().getParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT"));
                }
                else {
                    // On denial the pop flag is written into the arguments. The next onResume
                    // reads it and returns to the root screen.
                    Bundle args = getArguments();
                    if (args == null) {
                        args = new Bundle();
                        setArguments(args);
                    }
                    args.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                }

                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Permissions)",
                        "Calendar permission accepted",
                        granted);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void refreshViews(){
        // Reads the gym settings through the singleton, not the cached session field, and
        // dereferences its gym info without a null check.
        GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();
        Date endDate = scheduleItem.getEndDateTime();
        String headerStart;
        // Picks the start and end shown. With no candidates, the item's own start is used and its
        // end kept. For a visit, the first candidate is used with the visit's end. If a different
        // start was chosen, the end becomes that start plus the default length. Otherwise the
        // first candidate is chosen and the end derived the same way.
        if(scheduleTimes.isEmpty()){
            headerStart = timeFormat.format(scheduleItem.getStartDateTime());
            selectedStartTime = scheduleItem.getStartDateTime();
        }
        else if(visit != null) {
            selectedStartTime = scheduleTimes.get(0).getDateTime();
            headerStart = timeFormat.format(scheduleTimes.get(0).getDateTime());
            endDate = visit.getEndDateTime();
        }
        else if(selectedStartTime != null && selectedStartTime != scheduleItem.getStartDateTime()){
            headerStart = timeFormat.format(selectedStartTime);
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
                endDate = new Date(selectedStartTime.getTime() + scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000);
            }
        }
        else{
            selectedStartTime = scheduleTimes.get(0).getDateTime();
            headerStart = timeFormat.format(scheduleTimes.get(0).getDateTime());
            if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
                endDate = new Date(scheduleTimes.get(0).getDateTime().getTime() + scheduleItem.getSessionType().getDefaultTimeLength() * 60 * 1000);
            }
        }
        headerView.bindAppointment(scheduleItem, settings, selectedStartTime, endDate);
        // Positions 1 and 2 are always present; only the notes cell at position 3 can be missing.
        cellInfos.get(1).setText(headerStart);

        headerStart = timeFormat.format(endDate);
        cellInfos.get(2).setText(headerStart);

        if(cellInfos.size() == 4) {
            // Null notes are shown as an empty cell.
            String notes = this.notes != null && ! "".equals(this.notes) ? this.notes : "";
            cellInfos.get(3).setText(notes);
        }

        cellAdapter.notifyDataSetChanged();

        // For a visit the button becomes a cancel button. Its visibility waits on the cancel
        // status, which is requested once and applied when onCancelStatusLoaded calls back into
        // this method.
        if(visit != null) {
            if (cancelStatus == null) {
                presenter.loadCancelStatus(visit, this);
            }
            else {
                // Only NON_CANCELLABLE hides the button; every other status shows it.
                appointmentButton.setVisibility(cancelStatus == VisitCancelStatus.NON_CANCELLABLE ? View.GONE : View.VISIBLE);
            }
            appointmentButton.setText(R.string.appointment_cancel);
            ViewStyler.setButtonColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
        }
        else{
            LocationMBOSettings locationSettings = session.getLocationSettings();
            // The label depends on the location setting: book when direct confirmation is on,
            // otherwise request. A missing setting falls back to request.
            if (locationSettings != null && locationSettings.getApptDirectConfirm()) {
                appointmentButton.setText(R.string.appointment_book_appointment);
            }
            else {
                appointmentButton.setText(R.string.appointment_request_appointment);
            }
            ViewStyler.setButtonColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.successAction));
        }

        // A notes dialog that survived recreation still holds the old listener, so it is
        // reattached to this fragment's listener.
        DialogFragment currentDialog = DialogHelper.findDialogFragment(getActivity());
        if (currentDialog instanceof NotesDialog) {
            notesFragment = (NotesDialog)currentDialog;
            notesFragment.setListener(notesListener);
        }
    }

    private SingleChoicePickerDialog.OnItemPickedListener timeSelectedListener = new SingleChoicePickerDialog.OnItemPickedListener() {

        @Override
        public void onItemPicked(NumberPicker picker, String text, int newItemIndex) {
            // newItemIndex indexes scheduleTimes in the same order the picker entries were built
            // in createDialogFor.
            AppointmentDetailFragment.this.selectedStartTime = scheduleTimes.get(newItemIndex).getDateTime();
            AppointmentDetailFragment.this.refreshViews();
        }
    };

    private NotesDialog.OnNotesSavedListener notesListener = new NotesDialog.OnNotesSavedListener() {
        @Override
        public void onNotesChanged(String notes) {
            AppointmentDetailFragment.this.notes = notes;
            AppointmentDetailFragment.this.refreshViews();
        }
    };

    /**
     * Guests go to login first, and onActivityResult calls this method again after success. A
     * booked visit leads to cancellation; otherwise the selected start and notes are sent for
     * booking. The presenter's callbacks then close the progress dialog.
     */
    protected void onActionButtonClicked(){
        if(session.isGuest()){
            AppNavigator.openLoginForResult(this, 47805);
        }
        else if(visit != null) {
            showCancelConfirmation();
        }
        else{
            getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
            presenter.bookAndLoadResources(scheduleItem, selectedStartTime, notes);
        }
    }

    /**
     * Reached through onNotVerified. A yes answer starts the presenter's login flow and shows
     * either its message or its error in a dialog.
     */
    private void showCancelDialogHelper(){
        getDialogHelper().dismissProgressDialog();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        getDialogHelper().showLoadingDialog();
                        presenter.startLogin(new LoginPresenter.UsernameListener() {
                            @Override
                            public void onUsername(String message) {
                                getDialogHelper().dismissProgressDialog();
                                getDialogHelper().showDialog(message, null);
                            }

                            @Override
                            public void onError(Exception error) {
                                getDialogHelper().dismissProgressDialog();
                                getDialogHelper().showErrorDialog(error);
                            }
                        });
                        break;
                }
            }
        };
        getDialogHelper().showYesNoDialog(getString(R.string.dialog_attention_title), getString(R.string.appointment_cancel_confirmation_message, scheduleItem.getSessionType().getName()), listener);
    }

    private void showCancelConfirmation(){
        String title = Application.getInstance().getString(R.string.dialog_attention_title);

        // A null status counts as not late. The same flag picks the warning text and is passed to
        // cancelAppointment.
        final boolean isLateCancel = cancelStatus != null ? cancelStatus == VisitCancelStatus.CANCELLABLE_LATE : false;

        String message = getString(isLateCancel ? R.string.appointment_late_cancel_warning_msg : R.string.appointment_cancel_confirmation_message,
                scheduleItem.getSessionType().getName());
        getDialogHelper().showYesNoDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
                        presenter.cancelAppointment(AppointmentDetailFragment.this.visit, isLateCancel);
                        break;
                }
            }
        });
    }

    private void loadTimes() {
        // Without a visit the times come from the presenter and arrive in onSessionTimes or
        // onSessionTimesError. A visit has exactly one time, its own start.
        if(visit == null) {
            getDialogHelper().showLoadingDialog();
            presenter.loadSessionTimes(scheduleItem);
        }
        else {
            scheduleTimes = new ArrayList<>();
            Time time = new Time();
            time.setDateTime(visit.getStartDateTime());
            scheduleTimes.add(time);
            refreshViews();
        }
    }

    private void shareAppointment(Activity activity) {
        Intent intent = ShareHelper.createShareIntent(activity, scheduleItem);
        activity.startActivity(intent);

        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs(
                "(Sharing) | Appointment shared");
    }

    @Override
    public void onError(Exception exception) {
        // Volley errors get the generic network dialog; any other exception is shown with its own
        // error dialog.
        if(exception instanceof VolleyError)
        {
            //Network Error
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showNetworkErrorDialog();
        }
        else {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showErrorDialog(exception);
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
    public void onSessionTimes(List<Time> times) {
        // Each returned time keeps its time of day but takes the year, month and day of the
        // schedule item's start. A 14:30 entry on any day becomes 14:30 on the item's day. The
        // Time objects are changed in place, and one Calendar is reused for all of them.
        Calendar cal = Calendar.getInstance();
        Date startDate = scheduleItem.getStartDateTime();
        Calendar startCal = new GregorianCalendar();
        startCal.setTime(startDate);
        for(Time time : times) {
            cal.setTime(time.getDateTime());
            cal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, startCal.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, startCal.get(Calendar.DAY_OF_MONTH));
            time.setDateTime(cal.getTime());
        }

        // The list is copied, then the views are redrawn before the loading dialog is dismissed.
        scheduleTimes = new ArrayList<>(times);
        refreshViews();
        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onSessionTimesError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }

    @Override
    public void onCancelled(final Appointment appointment) {
        getDialogHelper().dismissProgressDialog();

        // The event to remove is built from the schedule item's name, start and end, not from the
        // returned appointment.
        CalendarEvent oldAppt = new CalendarEvent();
        oldAppt.setTitle(scheduleItem.getSessionType().getName());
        oldAppt.setStart(scheduleItem.getStartDateTime());
        oldAppt.setEnd(scheduleItem.getEndDateTime());

        List<CalendarEvent> list = new ArrayList<>();
        list.add(oldAppt);

        if (session.isReviewNotificationEnabled()) {
            String gymName = getApp().getSelectedGym() != null ? getApp().getSelectedGym().getName() : getString(R.string.app_name);
            // A null appointment id is passed as 0.
            int appointmentId = appointment.getAppointmentID() != null ? appointment.getAppointmentID() : 0;
            CalendarHelper.addCancelledEvent(getContext(), appointmentId, session.getMasterLocationId(), gymName, appointment.getEndDateTime());
        }
        // Calendar entries are removed only when write permission is already granted; no request
        // is made here. Both branches end in the same success dialog, which returns to the root
        // screen.
        boolean canEditCalendar = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;

        if (canEditCalendar) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getDialogHelper().showDialog(R.string.dialog_success_title,
                            R.string.dialog_appointment_has_been_canceled_message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainNavigationActivity act = (MainNavigationActivity) getActivity();
                                    act.popToRoot();
                                }
                            });
                }
            };
            CalendarHelper.removeEvents(list, getActivity(), listener);
        }
        else {
            getDialogHelper().showDialog(R.string.dialog_success_title,
                    R.string.dialog_appointment_has_been_canceled_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainNavigationActivity act = (MainNavigationActivity) getActivity();
                            act.popToRoot();
                        }
                    });
        }
    }

    @Override
    public void onBooked(final Appointment appointment) {
        getDialogHelper().dismissProgressDialog();
        String message = getString(R.string.appointment_book_success, scheduleItem.getSessionType().getName());

        String addReminder = getString(R.string.booking_add_reminder);

        // Close and the reminder label fill the dialog's buttons. The handler below treats neutral
        // as leaving and positive as adding to the calendar.
        SparseArray<CharSequence> buttons = DialogHelper.buildButtonArray(getString(R.string.close), addReminder, null);

        String booked = getString(R.string.dialog_success_title);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonIndex) {
                switch (buttonIndex)
                {
                    case DialogInterface.BUTTON_NEUTRAL:
                        /* Navigate back on neutral button */
                        MainNavigationActivity act = (MainNavigationActivity) getActivity();
                        act.popToRoot();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        addAppointmentToCalendar(appointment);
                        break;

                    default:
                        break;
                }
            }
        };

        if (session.isReviewNotificationEnabled()) {
            String gymName = getApp().getSelectedGym() != null ? getApp().getSelectedGym().getName() : getString(R.string.app_name);
            // Same reminder setup as in onCancelled, but for a booked appointment.
            int appointmentId = appointment.getAppointmentID() != null ? appointment.getAppointmentID() : 0;
            CalendarHelper.addBookedEvent(getContext(), appointmentId, session.getMasterLocationId(), gymName, appointment.getEndDateTime());
        }

        // Close leaves the screen before the note's dismissal shares, so the activity is kept.
        final Activity activity = getActivity();
        android.app.a_2.c_2 cancelListener = new android.app.a_2.c_2() {
            @Override
            public void a(DialogInterface dialog) {
                shareAppointment(activity);
            }
        };

        getDialogHelper().showDialog(booked, message, buttons, listener, cancelListener);
    }

    @Override
    public void onCancelStatusLoaded(VisitCancelModel model) {
        // The model's integer is used directly as an index into VisitCancelStatus.values(). The
        // same ordinal form is saved in onSaveInstanceState.
        cancelStatus = VisitCancelStatus.values()[model.isCancellable];
        refreshViews();

        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onCancelStatusError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error);
    }

    @Override
    public void onCancelError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showErrorDialog(error);
    }

    @Override
    public void showMessage(@StringRes int messageId) {
        getDialogHelper().dismissProgressDialog();
        String title = Application.getInstance().getString(R.string.dialog_attention_title);
        String message = getString(messageId, scheduleItem.getSessionType().getName());
        getDialogHelper().showYesNoDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
                        presenter.cancelAppointment(AppointmentDetailFragment.this.visit, true);
                }
            }
        });
    }

    @Override
    public void onPaymentRequired(Appointment appointment) {
        getDialogHelper().dismissProgressDialog();
        GymSettings settings = null;
        if (SessionManager.getInstance(Application.getInstance()).getGymInfo() != null) {
            settings = SessionManager.getInstance(Application.getInstance()).getGymInfo().getSettings();
        }

        // The services purchase screen opens only when the buy-services tab is enabled and the
        // screen was not reached as fromAppointment. Missing settings count as disabled, and then
        // the no-payment error is shown.
        if ((settings != null ? settings.getEnableBuyServicesTab() : false) && !fromAppointment) {
            Bundle params = new Bundle();
            params.putParcelable("POSServicesFragment.ARG_APPOINTMENT", appointment);
            startActivity(AppNavigator.createPosServicesIntent(getContext(), params));
        } else {
            String noPaymentAllowedMessage = Application.getInstance().getString(R.string.appointment_no_payment);
            getDialogHelper().showErrorDialog(new MessageDialog(noPaymentAllowedMessage));
        }
    }

    @Override
    public void onNotVerified() {
        showCancelDialogHelper();
    }

    private void addAppointmentToCalendar(Appointment appointment) {
        int hasWriteCalendarPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);

        // Without write permission the appointment is stored in the arguments so the permission
        // callback can add it later. When a rationale is due, it is shown first and the request is
        // made when that dialog is dismissed.
        if (hasWriteCalendarPermission != PackageManager.PERMISSION_GRANTED) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            args.putParcelable("CalendarHelper.SAVED_PERMISSION_OBJECT", appointment);

            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));

                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR},
                                273);
                    }
                };

                getDialogHelper().showIconDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction, listener);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 273);
            }
        } else {
            CalendarEvent event = new CalendarEvent();
            event.setTitle(appointment.getSessionType().getName());
            // The location text is the two address fields joined with a comma and a space.
            event.setLocation(String.format("%s, %s", appointment.getLocation().getAddress(), appointment.getLocation().getAddress2()));
            event.setStart(appointment.getStartDateTime());
            event.setEnd(appointment.getEndDateTime());

            List<CalendarEvent> events = new ArrayList<>();
            events.add(event);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainNavigationActivity act = (MainNavigationActivity) getActivity();
                    act.popToRoot();
                }
            };
            // After the events are added, the dialog's click returns to the root screen.
            CalendarHelper.addEvents(events, getActivity(), listener);
        }
    }

    @Override
    public Map<String, Object> saveState() {
        HashMap<String, Object> map = new HashMap<>();
        // The presenter is stored under its runtime class's simple name.
        map.put(presenter.getClass().getSimpleName(), presenter);
        return map;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> data) {
        Timber.d("Loading retained Fragment Data %1$s", data);
        // Looked up by AppointmentBookingDomain's simple name, which matches the key from
        // saveState only when the presenter's runtime class is exactly that class. A missing entry
        // sets the presenter to null, and onCreate then creates a new one.
        presenter = (AppointmentBookingDomain) data.get(AppointmentBookingDomain.class.getSimpleName());
    }
}
