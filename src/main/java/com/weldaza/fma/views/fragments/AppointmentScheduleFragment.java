/*
 * Sets up the appointments tab on the shared schedule base. It hides the calendar button and gives
 * the base an appointment-type adapter that starts with an empty list and cuts each description to
 * DESCRIPTION_LINES lines.
 */
package com.weldaza.fma.views.fragments;

import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.views.adapters.SessionTypeListAdapter;

import java.util.ArrayList;

/**
 * Appointments tab: the appointment types of the tab's programs, in sections by program; a tap opens
 * the free slots of that type.
 */
public class AppointmentScheduleFragment extends AbstractScheduleFragment<SessionTypeListAdapter> {

    /** Lines of description shown under each type. */
    private static final int DESCRIPTION_LINES = 2;

    @Override
    protected void createPresenter() {
        setCalendarButtonVisible(false);
        setAdapter(new SessionTypeListAdapter(getActivity(), new ArrayList<SessionType>(), DESCRIPTION_LINES));
    }
}
