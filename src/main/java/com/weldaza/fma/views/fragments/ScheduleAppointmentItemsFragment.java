/*
 * Lists bookable appointment slots for one session type over a window of days starting at a
 * selected date, with one section per day, and loads the following window when the list asks for
 * more. Each load issues a bookable-items request together with two prerequisite loads, the
 * session's active times and the staff list. Those two count down a shared two-count latch, and
 * the items response waits on it on a worker thread, splits and sorts the items, then posts the
 * adapter update to the main thread. A newer load or a pause replaces and drains the latch, so an
 * older worker returns without touching the list. The offset, staff choices and active times are
 * kept in the saved-instance bundle, and the staff list is kept through saveState.
 */
package com.weldaza.fma.views.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.BookableItemsRequest;
import com.weldaza.fma.data.api.requests.ClassStaffRequest;
import com.weldaza.fma.data.api.requests.SessionTimesRequest;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetBookableItemsResponse;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.helpers.ScheduleItemHelper;
import com.weldaza.fma.model.helpers.StaffSortOrderComparator;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.ScheduleAdapter;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.dialogs.MultipleChoiceDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarListeners;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.widget.IconTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ScheduleAppointmentItemsFragment extends RecyclerListFragment implements SectionedAdapter.ItemClickListener, ClassBookingContract.BookingCallback {
    protected IconTextView calendarButton;

    private static final String SAVE_DAYSOFFSET = "ScheduleAppointmentItemsFragment.SAVE_DAYSOFFSET";
    public static final String SAVE_SELECTEDSTAFF = "ScheduleAppointmentItemsFragment.Fragment.SAVE_SELECTEDSTAFF";
    public static final String SAVE_STAFF_LIST = "ScheduleAppointmentItemsFragment.SAVE_STAFF_LIST";
    public static final String SAVE_ACTIVE_TIMES = "ScheduleAppointmentItemsFragment.SAVE_ACTIVE_TIMES";
    /**
     * Argument key for the SessionType whose id every request sends; loadAppointments and
     * loadSessionTimes read it without a null check.
     */
    public static final String ARGS_SESSION_TYPE = "ScheduleAppointmentItemsFragment.ARGS_SESSION_TYPE";

    private ArrayList<Staff> allStaff;
    /**
     * Staff chosen in the filter dialog, sent with each bookable-items request and restored from
     * the bundle.
     */
    private ArrayList<Staff> selectedStaff;
    /**
     * Active session times used to split items into slots. Null means not fetched yet; after a
     * failed fetch it holds an empty list, so it is not fetched again.
     */
    private ArrayList<Time> activeTimes;

    /**
     * Header format for each day section, using the default locale.
     */
    private DateFormat dayFormat = new SimpleDateFormat("EEEE / MMMM dd");

    private MultipleChoiceDialog staffPickerDialog;
    private CalendarListeners datePickerDialog;
    private Calendar selectedDate;
    private SessionType sessionType;
    /**
     * The pending requests are cancelled before a new one of the same kind is issued, and all
     * three are cancelled on pause.
     */
    private BookableItemsRequest pendingItemsRequest;
    private SessionTimesRequest pendingSessionTimesRequest;
    private ClassStaffRequest pendingStaffRequest;

    /**
     * Days from selectedDate to the start of the window being loaded. Load-more adds the window
     * length, and picking a date sets it back to zero.
     */
    private int daysOffset;
    /**
     * Starts true so the first result clears any sections; it is set again whenever a new date
     * restarts the list.
     */
    private boolean resetPending = true;
    private SessionManager accountSession;
    private boolean sortByDate;

    /**
     * Counts down once for active times and once for staff; the worker handling the items response
     * waits for both before splitting slots.
     */
    private CountDownLatch loadLatch;

    /** Set when a pause abandons a load, so the next resume loads the same window again. */
    private boolean loadInterrupted;

    /**
     * Handler bound to the thread that constructs the fragment, used to run adapter updates from
     * the worker thread.
     */
    private Handler mainHandler = new Handler();

    private CalendarListeners.DateSelectionListener dateSetListener = new CalendarListeners.DateSelectionListener() {
        @Override
        public void onDateSelected(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
            ScheduleAppointmentItemsFragment.this.onDateSelected(dayOfMonth, monthOfYear, year);
        }
    };

    private MultipleChoiceDialog.SelectionListener<Staff> staffSelectedCallback = new MultipleChoiceDialog.SelectionListener<Staff>() {
        @Override
        public void onSelectionChanged(List<Staff> selections) {
            selectedStaff = new ArrayList<>(selections);
            // A new staff selection restarts the list from today with a zero offset.
            setSelectedDate(Calendar.getInstance().getTime());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            sessionType = (SessionType) args.getSerializable(ARGS_SESSION_TYPE);
        }
        selectedDate = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        accountSession = getApp().getSessionManager();
        View view = inflater.inflate(R.layout.fragment_appointments_items, container, false);
        if (savedInstanceState != null) {
            daysOffset = savedInstanceState.getInt(SAVE_DAYSOFFSET);
            selectedStaff = savedInstanceState.getParcelableArrayList(SAVE_SELECTEDSTAFF);
            activeTimes = savedInstanceState.getParcelableArrayList(SAVE_ACTIVE_TIMES);
        } else {
            daysOffset = 0;
        }

        setupCustomNavigation();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainNavigationActivity) getActivity()).showActionBarCustomView();
        accountSession = getApp().getSessionManager();
        GymSettings gymSettings = accountSession.getGymInfo() != null ?
                accountSession.getGymInfo().getSettings() :
                null;
        // Read on every resume, so a change to the gym's sort setting applies the next time
        // results are sorted.
        sortByDate = gymSettings != null ? gymSettings.getSortAppointmentsByDate() : false;
        // A stale view restarts from the selected date. A load abandoned by onPause is repeated
        // with the same offset, so the same window is fetched again.
        if (isStale()) {
            setSelectedDate(selectedDate.getTime());
        } else if (loadInterrupted) {
            loadAppointments(selectedDate.getTime());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainNavigationActivity) getActivity()).hideActionBarCustomView();
        if (pendingItemsRequest != null) {
            pendingItemsRequest.cancel();
            pendingItemsRequest = null;
        }
        if (pendingSessionTimesRequest != null) {
            pendingSessionTimesRequest.cancel();
            pendingSessionTimesRequest = null;
        }
        if (pendingStaffRequest != null) {
            pendingStaffRequest.cancel();
            pendingStaffRequest = null;
        }
        // Only a latch that has not reached zero belongs to an unfinished load. Clearing the field
        // first makes that load's worker see a mismatch and return, and draining wakes it if it is
        // waiting.
        if (loadLatch != null && loadLatch.getCount() > 0) {
            CountDownLatch interruptedLatch = loadLatch;
            loadLatch = null;
            loadInterrupted = true;
            releaseLatch(interruptedLatch);
        }
        getDialogHelper().dismissProgressDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // allStaff is not stored here; it is carried through saveState and restoreState instead.
        outState.putInt(SAVE_DAYSOFFSET, daysOffset);
        outState.putParcelableArrayList(SAVE_SELECTEDSTAFF, selectedStaff);
        outState.putParcelableArrayList(SAVE_ACTIVE_TIMES, activeTimes);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(Object item) {
        // Opens the detail screen for the tapped slot, but only when a fragment is returned and
        // the host is the main navigation activity.
        Fragment nextFragment = AppNavigator.createScheduleItemFragment((ScheduleItem) item, null);
        if(nextFragment != null && getActivity() instanceof MainNavigationActivity) {
            ((MainNavigationActivity)getActivity()).replaceContent(nextFragment);
        }
    }

    @Override
    public boolean isSectionLocked(String section) {
        return false;
    }

    private void setupCustomNavigation() {
        //Custom navigation views
        final MainNavigationActivity hostActivity = (MainNavigationActivity) getActivity();
        hostActivity.setActionBarCustomViewRes(R.layout.schedule_custom_navigation);
        View customBar = hostActivity.getActionBarCustomView();
        calendarButton = (IconTextView) customBar.findViewById(R.id.schedule_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDatePickerDialog().show();
            }
        });

        IconTextView filterButton = (IconTextView) customBar.findViewById(R.id.schedule_filter);
        // The filter button appears under the same settings as loadStaff's fetch: filter not
        // hidden and the user not a guest.
        if (!accountSession.getGymInfo().getSettings().getHideScheduleFilter() && !accountSession.isGuest()) {
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    staffPickerDialog = MultipleChoiceDialog.newInstance(getString(R.string.select_staff), allStaff, selectedStaff, 2, staffSelectedCallback);
                    staffPickerDialog.setCancelableFlag(true);
                    staffPickerDialog.show(getFragmentManager(), null);
                }
            });
        } else {
            filterButton.setVisibility(View.GONE);
        }
    }


    protected Dialog getDatePickerDialog() {
        // Built once, seeded with selectedDate at that moment, and reused on later taps.
        if (datePickerDialog == null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(selectedDate.getTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            datePickerDialog = new CalendarListeners(getActivity(), dateSetListener, year, month, day);
        }
        return datePickerDialog;
    }

    @Override
    public void onRefresh() {
        // A swipe refresh restarts from the current selected date with the offset reset to zero.
        setSelectedDate(selectedDate.getTime());
    }

    @Override
    protected boolean canLoadMore() {
        // Always true, so each load-more request moves the window further ahead with no fixed end.
        return true;
    }

    @Override
    public void onLoadMore() {
        GymSettings gymSettings = accountSession.getGymInfo() != null ?
                accountSession.getGymInfo().getSettings() :
                null;
        int apptDaysAhead = daysAhead(gymSettings);
        // With a 7-day window, the first load-more sets the offset to 7, so the next request
        // covers days 7 to 13 after selectedDate.
        daysOffset += apptDaysAhead;
        loadAppointments(selectedDate.getTime());
    }

    private void setSelectedDate(Date date) {
        // The offset and reset flag are cleared together, so the next result clears the existing
        // sections and starts at the chosen day.
        selectedDate.setTime(date);
        daysOffset = 0;
        resetPending = true;
        loadAppointments(date);
    }

    private void onDateSelected(int dayOfMonth, int monthOfYear, int year) {
        // monthOfYear goes straight to GregorianCalendar, which counts months from zero.
        GregorianCalendar datePicked = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        setSelectedDate(datePicked.getTime());
    }

    private void loadAppointments(Date date) {
        //This is necessary because we have to ultimately splice up the times into smaller slots and that can only happen once activeTimes is
        //not null
        loadInterrupted = false;
        CountDownLatch previousLatch = loadLatch;
        // The new latch is installed before the old one is drained, so a worker woken by the drain
        // compares against the new latch and returns.
        loadLatch = new CountDownLatch(2);
        releaseLatch(previousLatch);
        GymSettings gymSettings = accountSession.getGymInfo() != null ?
                accountSession.getGymInfo().getSettings() :
                null;
        final int apptDaysAhead = daysAhead(gymSettings);
        // The blocking dialog appears only when neither the swipe spinner nor the load-more row is
        // already showing.
        if (!isRefreshing() && !isLoadingMore()) {
            getDialogHelper().showLoadingDialog();
        }

        //Cancel slot request
        if (pendingItemsRequest != null) {
            pendingItemsRequest.cancel();
        }
        final Calendar startCal = Calendar.getInstance();
        startCal.setTime(date);
        // The window starts daysOffset days after the given date, so load-more reuses selectedDate
        // and moves only the offset.
        startCal.add(Calendar.DAY_OF_YEAR, daysOffset);
        Calendar endCal = Calendar.getInstance();
        // For a 7-day window starting on day S, the end is S+6. Both ends are inclusive, so the
        // response covers exactly seven days.
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.DAY_OF_YEAR, apptDaysAhead - 1); //Endtime specifies last day, starttime inclusive. This ensures we get the correct # of days in the response
        pendingItemsRequest = new BookableItemsRequest(sessionType.getId(), selectedStaff, startCal.getTime(), endCal.getTime()
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An items error only resets the indicators. The latch is left as is, because no
                // worker was started to wait on it.
                getDialogHelper().dismissProgressDialog();
                setRefreshing(false);
                setLoadingMore(false);
                updateVisibility();
            }
        }
                , new Response.Listener<GetBookableItemsResponse>() {
            @Override
            public void onResponse(final GetBookableItemsResponse response) {
                // The latch is captured when the response arrives; if a newer load has replaced
                // the field by then, this response is dropped.
                final CountDownLatch latch = loadLatch;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The wait runs on a plain thread so that waiting for times and staff
                            // never blocks the main thread.
                            latch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (latch != loadLatch) {
                            return;
                        }


                        GymSettings gymSettings = accountSession.getGymInfo() != null ?
                                accountSession.getGymInfo().getSettings() :
                                null;

                        // The book-time flag is read from location settings only when gym settings
                        // exist; otherwise it is false.
                        final boolean isBookTimeStart = gymSettings != null ? accountSession.getLocationSettings().getApptStartByBookTime() : false;
                        List<ScheduleItem> scheduleItems = ScheduleItemHelper.splitScheduleItemsByTimeLength(response.getScheduleItems(), activeTimes,
                                isBookTimeStart);
                        final int numDays;
                        if(gymSettings != null) {
                            numDays= daysAhead(gymSettings);
                        }
                        else
                        {
                            numDays = 7;
                        }
                        // Sorting happens on the worker thread, before the items are posted to the
                        // adapter.
                        if(sortByDate)
                        {
                            Collections.sort(scheduleItems, GetBookableItemsResponse.getItemComparatorByDateThenStaffName());
                        }
                        else
                        {
                            Collections.sort(scheduleItems, GetBookableItemsResponse.getItemComparatorByStaffName());
                        }
                        final GymSettings settingsForUi = gymSettings;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ScheduleAdapter adapter = (ScheduleAdapter) getAdapter2();
                                if (adapter == null) {
                                    adapter = new ScheduleAdapter(getActivity(), new ArrayList<ScheduleItem>(), settingsForUi);
                                    setAdapter(adapter);
                                    adapter.setItemClickListener(ScheduleAppointmentItemsFragment.this);
                                }

                                // Only the first result after a date change clears the sections;
                                // load-more results add theirs after the existing ones.
                                if (resetPending) {
                                    adapter.clearSections();
                                    resetPending = false;
                                }
                                // One header per day of the window, starting at the request's
                                // start day. startCal is advanced as each header is built, so for
                                // 7 days it ends one day past the window.
                                String[] sections = new String[numDays];
                                for (int x = 0; x < sections.length; x++) {
                                    sections[x] = dayFormat.format(startCal.getTime());
                                    startCal.add(Calendar.DAY_OF_MONTH, 1);
                                }
                                adapter.addSections(sections);
                                adapter.addAll(scheduleItems);
                                setLoadingMore(false);
                                setRefreshing(false);
                                // The request is cleared only after the adapter update, so a pause
                                // before then still finds and cancels it.
                                pendingItemsRequest = null;
                                getDialogHelper().dismissProgressDialog();
                            }
                        });
                    }
                }).start();
            }
        });
        // The items request goes out first, then the two prerequisite loads, which each count down
        // the latch once whether they fetch or not.
        pendingItemsRequest.execute();
        loadSessionTimes();
        loadStaff();
    }

    private void loadSessionTimes() {
        if(activeTimes == null) {
            if (pendingSessionTimesRequest != null) {
                // The previous times request is cancelled so that its callback cannot also count
                // down the latch.
                pendingSessionTimesRequest.cancel();
            }
            Integer sessionTypeId = sessionType.getId();
            Calendar calendar = Calendar.getInstance();

            //Get beginning of day
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date startDate = calendar.getTime();

            //Get end of day
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);

            Date endDate = calendar.getTime();

            pendingSessionTimesRequest = new SessionTimesRequest(sessionTypeId, startDate, endDate, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pendingSessionTimesRequest = null;
                    // An error still counts down the latch, so the waiting worker goes on with no
                    // active times.
                    activeTimes = new ArrayList<Time>();
                    loadLatch.countDown();
                }
            }, new Response.Listener<GetActiveSessionTimesResponse>() {
                @Override
                public void onResponse(GetActiveSessionTimesResponse response) {
                    if (response.getTimes() != null) {
                        activeTimes = new ArrayList<Time>(response.getTimes());
                    } else {
                        activeTimes = new ArrayList<Time>();
                    }
                    pendingSessionTimesRequest = null;
                    loadLatch.countDown();
                }
            });
            pendingSessionTimesRequest.execute();
        }
        else
        {
            // Times already loaded, so the latch is counted down at once.
            loadLatch.countDown();
        }
    }

    private void loadStaff() {
        // With the filter hidden, a guest user or no client, no staff are fetched, and the latch
        // is counted down so the items worker is not left waiting.
        if (accountSession.getGymInfo().getSettings().getHideScheduleFilter() || accountSession.isGuest() || !accountSession.hasClient()) {
            loadLatch.countDown();
            return;
        }

        if (pendingStaffRequest != null) {
            pendingStaffRequest.cancel();
        }
        // The staff list is fetched once per fragment and carried across recreation through
        // saveState and restoreState.
        if (allStaff == null) {
            Calendar calendar = Calendar.getInstance();
            //Get beginning of day
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date date = calendar.getTime();

            pendingStaffRequest = new ClassStaffRequest(date, new String[] {
                    "AppointmentInstructor" }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed fetch leaves allStaff null, so the next load tries again.
                    loadLatch.countDown();
                }
            }, new Response.Listener<GetStaffResponse>() {
                @Override
                public void onResponse(GetStaffResponse response) {
                    allStaff = new ArrayList<Staff>(response.getStaffMembers());
                    // Sorted once here, so the filter dialog shows staff in the comparator's
                    // order.
                    Collections.sort(allStaff, new StaffSortOrderComparator());
                    pendingStaffRequest = null;
                    loadLatch.countDown();
                }
            });
            pendingStaffRequest.execute();
        }
        else
        {
            loadLatch.countDown();
        }
    }

    /** The gym's appointment window in days, seven when the gym sets none. */
    private static int daysAhead(GymSettings gymSettings) {
        Integer daysAhead = gymSettings.getAppointmentsDaysAhead();
        return daysAhead != null ? daysAhead : 7;
    }

    private static void releaseLatch(CountDownLatch latch) {
        // Counts down until the latch reaches zero, waking any worker waiting on it; a null latch
        // is ignored.
        while (latch != null && latch.getCount() > 0) {
            latch.countDown();
        }
    }

    @Override
    public Map<String, Object> saveState() {
        Map<String, Object> state = new ArrayMap<>();
        // Only the fetched staff list is kept in this map, so a recreated fragment skips the staff
        // request.
        state.put(SAVE_STAFF_LIST, allStaff);
        return state;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> map) {
        // The unchecked cast expects the same ArrayList that saveState stored; a missing entry
        // leaves allStaff null, which triggers a fresh fetch.
        allStaff = (ArrayList<Staff>) map.get(SAVE_STAFF_LIST);
    }
}
