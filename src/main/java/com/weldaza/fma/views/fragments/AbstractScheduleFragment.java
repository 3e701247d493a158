/*
 * Lists a tab's schedule in a recycler list, choosing one of three loaders from the tab's flags:
 * appointment types, workshop schedules or classes. Each reset cancels the old loader, asks the
 * subclass for a fresh adapter, builds a new loader and loads from startDate. Classes then page
 * forward a week at a time as the list asks for more, while the other two loaders load once.
 * Answers are appended through deliver, which drops answers from any loader a later reset replaced
 * and advances loadedUntil. onResume resets when a reload is pending, nothing is loaded yet or the
 * data is stale; onPause cancels an active load.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.api.requests.GetClassScheduleRequest;
import com.weldaza.fma.data.api.requests.GetClassesRequest;
import com.weldaza.fma.data.api.requests.GetSessionTypesRequest;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.fragments.adapters.schedule.ScheduleView;
import com.weldaza.fma.views.interfaces.ActionBarCustomViewHost;
import com.weldaza.fma.views.widgets.calendarview.CalendarListeners;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.weldaza.realfc.R;
import com.mindbodyonline.connect.utils.ClassDataConverter;
import com.mindbodyonline.domain.ClassTypeObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A schedule tab of the main screen. The tab (MBOTab) decides what is listed: its appointment types,
 * its workshop schedules, or its classes, week by week from the chosen day. The subclass supplies the
 * adapter in createPresenter(); the action bar carries the calendar and filter buttons.
 */
public abstract class AbstractScheduleFragment<A extends SectionedAdapter> extends RecyclerListFragment
        implements SectionedAdapter.ItemClickListener {

    private static final String ARG_TAB_DATA = "ScheduleMainAbstract.ARG_TAB_DATA";
    private static final String ARG_RELOAD_DATA = "ScheduleMainAbstract.ARG_RELOAD_DATA";
    private static final String SAVED_START_DATE = "ScheduleMainAbstract.SAVED_START_DATE";
    /**
     * Days fetched per page by the paged classes loader; e.g. a page starting on the 1st ends on
     * the 8th.
     */
    private static final int DAYS_PER_LOAD = 7;
    /**
     * Span of the single load for unpaged loaders, counted in calendar months from startDate.
     */
    private static final int WORKSHOP_MONTHS = 6;

    protected MBOTab tab;
    protected View filterButton;
    private View calendarButton;
    private boolean calendarButtonVisible;
    /**
     * Set by the reload argument or by a load that onPause interrupted; onResume consumes it by
     * resetting.
     */
    private boolean reloadPending;
    /**
     * The current loader; deliver and onLoadFailed ignore answers from any other one.
     */
    private ScheduleView<?> presenter;
    /** First day shown, and the day after the last one loaded. */
    private final Calendar startDate = Calendar.getInstance();
    /**
     * Set back to startDate on every reset, and set to the requested end by each delivered answer.
     */
    private final Calendar loadedUntil = Calendar.getInstance();

    /** Sets the adapter (setAdapter) that the loaded items go into. */
    protected abstract void createPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a saved start date is restored; otherwise the field keeps the current time from its
        // initializer, that is today.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_START_DATE)) {
            startDate.setTimeInMillis(savedInstanceState.getLong(SAVED_START_DATE));
        }
        // Truncated to midnight so ranges begin at the start of the day; e.g. 14:35 becomes 00:00
        // of the same day.
        atStartOfDay(startDate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The main screen reuses this fragment for another tab of the same kind with new arguments,
        // so they are read each time the view is built.
        Bundle args = getArguments();
        if (args != null) {
            MBOTab argTab = (MBOTab) args.getSerializable(ARG_TAB_DATA);
            if (argTab != null) {
                tab = argTab;
            }
            if (args.getBoolean(ARG_RELOAD_DATA)) {
                // Removed so the reload happens once, not on every rebuild of the view from the
                // same arguments.
                args.remove(ARG_RELOAD_DATA);
                reloadPending = true;
            }
        }
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        if (tab != null && tab.getIsAppointment()) {
            ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.appointment_main_schedule_empty);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupCustomNavigation();
        // Resets when a reload is pending, no loader or adapter exists yet, or isStale() returns
        // true; otherwise the loaded list is kept and only the filter button is set up again.
        if (reloadPending || presenter == null || getAdapter2() == null || isStale()) {
            reloadPending = false;
            resetSchedule();
        } else {
            setupFilterButton(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an active load is cancelled; a finished list stays and is reused on resume.
        if (presenter != null && presenter.isLoading()) {
            presenter.cancel();
            // The interrupted range is loaded again on return.
            reloadPending = true;
        }
        // Removes the calendar and filter bar; setupCustomNavigation installs it again on the next
        // resume.
        if (getActivity() instanceof ActionBarCustomViewHost) {
            ((ActionBarCustomViewHost) getActivity()).setActionBarCustomView(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the start date is saved; the list itself is reloaded from that date.
        outState.putLong(SAVED_START_DATE, startDate.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRefresh() {
        resetSchedule();
    }

    public ScheduleView<?> getPresenter() {
        return presenter;
    }

    public void setCalendarButtonVisible(boolean visible) {
        calendarButtonVisible = visible;
        // The flag is kept as well, so the button installed later by setupCustomNavigation gets
        // the same visibility.
        if (calendarButton != null) {
            calendarButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The filter button is hidden unless a subclass offers filters. */
    protected void setupFilterButton(boolean reset) {
        if (filterButton != null) {
            filterButton.setVisibility(View.GONE);
        }
    }

    /** Starts over from startDate with a new adapter. */
    protected void resetSchedule() {
        if (presenter != null) {
            presenter.cancel();
        }
        // createPresenter runs first so that the click listener below attaches to the new adapter.
        createPresenter();
        if (getAdapter2() instanceof SectionedAdapter) {
            ((SectionedAdapter) getAdapter2()).setItemClickListener(this);
        }
        // A new loader instance, so any answer still due to the cancelled one fails the identity
        // check in deliver.
        presenter = createScheduleView();
        // Loading restarts at startDate; e.g. after the 10th is picked, the first range starts at
        // 00:00 on the 10th.
        loadedUntil.setTime(startDate.getTime());
        setupFilterButton(true);
        // The loading dialog is shown only for resets not made while refreshing; onContentLoaded
        // or onLoadFailed dismisses it.
        if (!isRefreshing()) {
            getDialogHelper().showLoadingDialog();
        }
        reloadData();
    }

    /** Loads the next range after what is shown (the whole list for unpaged views). */
    protected void reloadData() {
        // At most one request runs at a time; a call during a load is ignored, not queued.
        if (presenter == null || presenter.isLoading()) {
            return;
        }
        // An unpaged loader loads once: after its answer loadedUntil lies past startDate, so later
        // calls only clear the loading-more row.
        if (!presenter.isPaged() && loadedUntil.after(startDate)) {
            setLoadingMore(false);
            return;
        }
        setFetching(true);
        Date from = loadedUntil.getTime();
        // Cloned so that loadedUntil itself moves only when the answer arrives, in deliver.
        Calendar to = (Calendar) loadedUntil.clone();
        if (presenter.isPaged()) {
            // E.g. loadedUntil at 00:00 on the 1st gives the range from the 1st to the 8th; the
            // answer then sets loadedUntil to the 8th for the next page.
            to.add(Calendar.DAY_OF_YEAR, DAYS_PER_LOAD);
        } else {
            // One six-month range, e.g. from 1 March to 1 September.
            to.add(Calendar.MONTH, WORKSHOP_MONTHS);
        }
        presenter.load(from, to.getTime());
    }

    @Override
    protected boolean canLoadMore() {
        // Only the classes loader pages, and never while one of its requests is outstanding.
        return presenter != null && presenter.isPaged() && !presenter.isLoading();
    }

    @Override
    protected void onLoadMore() {
        reloadData();
    }

    /** Called once a load has put its items into the adapter. */
    public void onContentLoaded(ScheduleView<?> view, RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        // Clears every progress indicator that resetSchedule or reloadData may have turned on
        // before marking the list refreshed.
        getDialogHelper().dismissProgressDialog();
        setRefreshing(false);
        setLoadingMore(false);
        setFetching(false);
        markRefreshed();
    }

    private void onLoadFailed(ScheduleView<?> view, VolleyError error) {
        // A failure of a replaced loader is dropped, so it can't hide the current load's progress
        // or show an error for an outdated load.
        if (view != presenter) {
            return;
        }
        getDialogHelper().dismissProgressDialog();
        setRefreshing(false);
        setLoadingMore(false);
        setFetching(false);
        getDialogHelper().showErrorDialog(error);
    }

    @SuppressWarnings("unchecked")
    private void deliver(ScheduleView<?> view, Date until, List<?> items) {
        // A late answer of a view replaced by a reset is dropped.
        if (view != presenter) {
            return;
        }
        // until is the end the request asked for, so the next page starts exactly there and ranges
        // neither overlap nor leave gaps.
        loadedUntil.setTime(until);
        // The unchecked cast relies on the subclass adapter taking the item type that the current
        // loader delivers.
        A adapter = (A) getAdapter2();
        if (adapter != null) {
            // Items are appended, so each new week lands after the weeks loaded before it.
            adapter.addAll(items);
        }
        onContentLoaded(view, adapter);
    }

    @Override
    public void onItemClick(Object item) {
        onItemSelected(item);
    }

    @Override
    public boolean isSectionLocked(String section) {
        return false;
    }

    /** Opens the detail of a class, a workshop or an appointment type. */
    public void onItemSelected(Object item) {
        // Navigation needs the main navigation activity; outside it, or with a null item, a click
        // does nothing.
        if (!(getActivity() instanceof MainNavigationActivity) || item == null) {
            return;
        }
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        // The item types match the three loaders: ClassTypeObject from classes, ClassSchedule from
        // workshops, SessionType from appointment types; any other type is ignored.
        if (item instanceof ClassTypeObject) {
            activity.replaceContent(AppNavigator.createClassFragment((ClassTypeObject) item));
        } else if (item instanceof ClassSchedule) {
            activity.replaceContent(AppNavigator.createEnrollmentFragment((ClassSchedule) item));
        } else if (item instanceof SessionType) {
            activity.replaceContent(AppNavigator.createAppointmentItemsFragment((SessionType) item));
        }
    }

    private void setupCustomNavigation() {
        if (!(getActivity() instanceof ActionBarCustomViewHost)) {
            return;
        }
        ActionBarCustomViewHost host = (ActionBarCustomViewHost) getActivity();
        // The bar is installed again on each resume, so both button references are taken afresh
        // here.
        host.setActionBarCustomViewRes(R.layout.schedule_custom_navigation);
        View bar = host.getActionBarCustomView();
        filterButton = bar.findViewById(R.id.schedule_filter);
        calendarButton = bar.findViewById(R.id.schedule_calendar);
        // Applies a visibility requested through setCalendarButtonVisible before the bar existed.
        calendarButton.setVisibility(calendarButtonVisible ? View.VISIBLE : View.GONE);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CalendarListeners(getActivity(), new CalendarListeners.DateSelectionListener() {
                    @Override
                    public void onDateSelected(CalendarView view, int year, int month, int day) {
                        // set keeps the old time of day until atStartOfDay clears it; the reset
                        // then reloads from the picked day.
                        startDate.set(year, month, day);
                        atStartOfDay(startDate);
                        resetSchedule();
                    }
                }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private static void atStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** The tab's program ids ("3,7"); empty means every program. */
    private Set<Integer> tabPrograms() {
        // E.g. "3, 7," gives {3, 7}: each part is trimmed and blank parts are skipped.
        Set<Integer> ids = new HashSet<>();
        String programIds = tab != null ? tab.getProgramIDs() : null;
        if (programIds != null) {
            for (String id : programIds.split(",")) {
                if (id.trim().length() > 0) {
                    ids.add(Integer.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    private boolean inTab(Set<Integer> programs, ClassDescription description) {
        // An empty set admits everything; otherwise an item without a description is left out.
        return programs.isEmpty() || (description != null && programs.contains(description.getProgramId()));
    }

    private ScheduleView<?> createScheduleView() {
        // Appointment tabs take precedence over the other flags; a tab that is both enrollment and
        // reservation, or neither, or no tab at all, gets the classes loader.
        if (tab != null && tab.getIsAppointment()) {
            return new SessionTypesView();
        } else if (tab != null && tab.getIsEnrollment() && !tab.getIsReservation()) {
            return new WorkshopsView();
        }
        return new ClassesView();
    }

    /** A view whose items one request loads; it counts as loading until the request answers. */
    private abstract class RequestView<T> implements ScheduleView<T> {
        /**
         * Non-null exactly while a request is out; both the answer and the error set it back to
         * null.
         */
        protected PendingRequest<?> request;
        protected final Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Cleared before reporting so this loader no longer counts as loading.
                request = null;
                onLoadFailed(RequestView.this, error);
            }
        };

        @Override
        public boolean isLoading() {
            return request != null;
        }

        @Override
        public void cancel() {
            if (request != null) {
                // Dropping the request makes isLoading false at once, so a new load can start.
                request.cancel();
                request = null;
            }
        }
    }

    /** The classes of the tab's programs, a week at a time; workshop sessions too for a tab that is
     * both enrollment and reservation. */
    private class ClassesView extends RequestView<ClassTypeObject> {

        @Override
        public void load(Date start, final Date end) {
            final Set<Integer> programs = tabPrograms();
            // Captured so deliver can compare this loader with the current one.
            final ScheduleView<?> view = this;
            // True for enrollment tabs, but createScheduleView sends enrollment-only tabs
            // elsewhere, so here it means enrollment plus reservation.
            boolean withWorkshops = tab != null && tab.getIsEnrollment();
            request = new GetClassesRequest(withWorkshops, false, start, end, null, failed, new Response.Listener<GetClassesResponse>() {
                @Override
                public void onResponse(GetClassesResponse response) {
                    request = null;
                    // Copied before sorting so the response's own list keeps its order; a missing
                    // list counts as empty.
                    List<ClassData> classes = response.getClasses() != null ? new ArrayList<>(response.getClasses()) : new ArrayList<ClassData>();
                    // Sorted by date so each week's block is appended in order.
                    Collections.sort(classes, GetClassesResponse.getClassDataComparatorByDate());
                    List<ClassTypeObject> items = new ArrayList<>();
                    for (ClassData data : classes) {
                        if (inTab(programs, data.getClassDescription())) {
                            items.add(ClassDataConverter.toClassTypeObject(data));
                        }
                    }
                    // end, not the time of the last class, becomes the start of the next page.
                    deliver(view, end, items);
                }
            });
            request.execute();
        }

        @Override
        public boolean isPaged() {
            return true;
        }
    }

    /** The workshop (enrollment) schedules of the tab's programs running in the next months. */
    private class WorkshopsView extends RequestView<ClassSchedule> {

        @Override
        public void load(Date start, final Date end) {
            final Set<Integer> programs = tabPrograms();
            final ScheduleView<?> view = this;
            // The whole window from start to end goes in one request, and the results are filtered
            // here by program.
            request = new GetClassScheduleRequest(null, start, end, failed, new Response.Listener<GetClassScheduleResponse>() {
                @Override
                public void onResponse(GetClassScheduleResponse response) {
                    request = null;
                    List<ClassSchedule> items = new ArrayList<>();
                    if (response.getClassSchedules() != null) {
                        for (ClassSchedule schedule : response.getClassSchedules()) {
                            if (inTab(programs, schedule.getClassDescription())) {
                                items.add(schedule);
                            }
                        }
                    }
                    deliver(view, end, items);
                }
            });
            request.execute();
        }

        @Override
        public boolean isPaged() {
            return false;
        }
    }

    /** The appointment types of the tab's programs. */
    private class SessionTypesView extends RequestView<SessionType> {

        @Override
        public void load(Date start, final Date end) {
            final ScheduleView<?> view = this;
            // The raw program id string is handed to the request, and start is not used.
            request = new GetSessionTypesRequest(tab != null ? tab.getProgramIDs() : null, failed, new Response.Listener<GetSessionTypesResponse>() {
                @Override
                public void onResponse(GetSessionTypesResponse response) {
                    request = null;
                    // end is still passed to deliver so that loadedUntil moves past startDate and
                    // no second load follows.
                    deliver(view, end, response.getSessionTypes() != null ? response.getSessionTypes() : new ArrayList<SessionType>());
                }
            });
            request.execute();
        }

        @Override
        public boolean isPaged() {
            return false;
        }
    }
}
