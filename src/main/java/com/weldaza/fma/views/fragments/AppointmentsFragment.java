/*
 * Narrows the shared "My Classes" screen to upcoming appointments. It fetches visits directly and
 * keeps only appointments that are neither waitlisted nor cancelled. It skips the waitlist
 * request, so the filtered, date-sorted list is shown at once. Tapping an appointment builds a
 * schedule item from the visit's fields and opens its detail screen.
 */
package com.weldaza.fma.views.fragments;

import com.weldaza.fma.data.network.requests.filters.VisitStatus;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;

import java.util.Iterator;
import java.util.List;

public class AppointmentsFragment extends MyClassesBaseFragment {

	@Override
	protected void isClientVerified() {
		// Unlike the base class, this does not check for a pending class-details lookup before
		// reloading.
		fetchVisits();
	}

	@Override
	protected void filterVisits(List<Visit> visits) {
		Iterator<Visit> visitIterator = visits.iterator();
		while (visitIterator.hasNext()) {
			Visit visit = visitIterator.next();
			// A visit stays only if it is an appointment and is neither on a waitlist nor
			// cancelled.
			if (!(VisitStatus.isAppointment(visit)) || (VisitStatus.isOnWaitlist(visit) || VisitStatus.isCancelled(visit))) {
				visitIterator.remove();
			}
		}
	}

	@Override
	protected void fetchWaitlist() {
		// The base fetch calls this after it filters and sorts the visits, so the load ends here
		// without a waitlist request, stopping the refresh indicator and the progress dialog.
		showVisits(visits);
		setRefreshing(false);
		getDialogHelper().dismissProgressDialog();
	}

	@Override
	protected int getEmptyMessageId() {
		return R.string.appointment_main_schedule_empty;
	}

	@Override
	public void onItemClick(Object selectedItem) {
		Visit visit = (Visit) selectedItem;
		ScheduleItem scheduleItem = new ScheduleItem();
		// Only the visit's name is copied into the session type.
		SessionType sessionType = new SessionType();
		sessionType.setName(visit.getName());
		scheduleItem.setStartDateTime(visit.getStartDateTime());
		scheduleItem.setEndDateTime(visit.getEndDateTime());
		scheduleItem.setSessionType(sessionType);
		scheduleItem.setStaff(visit.getStaff());
		scheduleItem.setLocation(visit.getLocation());

		MainNavigationActivity activity = (MainNavigationActivity) getActivity();
		activity.replaceContent(AppNavigator.createScheduleItemFragment(scheduleItem, visit));
	}

}
