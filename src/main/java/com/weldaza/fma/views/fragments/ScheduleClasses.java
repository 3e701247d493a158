/*
 * Shows a class schedule list through ClassListAdapter and lets the user filter it by instructor.
 * On the first load after the adapter is created, the list scrolls to the adapter's first
 * available index. setupFilterButton clears the adapter's filters when the gym id has changed
 * since its last call. It then either hides the filter button or fetches today's instructors and
 * wires up a popup menu that opens a multiple-choice staff dialog. The dialog's choices come back
 * through staffCallback into the adapter's staff filter. The selection is kept in the
 * instance-state bundle, while the full staff list goes through saveState/restoreState.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.api.requests.ClassStaffRequest;
import com.weldaza.fma.model.GetStaffResponse;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.adapters.ClassListAdapter;
import com.weldaza.fma.views.fragments.adapters.schedule.ScheduleView;
import com.weldaza.fma.views.dialogs.MultipleChoiceDialog;
import com.weldaza.realfc.R;
import com.mindbodyonline.connect.utils.StaffConverter;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.Staff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ScheduleClasses extends AbstractScheduleFragment<ClassListAdapter>
    implements ClassBookingContract.BookingCallback {

    /**
     * Bundle key for the selected instructors across recreation.
     */
    private static final String SAVED_SELECTED_STAFF =
        "ScheduleClasses.SAVED_SELECTED_STAFF";
    /**
     * Map key used by saveState and restoreState for the full instructor list.
     */
    private static final String SAVED_ALL_STAFF =
        "ScheduleClasses.SAVED_ALL_STAFF";
    /**
     * Makes the scroll-to-first-available-class happen only once per adapter; createPresenter
     * resets it.
     */
    private boolean scrolled = false;
    /**
     * Pending staff request, or null when none is in flight; both callbacks set it back to null.
     */
    private ClassStaffRequest staffRequest;
    /**
     * Options shown in the staff dialog; null until the first response or restoreState.
     */
    private ArrayList<Staff> allStaff;
    /**
     * Instructors currently chosen in the dialog; null until a selection is made or restored.
     */
    private ArrayList<Staff> selectedStaff;
    private MultipleChoiceDialog.SelectionListener<Staff> staffCallback =
        new MultipleChoiceDialog.SelectionListener<Staff>() {

            @Override
            public void onSelectionChanged(List<Staff> selections) {
                // Copies the selections into a new list, so later clear calls on selectedStaff do
                // not touch the list the dialog passed in.
                selectedStaff = new ArrayList<>(selections);

                // With no adapter yet, the filter is not applied, but the selection is still kept
                // and saved.
                if (getAdapter2() != null) {
                    ((ClassListAdapter) getAdapter2()).setStaffFilter(
                        selectedStaff);
                }
            }
        };
    /**
     * Gym id seen on the previous setupFilterButton call; a different id means the user switched
     * gym.
     */
    private String lastFilterKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the selection written in onSaveInstanceState; on a fresh start
            // selectedStaff stays null.
            selectedStaff = savedInstanceState.getParcelableArrayList(SAVED_SELECTED_STAFF);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // May store null when nothing has been selected yet.
        outState.putParcelableArrayList(SAVED_SELECTED_STAFF, selectedStaff);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onContentLoaded(ScheduleView<?> view,
        RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter) {
        super.onContentLoaded(view, adapter);
        // Later loads, such as load-more reloads, leave the user's scroll position alone.
        if (!scrolled) {
            scrolled = true;
            final int index = ((ClassListAdapter) adapter).firstAvailableIndex();
            if (getView() != null) {
                // The scroll is posted to run later on the UI thread, after the loaded content is
                // handed over. The null checks cover the view or layout manager going away in the
                // meantime.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getRecyclerView() != null && getRecyclerView()
                            .getLayoutManager() != null) {
                            getRecyclerView().getLayoutManager().scrollToPosition(index);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void createPresenter() {
        // A new adapter should scroll to its first available class again.
        scrolled = false;
        setCalendarButtonVisible(true);
        // The adapter starts with null data; content arrives through onContentLoaded.
        setAdapter(new ClassListAdapter(getActivity(), null, getApp().getSessionManager().getGymSettings(), true));
    }

    @Override
    public void onItemSelected(Object item) {
        super.onItemSelected(item);
        if (item != null && item instanceof FavoriteClass) {
            FavoriteClass classItem = (FavoriteClass) item;
            AnalyticsTracker.getInstance()
                .trackAmplitudeEventWithArgs(
                    "(Schedule) | Tapped Segment",
                    new Object[]{
                        "Program type", "Class",
                        "Class instance ID", classItem.getId(),
                        "Class type ID", classItem.getClassTypeId(),
                        "Class description ID", classItem.getClassDescriptionId(),
                        "Class status", classItem.getStatusEnum()
                    });
        }
    }

    @Override
    protected boolean canLoadMore() {
        // Refuses another load while one is running, so reloads do not overlap.
        return !getPresenter().isLoading();
    }

    @Override
    protected void onLoadMore() {
        reloadData();
    }

    @Override
    protected void setupFilterButton(boolean reset) {
        // A gym switch clears the filters, e.g. previous id "A" and current id "B". On the first
        // call lastFilterKey is null, so nothing is cleared.
        if (lastFilterKey != null && !lastFilterKey.equals(getApp().getSessionManager().getGymId())) {
            if (getAdapter2() != null) {
                ((ClassListAdapter) getAdapter2()).clearFilters();
            }
        }
        lastFilterKey = getApp().getSessionManager().getGymId();

        // Guests and gyms whose settings hide the filter get no button, and no staff request is
        // made.
        if (getApp().getSessionManager().getGymSettings().getHideScheduleFilter()
            || getApp().getSessionManager().isGuest()) {
            filterButton.setVisibility(View.GONE);
        } else {
            // Starts or reuses the instructor fetch before the button becomes usable.
            setupNavigation(reset);
            filterButton.setVisibility(View.VISIBLE);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popupMenu =
                        new PopupMenu(getContext(), v);
                    // The item id is the string resource id, so the switch below can match it; 1
                    // is its order in the menu.
                    popupMenu.getMenu().add(
                        Menu.NONE,
                        R.string.filter_staff_title,
                        1,
                        R.string.filter_staff_title);

                    popupMenu.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.string.filter_staff_title:
                                        MultipleChoiceDialog filterDialog =
                                            MultipleChoiceDialog.newInstance(
                                                getString(R.string.select_staff),
                                                allStaff,
                                                selectedStaff,
                                                2,
                                                staffCallback);
                                        filterDialog.setCancelableFlag(true);
                                        filterDialog.show(getFragmentManager(), null);
                                        break;
                                    default:
                                        break;
                                }
                                // Returning false reports the click as not consumed, even after
                                // the dialog has been shown.
                                return false;
                            }
                        });

                    popupMenu.show();
                }
            });
        }
    }

    private void setupNavigation(boolean reset) {
        // Cancels any older request, so only the newest response fills allStaff.
        if (staffRequest != null) {
            staffRequest.cancel();
        }
        // Fetches only when forced or when nothing is cached. For example, a non-empty list from
        // restoreState with reset false is reused without a request.
        if (reset || allStaff == null || allStaff.isEmpty()) {
            // Staff are asked for today, with the time cleared to midnight.
            Calendar now = Calendar.getInstance();
            CalendarHelper.clearTime(now);
            Date date = now.getTime();
            staffRequest =
                new ClassStaffRequest(date, new String[]{"ClassInstructor"}, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure both lists are emptied, so the dialog opens with no options
                        // and no selection.
                        if (allStaff != null) {
                            allStaff.clear();
                        }
                        if (selectedStaff != null) {
                            selectedStaff.clear();
                        }
                        staffRequest = null;
                    }
                }, new Response.Listener<GetStaffResponse>() {
                    @Override
                    public void onResponse(GetStaffResponse response) {
                        staffRequest = null;
                        // The list object is kept when it exists, so the same instance is filled
                        // again.
                        if (allStaff == null) {
                            allStaff = new ArrayList<>();
                        } else {
                            allStaff.clear();
                        }

                        // Reset selected staff
                        if (selectedStaff != null) {
                            selectedStaff.clear();
                        }

                        // Add the returned staff members to the list
                        if (response.isSuccess()) {
                            for (com.weldaza.fma.model.Staff staff : response.getStaffMembers()) {
                                allStaff.add(StaffConverter.toDomainStaff(staff));
                            }
                        }
                    }
                });
            staffRequest.execute();
        }
    }

    @Override
    public Map<String, Object> saveState() {
        // Only allStaff goes here; selectedStaff travels through the bundle instead.
        Map<String, Object> map = new ArrayMap<>();
        map.put(SAVED_ALL_STAFF, allStaff);
        return map;
    }

    @Override
    public void restoreState(@NonNull Map<String, Object> map) {
        // Unchecked cast of whatever saveState stored. A null here makes the next setupNavigation
        // fetch again.
        allStaff = (ArrayList<Staff>) map.get(SAVED_ALL_STAFF);
    }
}
