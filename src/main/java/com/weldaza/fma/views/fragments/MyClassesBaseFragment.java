/*
 * Lists a client's upcoming classes for the next three months, or their waitlist entries,
 * depending on selectedMenu. A refresh runs fetchVisits, whose success handler filters and
 * date-sorts the visits and then calls fetchWaitlist. The waitlist response copies confirmation
 * flags from position-0 entries onto matching visits before the chosen list is shown. Tapping an
 * item looks up the class's favorite record and opens its class screen. In-flight requests are
 * kept in fields, cancelled in onPause and cleared in their callbacks. Subclasses replace the
 * filter, the waitlist step and the empty message.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.network.requests.GetVisitsRequest;
import com.weldaza.fma.data.network.requests.GetWaitlistEntriesRequest;
import com.weldaza.fma.data.network.requests.filters.VisitStatus;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.adapters.VisitListAdapter;
import com.weldaza.fma.views.adapters.WaitlistAdapter;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.http.ApiRequest;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.FavoriteClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * Screen listing classes under "My Classes" in Profile section
 */
public class MyClassesBaseFragment extends ClientRequiredFragment implements
	SectionedAdapter.ItemClickListener {

	private GetVisitsRequest visitsRequest;
	private GetWaitlistEntriesRequest waitlistRequest;
	private ApiRequest<FavoriteClass[]> favoriteRequest;
	private SessionManager session;
	/**
	 * Protected so subclasses can show it directly; the whole list is replaced when restored from
	 * saved state.
	 */
	protected ArrayList<Visit> visits = new ArrayList<>();
	private ArrayList<WaitlistEntry> waitlist = new ArrayList<>();
	/**
	 * Menu item id that picks which list is shown and which type onItemClick casts to; it starts
	 * as the classes menu.
	 */
	protected int selectedMenu;
	/**
	 * Captured at creation and saved with the lists, so a restore after the studio changes is
	 * ignored.
	 */
	private String studioId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = getApp().getSessionManager();
		studioId = session.getGymId();
        selectedMenu = R.id.menu_classes;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);

		// restore the lists saved for the same studio
		if (savedInstanceState != null && savedInstanceState.getString("ProfileMyClassesFragment.SAVED_STUDIO_ID", "").equals(session.getGymId())) {
			visits = savedInstanceState.getParcelableArrayList("ProfileMyClassesFragment.SAVED_LIST");
			waitlist = savedInstanceState.getParcelableArrayList("ProfileMyClassesFragment.SAVED_WAITLIST_LIST");
            selectedMenu = savedInstanceState.getInt("ProfileMyClassesFragment.SAVED_MENU_ID");
		}

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Handle any notification requests
			Visit visit = bundle.getParcelable("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
			if (visit != null) {
				// Removed from the arguments so that recreating the view does not open the same
				// visit again.
				bundle.remove("AlarmReceiver.EXTRA_VISIT_CHECK_IN");
				openVisit(visit);
			}
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("ProfileMyClassesFragment.SAVED_LIST", visits);
		outState.putParcelableArrayList("ProfileMyClassesFragment.SAVED_WAITLIST_LIST", waitlist);
        outState.putInt("ProfileMyClassesFragment.SAVED_MENU_ID", selectedMenu);
		// Saved so onCreateView can tell whether the restored lists belong to the current studio.
		outState.putString("ProfileMyClassesFragment.SAVED_STUDIO_ID", studioId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onAccessDenied() {
        isClientVerified();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Each pending request is cancelled and its field cleared, so the next load starts new
		// requests and no stale reference remains.
		if (favoriteRequest != null) {
			favoriteRequest.cancel();
			favoriteRequest = null;
		}

		if (visitsRequest != null) {
			visitsRequest.cancel();
			visitsRequest = null;
		}

		if (waitlistRequest != null) {
			waitlistRequest.cancel();
			waitlistRequest = null;
		}

		getDialogHelper().dismissProgressDialog();
	}

	@Override
	public void onRefresh() {
		isClientVerified();
	}

	protected void isClientVerified() {
		// No reload is started while a class-details lookup is in flight.
		if (favoriteRequest == null) {
		    fetchVisits();
		}
	}

	protected void fetchVisits() {
		if (visitsRequest != null)
			visitsRequest.cancel();

		// Without a client there is nothing to load, so an empty list is shown and the dialog and
		// refresh indicator are stopped.
		if (!session.hasClient()) {
			getDialogHelper().dismissProgressDialog();
			setRefreshing(false);
			showVisits(Collections.<Visit>emptyList());
			return;
		}

		// Pull-to-refresh already shows its own indicator, so the loading dialog appears only for
		// other loads.
		if (!isRefreshing()) {
			getDialogHelper().showLoadingDialog();
		}

		// The window runs from now to three months ahead; a refresh on 10 January asks for visits
		// up to 10 April.
		final Date startDate = Calendar.getInstance().getTime();
		GregorianCalendar today = new GregorianCalendar();
		today.add(Calendar.MONTH, 3);
		final Date endDate = today.getTime();


		visitsRequest = new GetVisitsRequest(startDate, endDate,
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				visitsRequest = null;
				showVisits(Collections.<Visit>emptyList());

				getDialogHelper().dismissProgressDialog();
				getDialogHelper().showNetworkErrorDialog();
				setRefreshing(false);
			}
		},
		new Response.Listener<GetVisitsResponse>() {
			@Override
			public void onResponse(GetVisitsResponse response) {
				visitsRequest = null;
				// The visits field is cleared only on success; fetchWaitlist then takes over
				// stopping the dialog and showing a list.
				if (response.isSuccess()) {
					visits.clear();
					List<Visit> result = response.getVisits();
					filterVisits(result);

					visits.addAll(result);
					// Sorting happens after filtering, so both the visits view and the waitlist
					// path see the same date order.
					Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());

					fetchWaitlist();

				} else {
					showVisits(Collections.<Visit>emptyList());
					getDialogHelper().dismissProgressDialog();
					setRefreshing(false);
				}
			}
		});

		visitsRequest.execute();
	}

	/**
	 * Removes, in place, every visit that is not a class and every class on a waitlist, so only
	 * non-waitlisted classes remain.
	 */
	protected void filterVisits(List<Visit> visits) {
		Iterator<Visit> visitIterator = visits.iterator();
		while (visitIterator.hasNext()) {
			Visit visit = visitIterator.next();
			if (VisitStatus.isClass(visit)) {
				if (!VisitStatus.isOnWaitlist(visit)) {
					continue;
				}
			}
			visitIterator.remove();
		}
	}

	protected void showVisits(List<Visit> results) {
		// Each setting falls back to false when gym info has not loaded.
		boolean instructorNameAvailable = session.getGymInfo() == null ?
			false : session.getGymInfo().getSettings().isInstructorNameAvailable();

		boolean hideWaitlistConfirmInfo = session.getGymInfo() == null ?
			false : session.getGymInfo().getSettings().getHideWaitlistConfirmInfo();

		VisitListAdapter adapter = new VisitListAdapter(getActivity(), results, instructorNameAvailable, hideWaitlistConfirmInfo);
		adapter.setItemClickListener(this);

		setAdapter(adapter);
	}

	private void showWaitlist(List<WaitlistEntry> results) {
		boolean classDurationAvailable = session.getGymInfo() == null ?
			false : session.getGymInfo().getSettings().isClassDurationAvailable();

		WaitlistAdapter adapter = new WaitlistAdapter(getActivity(), results, classDurationAvailable);
		adapter.setItemClickListener(this);

		setAdapter(adapter);
	}

	private void openClassDetails(Integer classId) {
		// A new tap cancels any earlier lookup, so only the latest tap opens a screen.
		if (favoriteRequest != null)
			favoriteRequest.cancel();

		if (!isRefreshing()) {
			getDialogHelper().showLoadingDialog();
		}

		String siteId = session.getContact() == null ? "" : session.getContact().getSiteid();
		favoriteRequest = ApiManager.getInstance().getClassService().getFavoriteClasses(
				siteId, classId, new Response.Listener<FavoriteClass[]>() {
			@Override
			public void onResponse(FavoriteClass[] response) {
				favoriteRequest = null;
				getDialogHelper().dismissProgressDialog();
				// Only the first returned record is used; an empty array shows a server data error
				// instead.
				if (response.length > 0) {
					FavoriteClass favoriteClass = response[0];

					MainNavigationActivity activity = (MainNavigationActivity) getActivity();
					activity.replaceContent(AppNavigator.createClassFragment(favoriteClass));
				} else {
					MessageDialog messageDialog = new MessageDialog(getString(R.string.server_data_error));
					getDialogHelper().showErrorDialog(messageDialog);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				favoriteRequest = null;
				getDialogHelper().dismissProgressDialog();
				getDialogHelper().showNetworkErrorDialog();
			}
		});
	}

	protected void fetchWaitlist() {
		if (waitlistRequest != null) {
			waitlistRequest.cancel();
		}

		// Without a client id no waitlist request is made.
		if (session.getClientId() != null) {
			String clientId = session.getClientId();
			waitlistRequest = new GetWaitlistEntriesRequest(clientId, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// On failure, the loaded visits are shown unless the waitlist tab is selected.
					if (selectedMenu != R.id.menu_waitlists)
					    showVisits(visits);
					setRefreshing(false);
					getDialogHelper().dismissProgressDialog();
					waitlistRequest = null;
				}
			}, new Response.Listener<GetWaitlistEntriesResponse>() {
				@Override
				public void onResponse(GetWaitlistEntriesResponse response) {
					// The entries are replaced with the full response, and linkWaitlistToVisits
					// then removes those at position 0.
					waitlist.clear();
					waitlist.addAll(response.getWaitlistEntries());
					linkWaitlistToVisits();

					// Show the waitlist if that menu item is selected, otherwise the visits
					if (selectedMenu == R.id.menu_waitlists) {
						showWaitlist(waitlist);
						setRefreshing(false);
					} else {
						showVisits(visits);
						setRefreshing(false);
					}

					getDialogHelper().dismissProgressDialog();
					waitlistRequest = null;
				}
			});
			waitlistRequest.execute();
		} else {
			waitlistRequest = null;
		}
	}

	/**
	 * For each waitlist entry at position 0, removes it from the waitlist and copies its confirmed
	 * flag onto the first visit with the same class id. Entries at other positions stay unchanged.
	 * The method returns early when either list is null or empty.
	 */
	private synchronized void linkWaitlistToVisits() {
		if (visits == null || visits.isEmpty() || waitlist == null || waitlist.isEmpty()) return;

		Iterator<WaitlistEntry> waitlistIterator = waitlist.iterator();

		while (waitlistIterator.hasNext()) {
			WaitlistEntry waitlistEntry = waitlistIterator.next();
			if (waitlistEntry.getPosition() == 0) {
				// Removing through the iterator lets entries be dropped during the loop without a
				// ConcurrentModificationException.
				waitlistIterator.remove();
				for (int i = 0; i < visits.size(); i++) {
					Visit visit = visits.get(i);
					if (visit.getClassID() != null && visit.getClassID().equals(waitlistEntry.getClassID())) {
						visit.setConfirmed(waitlistEntry.getConfirmed());
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(Object item) {
		// The item's type follows the menu: the classes menu yields a Visit and any other menu a
		// WaitlistEntry, matching the adapter currently set.
		if (selectedMenu == R.id.menu_classes)
			openVisit((Visit) item);
		else
			openWaitlistEntry((WaitlistEntry) item);
	}

	@Override
	public boolean isSectionLocked(String section) {
		return false;
	}

	@Override
	protected int getEmptyMessageId() {
		return R.string.profile_myclasses_empty_list;
	}

	private void openVisit(Visit visit) {
		openClassDetails(visit.getClassID());
	}

	private void openWaitlistEntry(WaitlistEntry entry) {
		openClassDetails(entry.getClassID());
	}
}
