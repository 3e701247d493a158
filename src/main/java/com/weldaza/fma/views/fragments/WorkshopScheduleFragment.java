/*
 * Sets up the workshops tab on the shared schedule base, with no calendar button and a
 * class-schedule adapter that starts with an empty list.
 */
package com.weldaza.fma.views.fragments;

import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.views.adapters.ClassScheduleAdapter;

import java.util.ArrayList;

/**
 * Workshops tab: the enrollment schedules of the tab's programs; a tap opens the workshop.
 */
public class WorkshopScheduleFragment extends AbstractScheduleFragment<ClassScheduleAdapter> {

    @Override
    protected void createPresenter() {
        setCalendarButtonVisible(false);
        setAdapter(new ClassScheduleAdapter(getActivity(), new ArrayList<ClassSchedule>()));
    }
}
