/*
 * Shows the client's attended visits from the past six months, newest first, and may open a
 * rate-and-review dialog for a visit named in the fragment arguments. Each load starts two tasks,
 * the visits request and the ratings fetch, after setting pendingLoads to 2. Each task that
 * completes decrements it, and the one that brings it to zero builds the attendance list, so the
 * list appears only after both have finished. reviewDialogShown is saved across recreation, so the
 * dialog is not offered again once it has been dismissed.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.network.requests.GetVisitsRequest;
import com.weldaza.fma.data.network.requests.filters.VisitStatus;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.views.adapters.AttendanceAdapter;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.connect.utils.RequestTags;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.data.services.http.api.RatingCache;
import com.mindbodyonline.domain.Rating;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import timber.log.Timber;

public class MyClassesFragment extends ClientRequiredFragment {

	private GetVisitsRequest visitsRequest;
	/**
	 * Counts the load tasks still outstanding; the list is built when it reaches zero.
	 */
	private AtomicInteger pendingLoads = new AtomicInteger();
	private SessionManager session;
	private List<Visit> visits = new ArrayList<>();
	private ReviewEvent reviewEvent;
	private boolean reviewDialogShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		session = getApp().getSessionManager();

		if (savedInstanceState != null) {
			// Restored before onCreateView, so the review event is not read again after the dialog
			// was dismissed.
			reviewDialogShown = savedInstanceState.getBoolean("reviewDialogDisplayedState");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);

		final Bundle bundle = getArguments();
		if (bundle != null && !reviewDialogShown) {
			// The event arrives as a serialized string argument under the "ReviewEvent" key.
			reviewEvent = EventSerializer.deserialize(bundle.getString("ReviewEvent"), ReviewEvent.class);
		}

		return view;
	}

	@Override
	protected void onAccessDenied() {
		pendingLoads.set(2);
		fetchVisits();
		// Passing false lets a fresh ratings cache be reused, while a manual refresh passes true
		// to force a reload.
		fetchRatings(false);
	}

	@Override
	public void onRefresh() {
		isClientVerified();
	}

	protected void isClientVerified() {
		pendingLoads.set(2);
		fetchVisits();
		fetchRatings(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (visitsRequest != null) {
			visitsRequest.cancel();
			visitsRequest = null;
		}

		// Requests tagged for the current user are cancelled, using id 0 when no user is signed
		// in.
		long userId = UserSession.getUser() != null ? UserSession.getUser().getId() : 0L;
		ApiManager.getInstance().cancelRequests(RequestTags.forUser(userId));

		setRefreshing(false);
		getDialogHelper().dismissProgressDialog();
	}

	private void fetchVisits() {
		if (visitsRequest != null)
			visitsRequest.cancel();

		if (!session.hasClient()) {
			setRefreshing(false);
			return;
		}

		if (!isRefreshing()) {
			getDialogHelper().showLoadingDialog();
		}

		GregorianCalendar today = new GregorianCalendar();
		// The window covers the last six months up to now; a load on 10 August starts on 10
		// February.
		today.add(Calendar.MONTH, -6);
		final Date startDate = today.getTime();
		final Date endDate = Calendar.getInstance().getTime();

		visitsRequest = new GetVisitsRequest(startDate, endDate,
				new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				visitsRequest = null;
				getDialogHelper().dismissProgressDialog();
				getDialogHelper().showNetworkErrorDialog();
				setRefreshing(false);
			}
		},
		new Response.Listener<GetVisitsResponse>() {
			@Override
			public void onResponse(GetVisitsResponse response) {
				visitsRequest = null;
				if (response.isSuccess()) {
					visits.clear();
					List<Visit> result = response.getVisits();
					filterVisits(result);
					visits.addAll(result);
					Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
					// Reversed after the ascending date sort, so the newest visit comes first.
					Collections.reverse(visits);

					// Only a successful response counts toward pendingLoads; the dialog and
					// refresh indicator are stopped in every case.
					if (pendingLoads.decrementAndGet() == 0)
						showVisitList();
				}

				getDialogHelper().dismissProgressDialog();
				setRefreshing(false);
			}
		});

		visitsRequest.execute();
	}

	private void showVisitList() {
		boolean instructorNameAvailable = session.getGymInfo() == null ?
				false : session.getGymInfo().getSettings().isInstructorNameAvailable();

		// Confirmation info is hidden whenever reviews are disabled.
		boolean hideWaitlistConfirmInfo = !session.areReviewsEnabled();

		// The adapter needs an activity, so nothing is built once the fragment is detached.
		if (getActivity() != null) {
			AttendanceAdapter adapter = new AttendanceAdapter(getActivity(), visits, instructorNameAvailable, hideWaitlistConfirmInfo);

			setAdapter(adapter);

			if (reviewEvent != null && !reviewDialogShown) {
				showReviewDialog();
				return;
			}
		}
	}

	private void showReviewDialog() {
		final ReviewEvent.ReviewEventType type = reviewEvent.getType();
		final int eventId = reviewEvent.getEventId();
		Visit visit = null;
		if (type == ReviewEvent.ReviewEventType.CLASS) {
			visit = findVisitByClass(eventId);
		} else if (type == ReviewEvent.ReviewEventType.APPOINTMENT) {
			visit = findVisitByAppointment(eventId);
		}

		// A review is offered only for a found visit with a nonzero id whose end time has already
		// passed; otherwise no dialog is shown.
		boolean eligibleForReview = visit != null && visit.getId() != 0;
		boolean isPast = visit != null && visit.getEndDateTime() != null &&
				visit.getEndDateTime().getTime() < System.currentTimeMillis();
		if (eligibleForReview && isPast) {

			// The cached rating for this visit, if any, is handed to the dialog.
			Rating rating = RatingCache.getInstance().getRating(visit.getId());
			RateReviewDialog.newInstance(visit, rating, new TaskCallback<Rating>() {
				@Override
				public void onTaskComplete(Rating rating) {
					// Once the dialog's task completes, the list is redrawn so it can reflect the
					// new rating.
					if (getAdapter2() != null) {
						getAdapter2().notifyDataSetChanged();
					}
				}
			}, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Set only on dismissal, so the dialog can appear again on later loads until
					// the user closes it.
					reviewDialogShown = true;
				}
			}, true).show(getActivity().getSupportFragmentManager(), "RateReviewDialog");

			AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(My Attendance) | Rate and review tapped");
		}
	}

	private Visit findVisitByAppointment(int eventId) {
		for (Visit visit : visits) {
			// The null check comes first because the comparison unboxes the Integer id.
			if (visit.getAppointmentID() != null && visit.getAppointmentID() == eventId) {
				return visit;
			}
		}
		return null;
	}

	private Visit findVisitByClass(int eventId) {
		for (Visit visit : visits) {
			if (visit.getClassID() != null && visit.getClassID() == eventId) {
				return visit;
			}
		}
		return null;
	}

	protected void fetchRatings(boolean forceLoad) {
		// With reviews disabled, the ratings task counts as done at once.
		if (!session.areReviewsEnabled()) {
			if (pendingLoads.decrementAndGet() == 0)
				showVisitList();
			return;
		}

		// Ratings are reloaded when forced or when the cache is stale; otherwise the task finishes
		// immediately.
		if (forceLoad || RatingCache.getInstance().isStale()) {
			ApiManager.getInstance().getRatingsApi().getAllRatings(new Response.Listener<Rating[]>() {
				@Override
				public void onResponse(Rating[] response) {
					RatingCache.getInstance().setRatings(response);
					if (pendingLoads.decrementAndGet() == 0)
						showVisitList();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Timber.e(error, "Get all ratings failed");
					// A failure still counts the task as finished, so the list is shown with
					// whatever ratings are already cached.
					if (pendingLoads.decrementAndGet() == 0)
						showVisitList();
				}
			});
		} else if (pendingLoads.decrementAndGet() == 0)
			showVisitList();
	}

	@Override
	protected int getEmptyMessageId() {
		return R.string.profile_myclasses_empty_list;
	}

	protected void filterVisits(List<Visit> visits) {
		Iterator<Visit> visitIterator = visits.iterator();
		while (visitIterator.hasNext()) {
			Visit visit = visitIterator.next();
			// Visits marked as not attended or cancelled are removed in place.
			if (VisitStatus.isNotAttended(visit) || VisitStatus.isCancelled(visit))
				visitIterator.remove();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("reviewDialogDisplayedState", reviewDialogShown);
		super.onSaveInstanceState(outState);
	}

}
