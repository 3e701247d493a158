/*
 * Runs the screen for booking one class as a repeating reservation: the user picks a repeat
 * interval, weekdays, and a start and end date, and the screen books every matching session at
 * once. The presenter first loads the class's schedule, and its weekdays fill the day picker. Then
 * each change to a list row feeds updateReservationCount, which asks
 * ClassBookingPresenter.generateSessionDates for the dates and shows their count. The booking
 * button sends those dates to the presenter, and onClassesAdded shows a summary, marks the class
 * as booked and can add the booked sessions to the device calendar. Picker state is kept across
 * recreation through the instance-state bundle and the fragment arguments.
 */
package com.weldaza.fma.views.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.domain.view.ClassBookingPresenter;
import com.weldaza.fma.domain.view.LoginPresenter;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.ShareHelper;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.fma.util.ViewStyler;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.detail.ClassDetailBinder;
import com.weldaza.fma.views.adapters.ReservationAdapter;
import com.weldaza.fma.views.fragments.dialogs.BookingSummaryDialogFragment;
import com.weldaza.fma.views.dialogs.DatePickerDialogFragment2;
import com.weldaza.fma.views.dialogs.DaysOfWeekDialogFragment;
import com.weldaza.fma.views.dialogs.RecurrenceDialogFragment;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.mindbodyonline.connect.utils.ClassDataConverter;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Visit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that collects the repeat rules for a class, shows how many sessions they produce, and
 * books them through ClassBookingPresenter, whose callbacks it receives as both the booking view
 * and the booking callback. Dialog state, the picked dates and the loaded schedule live in fields
 * that onSaveInstanceState writes out and onCreate reads back. The presenter itself is handed over
 * through saveState and restoreState.
 */
public class ScheduleClassSignupFragment extends BaseFragment implements AdapterView.OnItemClickListener,
                                                                         ClassBookingPresenter.ClassBookingView,
                                                                         ClassBookingContract.BookingCallback
{
    //UI variables
    private ReservationAdapter reservationAdapter;
    /**
     * Created once by createDialog and reused each time row 0 is tapped.
     */
    private DialogFragment recurrenceDialog;
    /**
     * Created once by createDialog and reused each time row 1 is tapped.
     */
    private DialogFragment daysDialog;
    
    //Data variables
    private ClassTypeObject classObject;
    /**
     * Stays null until onScheduleLoaded or a restored bundle sets it; updateReservationCount does
     * nothing while it is null.
     */
    private ClassSchedule classSchedule;
    /**
     * Values come from the every_types and every_amount string arrays; setupReservationList
     * defaults each to the first entry.
     */
    private String everyType, everyAmount;
    /**
     * Parallel to selectedDays: index i of one matches index i of the other, so both arrays must
     * keep the same length.
     */
    private String[] daysOfWeek;
    private boolean[] selectedDays;
    /**
     * Both dates start at the class's start time and are changed only through the date handlers,
     * which reset them to local midnight of the picked day.
     */
    private Date startDate, endDate;
    /**
     * Set to 2 or 3 by createDialog just before a date picker is shown, and saved with the
     * instance state, so dateListener still knows which date to change after a recreation.
     */
    private int datePickerIndex;
    private List<ReservationCellInfo> reservationCells;
    private Button recurringButton;
    private ListView reservationList;
    private ClassBookingPresenter presenter;
    /**
     * True until the schedule has loaded or been restored; onResume starts a load only while it is
     * true.
     */
    private boolean scheduleLoadPending;
    /**
     * Short weekday name in the default locale, used for the single initial day label before the
     * schedule arrives.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
    private final SimpleDateFormat longDayFormat = new SimpleDateFormat("EEEE MMM/d", Locale.getDefault());
    private ClassDetailBinder classDetailView;
    private SessionManager session;
    
    /**
     * Listener for selecting a date from date picker popup
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        // The handler is chosen by which picker createDialog opened last; any other index ignores
        // the result.
        @Override
        public void onDateSet(DatePicker calendar, int year, int month, int day) {
            if (datePickerIndex == 2) {
                onStartDateSelected(day, month, year);
            }
            else if (datePickerIndex == 3) {
                onEndDateSelected(day, month, year);
            }
        }
    };
    
    /**
     * Listener for selecting recurrence interval from recurrence dialog popup
     */
    private RecurrenceDialogFragment.RecurrenceListener recurrenceListener = new RecurrenceDialogFragment.RecurrenceListener() {
        @Override
        public void onRecurrenceSelected(String type, String amount) {
            // Stores the new values first, so updateReservationCount uses them when it regenerates
            // the session dates.
            everyAmount = amount;
            everyType = type;
            String newLabel = getString(R.string.reservation_weeks_row, everyAmount, everyType);
            reservationCells.get(0).setText(newLabel);
            updateReservationCount();
            reservationAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Listener for selecting recurrence days of week
     */
    private DaysOfWeekDialogFragment.DaysOfWeekListener daysListener = new DaysOfWeekDialogFragment.DaysOfWeekListener() {
        @Override
        public void onDaysSelected(String[] days, boolean[] selectedDays) {
            // Keeps only the checked names, in order. For example, days {Mon, Wed, Fri} with flags
            // {true, false, true} give "Mon - Fri" on row 1.
            String[] daysEnabled = new String[days.length];
            int setSize = 0;
            for (int i = 0; i < days.length; i++) {
                if (selectedDays[i]) {
                    daysEnabled[setSize] = days[i];
                    setSize++;
                }
            }
            String[] actualDaysEnabled = new String[setSize];
            System.arraycopy(daysEnabled, 0, actualDaysEnabled, 0, actualDaysEnabled.length);
            // Replaces the field with the array from the dialog, so later session counts and
            // bookings use exactly these flags.
            ScheduleClassSignupFragment.this.selectedDays = selectedDays;
            reservationCells.get(1).setText(StringUtils.join(actualDaysEnabled, " - "));
            updateReservationCount();
            reservationAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Reads the class from the arguments on every creation, but seeds both dates from its start
     * only on a fresh start; on a recreation, dates, picker index, repeat values, days and
     * schedule come from the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classObject = getArguments().getParcelable("ScheduleClassSignupFragment.ARG_CLASS");
        scheduleLoadPending = true;
        if (savedInstanceState == null) {
            if (classObject != null) {
                // Start and end are separate copies of the class start, so changing one Date does
                // not move the other.
                startDate = new Date(classObject.getStartDate().getTime());
                endDate = new Date(classObject.getStartDate().getTime());
            }
        }
        else {
            // These keys match the ones written by onSaveInstanceState.
            long savedStart = savedInstanceState.getLong("SAVED_START_DATE");
            long savedEnd = savedInstanceState.getLong("SAVED_END_DATE");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(savedStart);
            startDate = cal.getTime();
            cal.setTimeInMillis(savedEnd);
            endDate = cal.getTime();
            
            datePickerIndex = savedInstanceState.getInt("SAVED_DATE_PICKER_INDEX");
            everyAmount = savedInstanceState.getString("SAVED_EVERY_AMOUNT_VALUE");
            everyType = savedInstanceState.getString("SAVED_EVERY_TYPE_VALUE");
            
            daysOfWeek = savedInstanceState.getStringArray("SAVED_DAYS_OF_WEEK");
            selectedDays = savedInstanceState.getBooleanArray("SAVED_SELECTED_DAYS_OF_WEEK");
            classSchedule = savedInstanceState.getParcelable("SAVED_CLASS_SCHEDULE");
            // The schedule came back with the bundle, so onResume must not load it again.
            scheduleLoadPending = false;
        }

        // Builds a presenter only if none is already set, so one put in by restoreState is kept.
        if (presenter == null) {
            presenter = new ClassBookingPresenter(this, getApp().getSessionManager(), this);
        }
        
        session = getApp().getSessionManager();
        if(savedInstanceState!=null){
            // A dialog that was open before the recreation gets this instance's listeners, so its
            // result reaches the new fragment.
            DialogFragment dialog = DialogHelper.findDialogFragment(getActivity());
            if(dialog!=null) {
                bindFragmentListener(dialog);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule_class_signup, container, false);
        classDetailView = new ClassDetailBinder(this, view);
        
        View textBackground = view.findViewById(R.id.classDetailBackground);
        Drawable fillDrawable = new ColorDrawable(
            ColorUtils.withAlpha(ContextCompat.getColor(getContext(), R.color.classDetailTextBackground), 0.8F)
        );
        textBackground.setBackgroundDrawable(fillDrawable);
        
        recurringButton = (Button) view.findViewById(R.id.class_reservation_recurring);
        reservationList = (ListView) view.findViewById(R.id.class_reservation_list);
        setupReservationList();
        recurringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs classSchedule to be loaded, because the id comes from the schedule's class
                // description.
                bookSchedule(classSchedule.getClassDescription().getId());
            }
        });
        // Builds the list before binding the class details, because setupReservationList reads
        // classObject and the restored dates.
        ViewStyler.setButtonColor(recurringButton, ContextCompat.getColor(getContext(), R.color.successAction));
        bindClassDetail();
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // The flag is set when calendar permission is refused with no rationale left to show. It
        // is removed as soon as it is read, so it acts on one resume only.
        if (args != null && args.containsKey("CalendarHelper.ARG_SHOULD_POP_FRAGMENT")) {
            boolean shouldPop = args.getBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            args.remove("CalendarHelper.ARG_SHOULD_POP_FRAGMENT");
            if (shouldPop) {
                ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
            }
        } else {
            // Reattaches the listener that onPause cleared, so presenter results that arrive while
            // the screen is visible reach this fragment.
            presenter.onStart();
            presenter.setListener(this);
            updateReservationCount();
    
            // A request still running from before the pause gets its progress dialog back; its
            // callback will dismiss it.
            if (presenter.isLoading()) {
                getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
            } else {
                MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();
                // When the activity holds result 4095, the result is reset to RESULT_CANCELED
                // first, so the booking click below runs only once.
                if (mainActivity.getFragmentResult() == 4095) {
                    mainActivity.setFragmentResult(Activity.RESULT_CANCELED);
                    recurringButton.performClick();
                }
                
                else if (scheduleLoadPending) {
                    // Loads the schedule only if neither an earlier load nor a restored bundle has
                    // supplied it.
                    refreshClass();
                }
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 273 is the request code that addClassesToCalendar and the rationale dialogs pass to
            // requestPermissions.
            case 273:
                // Counts as accepted only if at least one result came back and the first one is a
                // grant; an empty result, as from a dismissed request, counts as refused.
                boolean acceptedPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (acceptedPermission) {
                    //start over
                    addClassesToCalendar(getArguments().<ClassData>getParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT"));
                } else {
                    // When a rationale may still be shown, the dialog explains the permission and,
                    // on dismiss, asks again with the same code, which brings the flow back here.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                        //Recover
                        String title = getString(R.string.permissions_request_title);
                        String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                        getDialogHelper().showIconDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction,
                                                         new DialogInterface.OnDismissListener() {
                                                             @Override
                                                             public void onDismiss(DialogInterface dialog) {
                                                                 requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR },
                                                                                    273);
                                                             }
                                                         });
                    } else {
                        // Refused for good: the pop flag is stored in the arguments, and onResume
                        // acts on it.
                        Bundle args = this.getArguments();
                        if (args == null) {
                            args = new Bundle();
                            this.setArguments(args);
                        }
                        args.putBoolean("CalendarHelper.ARG_SHOULD_POP_FRAGMENT", true);
                    }
                }
                // Logs the outcome on every path of this request code, whether the permission was
                // granted or not.
                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Permissions)", "Calendar permission accepted", acceptedPermission);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needs both dates to be non-null; they stay null only when the fragment was first created
        // without a class argument.
        outState.putLong("SAVED_START_DATE", startDate.getTime());
        outState.putLong("SAVED_END_DATE", endDate.getTime());
        outState.putInt("SAVED_DATE_PICKER_INDEX", datePickerIndex);
        
        outState.putString("SAVED_EVERY_AMOUNT_VALUE", everyAmount);
        outState.putString("SAVED_EVERY_TYPE_VALUE", everyType);
        outState.putStringArray("SAVED_DAYS_OF_WEEK", daysOfWeek);
        outState.putBooleanArray("SAVED_SELECTED_DAYS_OF_WEEK", selectedDays);
        
        outState.putParcelable("SAVED_CLASS_SCHEDULE", classSchedule);
    }
    
    /**
     * Fills the five option rows whose list positions match the ids in createDialog: 0 interval, 1
     * days, 2 start, 3 end, 4 session count. The reservation_items array must keep that order.
     */
    private void setupReservationList() {
        Resources resources = getResources();
        String[] types = resources.getStringArray(R.array.every_types);
        String[] amounts = resources.getStringArray(R.array.every_amount);
        // On first load, before the schedule arrives, the only day offered is the class's own
        // weekday, already checked.
        if (daysOfWeek == null || selectedDays == null) {
            //This is initial loading; start out with the currently selected day
            daysOfWeek = new String[]{ dayFormat.format(classObject.getStartDate()) };
            selectedDays = new boolean[]{ true };
        }
        if (everyAmount == null) {
            everyAmount = amounts[0];
        }
        if (everyType == null) {
            everyType = types[0];
        }

        reservationCells = new ArrayList<>();
        String[] items = getResources().getStringArray(R.array.reservation_items);
        // Builds one cell per title in reservation_items. Any position beyond 4 shows "Error"
        // without an arrow, and createDialog returns null for it.
        for(int i = 0; i < items.length; i++){
            ReservationCellInfo info = new ReservationCellInfo();
            info.setTitle(items[i]);
            String text;
            boolean showArrow;
            switch(i){
                case 0:
                    text = getString(R.string.reservation_weeks_row, everyAmount, everyType);
                    showArrow = true;
                    break;
                case 1:{
                    // Same compacting as daysListener, run here on the restored or default arrays.
                    String[] daysEnabled = new String[daysOfWeek.length];
                    int setSize = 0;
                    for (int j = 0; j < daysOfWeek.length; j++) {
                        if (selectedDays[j]) {
                            daysEnabled[setSize] = daysOfWeek[j];
                            setSize++;
                        }
                    }
                    String[] actualDaysEnabled = new String[setSize];
                    System.arraycopy(daysEnabled, 0, actualDaysEnabled, 0, actualDaysEnabled.length);
                    text = StringUtils.join(actualDaysEnabled, " - ");
                    showArrow = true;
                    break;
                }
                case 2:
                    text = String.format("(%s)", longDayFormat.format(startDate));
                    showArrow = true;
                    break;
                case 3:
                    text = String.format("(%s)", longDayFormat.format(endDate));
                    showArrow = true;
                    break;
                case 4:
                    // Placeholder count until updateReservationCount can compute the real value
                    // from the loaded schedule.
                    text = "1";
                    showArrow = false;
                    break;
                default:
                    text = "Error";
                    showArrow = false;
                    break;
            }
            info.setText(text);
            info.setShowArrow(showArrow);
            reservationCells.add(info);
        }
        // Each row tap goes to onItemClick, which turns the position into a dialog id.
        reservationAdapter = new ReservationAdapter(getActivity(), reservationCells);
        reservationList.setAdapter(reservationAdapter);
        reservationList.setOnItemClickListener(this);
    }
    
    private void bindClassDetail() {
        //Bind class summary details
        GymSettings settings = SessionManager.getInstance(getActivity()).getGymInfo().getSettings();
        LocationMBOSettings locationSettings = SessionManager.getInstance(getActivity()).getLocationSettings();
        // Without location settings, subsInRed counts as false.
        final boolean subsInRed = locationSettings != null && locationSettings.getSubsInRed();
        classDetailView.bindClass(classObject, settings, subsInRed);
    }
    
    /*
    * Bind a dialog fragment from the interface
    */
    protected void bindFragmentListener(DialogFragment fragment){
        // Any other dialog type is left unbound.
        if(fragment instanceof DatePickerDialogFragment2){
            ((DatePickerDialogFragment2)fragment).setOnDateSetListener(dateListener);
        }
        else if(fragment instanceof RecurrenceDialogFragment){
            ((RecurrenceDialogFragment)fragment).setListener(recurrenceListener);
        }
        else if(fragment instanceof DaysOfWeekDialogFragment){
            ((DaysOfWeekDialogFragment)fragment).setListener(daysListener);
        }
    }
    
    /**
     * Maps a list position to its dialog. Rows 0 and 1 reuse cached dialogs, rows 2 and 3 build a
     * fresh date picker opened on the current start or end date, and any other id gives null, so
     * nothing is shown.
     */
    protected DialogFragment createDialog(int id){
    
        DialogFragment dialog;
        switch(id){
            case 0:{
                // The cached dialog keeps the interval values it was built with.
                if(recurrenceDialog==null) {
                    recurrenceDialog = RecurrenceDialogFragment.newInstance(R.string.class_signup_make_this_reservation_every, everyAmount, everyType,
                                                                  recurrenceListener);
                }
                dialog = recurrenceDialog;
                break;
            }
            case 1:{
                if(daysDialog==null){
                    daysDialog = DaysOfWeekDialogFragment.newInstance(R.string.class_signup_select_day, daysOfWeek, selectedDays, daysListener);
                }
                dialog = daysDialog;
                break;
            }
            case 2:{
                Calendar startCal = new GregorianCalendar();
                startCal.setTime(startDate);
                int year = startCal.get(Calendar.YEAR);
                int month = startCal.get(Calendar.MONTH);
                int day = startCal.get(Calendar.DATE);
                // Set before the picker opens, because dateListener reads it when the user picks a
                // date.
                datePickerIndex = 2;
                dialog = DatePickerDialogFragment2.newInstance(R.string.class_signup_start_date, 0, 2, startCal, dateListener, DatePickerDialogFragment2.FLAG_DAY | DatePickerDialogFragment2.FLAG_MONTH | DatePickerDialogFragment2.FLAG_YEAR);
                break;
            }
            case 3:{
                Calendar endCal = new GregorianCalendar();
                endCal.setTime(endDate);
                int year = endCal.get(Calendar.YEAR);
                int month = endCal.get(Calendar.MONTH);
                int day = endCal.get(Calendar.DATE);
                datePickerIndex = 3;
                dialog = DatePickerDialogFragment2.newInstance(R.string.class_signup_end_date, 0, 2, endCal, dateListener, DatePickerDialogFragment2.FLAG_DAY | DatePickerDialogFragment2.FLAG_MONTH | DatePickerDialogFragment2.FLAG_YEAR);
                break;
            }
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
    
    /**
     * Accepts the date only if it is on or after the class's calendar day, comparing year and then
     * day of year so that time of day is ignored. For example, with the class on day 100, day 99
     * of the same year is rejected, and day 5 of the next year is accepted because its year is
     * higher.
     */
    private void onStartDateSelected(int day, int month, int year) {
        //Verify that the selected date is valid: must be the same or later than class date
        Calendar selectedCal = new GregorianCalendar(year, month, day);
        Calendar classCal = Calendar.getInstance();
        classCal.setTime(classObject.getStartDate());
        int selectedDay = selectedCal.get(Calendar.DAY_OF_YEAR);
        int selectedYear = selectedCal.get(Calendar.YEAR);
        int classDay = classCal.get(Calendar.DAY_OF_YEAR);
        int classYear = classCal.get(Calendar.YEAR);
        if (!(classYear < selectedYear || (classYear == selectedYear && classDay <= selectedDay))) {
            MessageDialog dialog = new MessageDialog(getString(R.string.class_signup_date_start_before_class));
            getDialogHelper().showErrorDialog(dialog);
        }
        else {
            // The new start is local midnight of the picked day, because the calendar was built
            // from year, month and day alone.
            startDate = selectedCal.getTime();
            // startDate is assigned first, so the end-date check that follows compares against the
            // new start, sees the same day and accepts it; the end then moves to the new start.
            if (startDate.after(endDate)) {
                //Start date can't be after end date; so, move the end date to the start date
                onEndDateSelected(day, month, year);
            }
            String newLabel = String.format("(%s)", longDayFormat.format(startDate));
            reservationCells.get(2).setText(newLabel);
            updateReservationCount();
            reservationAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Accepts the end only if it is on or after the start's calendar day. On rejection an error
     * dialog appears and endDate, its label and the count stay as they were.
     */
    private void onEndDateSelected(int day, int month, int year) {
        //Verify that the selected date is valid: must be the same or later than start date
        Calendar selectedCal = new GregorianCalendar(year, month, day);
        Calendar classCal = Calendar.getInstance();
        classCal.setTime(startDate);
        int selectedDay = selectedCal.get(Calendar.DAY_OF_YEAR);
        int selectedYear = selectedCal.get(Calendar.YEAR);
        int classDay = classCal.get(Calendar.DAY_OF_YEAR);
        int classYear = classCal.get(Calendar.YEAR);
        // This is the same check as for the start, made against the start date's day.
        if (!(classYear < selectedYear || (classYear == selectedYear && classDay <= selectedDay))) {
            MessageDialog dialog = new MessageDialog(getString(R.string.class_signup_date_end_before_start));
            getDialogHelper().showErrorDialog(dialog);
        }
        else {
            endDate = selectedCal.getTime();
            String newLabel = String.format("(%s)", longDayFormat.format(endDate));
            reservationCells.get(3).setText(newLabel);
            updateReservationCount();
            reservationAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Row 4 changes only after a schedule exists. The count is the size of the date list that
     * bookSchedule would send with the same fields.
     */
    private void updateReservationCount() {
        if(classSchedule!=null) {
            List<Date> dates = ClassBookingPresenter.generateSessionDates(daysOfWeek, everyAmount, selectedDays, everyType,
                                                                         classSchedule, startDate, endDate);
            reservationCells.get(4).setText("" + dates.size());
        }
    }
    
    /**
     * Hides progress and detaches the presenter listener while the screen is paused; onResume
     * reverses both.
     */
    @Override
    public void onPause() {
        super.onPause();
        getDialogHelper().dismissProgressDialog();
        presenter.setListener(null);
    }

    /**
     * Generates the session dates from the current picker state and asks the presenter to load
     * classes for them. The result arrives in onClassesAdded or one of the error callbacks, which
     * dismiss the progress dialog.
     */
    protected void bookSchedule(Integer classDescriptionId){
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
        List<Date> scheduleDates = ClassBookingPresenter
                .generateSessionDates(daysOfWeek, everyAmount, selectedDays, everyType, classSchedule, startDate, endDate);
        // The schedule's location id and schedule id go with the dates, so classSchedule must
        // already be loaded.
        presenter.loadClasses(getApp().getSessionManager(), scheduleDates, startDate, endDate, classSchedule.getLocation().getId(), classSchedule.getId());
    }

    protected void refreshClass() {
        getDialogHelper().showProgressDialog(R.string.progress_dialog_processing_message);
        // The result comes back through onScheduleLoaded, or through showError or onError.
        presenter.loadClassSchedule(classObject);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the createDialog id.
        DialogFragment dialog = createDialog(position);
        if(dialog!=null) {
            DialogHelper.showFragment(getActivity(), dialog);
        }
    }
    
    private void shareClass(Activity activity) {
        // Uses the activity passed in rather than getActivity(), so the share can still start
        // after the fragment has been popped.
        activity.startActivity(ShareHelper.createShareIntent(activity, session, classObject));
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Sharing) | Class shared");
    }

    /**
     * On the positive button, shows a loading dialog and starts the presenter's login. Both the
     * username result and the error result dismiss that dialog before showing their own. Reached
     * from onNotVerified.
     */
    private void confirmCancelClass() {
        getDialogHelper().showResendActivationDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    getDialogHelper().showLoadingDialog();
                    presenter.startLogin(new LoginPresenter.UsernameListener() {
                        @Override
                        public void onUsername(String username) {
                            getDialogHelper().dismissProgressDialog();
                            getDialogHelper().showActivationSentDialog(username);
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
    
    @Override
    public void onError(Exception error) {
        // Volley errors get a generic network dialog; any other exception is shown itself. Both
        // branches first dismiss the progress dialog.
        if (error instanceof VolleyError) {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showNetworkErrorDialog();
        }
        else {
            getDialogHelper().dismissProgressDialog();
            getDialogHelper().showErrorDialog(error);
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
    public void onCancelFailed(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }
    
    @Override
    public void onFavoritesLoaded(ClassTypeObject[] classes) {
    
    }
    
    @Override
    public void showError(Exception error) {
        getDialogHelper().dismissProgressDialog();
        getDialogHelper().showNetworkErrorDialog();
    }

    @Override
    public void onCancelled() {
        
    }
    
    @Override
    public void onSignInFailed(Exception error) {
    
    }
    
    @Override
    public void onClassCancelled(boolean waitList) {
    
    }
    
    /**
     * Handles the booking reply: logs the attempt, and on success marks the class as booked using
     * the earliest session. Then, on success or failure, it shows a summary whose buttons lead to
     * the calendar or back out of the screen.
     */
    @Override
    public void onClassesAdded(Integer[] classIds, boolean waitList, AddClientsToClassesResponse result) {
        getDialogHelper().dismissProgressDialog();
    
        Map<String, String> logAttributes = new HashMap<>();
        logAttributes.put("clientID", String.valueOf(UserSession.getUser().getId()));
        logAttributes.put("classIDs", TextUtils.join(",", classIds));
        // Always logged as "false" here, whatever waitList holds.
        logAttributes.put("isWaitList", String.valueOf(false));
        logAttributes.put("API response Status", result.getStatus());
    
        // Copied into a new list, so the sort below and the summary dialog use this list and not
        // the response's own.
        ArrayList<ClassData> classes = new ArrayList<>(result.getClasses());
        if (result.isSuccess()) {
            // Sorting by date puts the earliest session first; get(0) then needs at least one
            // class in a successful result.
            Collections.sort(classes, GetClassesResponse.getClassDataComparatorByDate());
            ClassData soonest = classes.get(0);
            Visit visit_newBooking = new Visit();
            visit_newBooking.setId(soonest.getId());
            visit_newBooking.setClassName(soonest.getClassDescription().getName());
            visit_newBooking.setStartTimeString(DateFormats.formatStartTime(soonest.getStartDateTime()));
            visit_newBooking.setEndTimeString(DateFormats.formatEndTime(soonest.getEndDateTime()));
    
            // The review reminder is keyed to the earliest session's id and end time. The gym name
            // falls back to the app name when no gym is selected.
            if (session.isReviewNotificationEnabled()) {
                String gymName;
                if (getApp().getSelectedGym() != null) {
                    gymName = getApp().getSelectedGym().getName();
                } else {
                    gymName = getString(R.string.app_name);
                }
                CalendarHelper.scheduleReviewNotification(getContext(),
                                                     soonest.getId(),
                                                     session.getMasterLocationId(),
                                                     gymName,
                                                     soonest.getEndDateTime());
            }
            // The visit list of the class shown on this screen is replaced by the single earliest
            // new booking.
            Visit[] visits = new Visit[]{ visit_newBooking };
            classObject.setVisits(visits);
            classObject.getStatus().setId(2);

            // The registered count goes up only for classes with a capacity above zero.
            if (classObject.getCapacity() > 0) {
                classObject.setNumberRegistered(classObject.getNumberRegistered() + 1);
            }
            // The geofence registration broadcast is sent only when fine location permission is
            // already granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(GeofenceRegistrationReceiver.ACTION_REGISTER);
                getActivity().sendBroadcast(intent);
            }
        }
        else {
            // On failure, the merged error text is added to the same log entry.
            logAttributes.put("ErrorMessage", result.getMergedErrorMessages());
        }

        // The summary is shown whether or not the booking succeeded.
        BookingSummaryDialogFragment bookingSummaryDialog = BookingSummaryDialogFragment.newInstance(R.string.booking_summary, classes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ArrayList<ClassData> validClasses = new ArrayList<>();
                            for (ClassData classData : classes) {
                                // Only classes with no merged messages, whether the list is null
                                // or empty, count as booked and go to the calendar.
                                if (classData.getMergedMessages() == null || classData.getMergedMessages().size() == 0) {
                                    validClasses.add(classData);
                                }
                            }
                            addClassesToCalendar(validClasses);
                            break;
                        default:
                            ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
                            break;
                    }
                }
            }, new android.app.a_2.c_2() {
            // OK leaves the screen before the summary's dismissal shares, so the activity is kept.
            private final Activity activity = getActivity();

            @Override
            public void a(DialogInterface dialogInterface) {
                shareClass(activity);
            }
        });
        DialogHelper.showFragment(getActivity(), bookingSummaryDialog);
    
        AnalyticsTracker.getInstance().trackEventWithParams("AddClientsToClasses", logAttributes);
    }
    
    @Override
    public void onBooked(long id) {
    
    }
    
    @Override
    public void onWaitlisted(long id) {
    
    }
    
    /**
     * Uses the schedule's weekday keys as the selectable days. Their order follows the key set's
     * iteration order, and only the class's own weekday starts checked.
     */
    @Override
    public void onScheduleLoaded(ClassSchedule schedule) {
        classSchedule = schedule;
        daysOfWeek = new String[0];
        selectedDays = new boolean[daysOfWeek.length];
        daysOfWeek = new String[0];
        // Any earlier day state is discarded; both arrays are rebuilt from the schedule with
        // matching lengths.
        Set<String> dayStrings = schedule.getDaysOfWeekString().keySet();
        daysOfWeek = new String[dayStrings.size()];
        selectedDays = new boolean[daysOfWeek.length];
        daysOfWeek = dayStrings.toArray(daysOfWeek);
        
        //Set the default setting for a class schedule as the day that the user originally selected
        for(int i = 0; i < daysOfWeek.length; i++) {
            // %ta gives the short weekday name in the default locale, so this matches only if the
            // schedule's keys use the same short form; the comparison ignores case.
            if(String.format("%ta", classObject.getStartDate()).equalsIgnoreCase(daysOfWeek[i])) {
                selectedDays[i] = true;
            }
        }
    
        // Cleared before the listener call, so a later onResume will not reload the schedule.
        scheduleLoadPending = false;
        // Goes through daysListener so that row 1's label, the session count and the adapter
        // refresh the same way as after a manual pick.
        daysListener.onDaysSelected(daysOfWeek, selectedDays);
        getDialogHelper().dismissProgressDialog();
    }
    
    @Override
    public void onVisitSignedIn(Visit visit) {
    
    }
    
    @Override
    public void onCancelVisitFailed(Exception error) {
    
    }
    
    @Override
    public void onNotVerified() {
        // This path opens the resend-activation dialog through confirmCancelClass.
        confirmCancelClass();
    }
    
    @Override
    public void onRetry() {
        // Hands control back to the presenter, which continues its load.
        presenter.loadAfterVerification();
    }
    
    /**
     * Adds the given classes to the device calendar, asking for calendar write permission first if
     * needed. Once the calendar step is done, clicking its dialog pops this screen and refreshes.
     */
    private void addClassesToCalendar(final ArrayList<ClassData> classes) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            //Store for next iteration of permission request
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                setArguments(args);
            }
            // The classes are kept in the arguments, because the permission result arrives later
            // in onRequestPermissionsResult, which reads them back under this key.
            args.putParcelableArrayList("CalendarHelper.SAVED_PERMISSION_OBJECT", classes);
    
            // If a rationale should be shown, the explanation dialog asks for permission on
            // dismiss; if not, the request goes out at once. Both use code 273.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                String title = getString(R.string.permissions_request_title);
                String message = getString(R.string.permissions_request_calendar, getString(R.string.app_name));
                getDialogHelper().showIconDialog(title, message, FontAwesomeIcons.fa_calendar, R.color.primaryAction,
                                                 new DialogInterface.OnDismissListener() {
                                                     @Override
                                                     public void onDismiss(DialogInterface dialog) {
                                                         requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR },
                                                                            273);
                                                     }
                                                 });
            } else {
                requestPermissions(new String[] { Manifest.permission.WRITE_CALENDAR }, 273);
            }
        } else {
            // Each ClassData is converted to a ClassTypeObject, in the same order, because
            // CalendarHelper.addToCalendar takes ClassTypeObject entries.
            ArrayList<ClassTypeObject> classObjects = new ArrayList<>();
            for(int i=0; i < classes.size(); i++) {
                classObjects.add(ClassDataConverter.toClassTypeObject(classes.get(i)));
            }
            CalendarHelper.addToCalendar(getActivity(), classObjects, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainNavigationActivity) getActivity()).popBackStackAndRefresh();
                    }
                });
        }
    }
    
    /**
     * Stores the presenter under its runtime class's simple name, so restoreState can find it only
     * when that name is ClassBookingPresenter's.
     */
    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> map = new HashMap<>();
        map.put(presenter.getClass().getSimpleName(), presenter);
        return map;
    }
    
    @Override
    public void restoreState(@NonNull Map<String, Object> map) {
        // Replaces the current presenter with the stored one; if the key is missing, presenter
        // becomes null.
        presenter = (ClassBookingPresenter) map.get(ClassBookingPresenter.class.getSimpleName());
    }
    
}
