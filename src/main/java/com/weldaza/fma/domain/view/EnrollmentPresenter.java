/*
 * Presenter that enrolls the session contact in a class schedule. enroll picks the from date, and
 * enrollOnDate builds the enrollment request with the email confirmation preference and then calls
 * verifyAndProceed. performLoad executes the stored request, or reports a retry error when none is
 * stored. The request is cleared on either outcome, so each enrollment needs a fresh enroll call.
 */
package com.weldaza.fma.domain.view;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.realfc.R;

import java.util.Calendar;
import java.util.Date;

public class EnrollmentPresenter extends BaseAccountDomain<AddClientsToEnrollmentsResponse, EnrollmentPresenter.EnrollmentView> {
    private com.weldaza.fma.data.api.requests.AddClientsToEnrollmentsRequest enrollRequest;

    public EnrollmentPresenter(Fragment context, SessionManager sessionManager, EnrollmentView callback) {
        super(context, sessionManager, callback);
    }

    @Override
    protected void performLoad() {
        // A null field means no enrollment is prepared, or the last one has already finished, so
        // the view gets a retry error.
        if (enrollRequest != null) {
            setLoading(true);
            enrollRequest.execute();
        } else {
            setLoading(false);
            if (getListener() != null) {
                MessageDialog message = new MessageDialog(Application.getInstance().getString(R.string.retry));
                getListener().onError(message);
            }
        }
    }

    public void enroll(final ClassSchedule classSchedule) {
        // Both calendars carry a time of day: today holds the current time and start comes from
        // getStartDate. Example: a schedule starting tomorrow sends null, and one that started
        // last week sends the current date and time.
        final Calendar todayCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(classSchedule.getStartDate());

        // send the from date only if today is not before the indicated start date
        Date fromDate = todayCal.getTime();
        if (todayCal.before(startCal)) {
            fromDate = null;
        }

        enrollOnDate(classSchedule, fromDate);
    }

    /**
     * Reads the email confirmation preference, which defaults to true when never set, then builds
     * the request without executing it and hands over to verifyAndProceed. A null fromDate is
     * passed through unchanged.
     */
    protected void enrollOnDate(final ClassSchedule classSchedule, Date fromDate) {
        String key = Application.getInstance().getString(R.string.preference_key_email_confirmation);
        boolean isChecked = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean(key, true);

        enrollRequest = new com.weldaza.fma.data.api.requests.AddClientsToEnrollmentsRequest(classSchedule.getId(), fromDate, isChecked,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLoading(false);
                        enrollRequest = null;
                        if (getListener() != null) {
                            getListener().onError(error);
                        }

                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                                new Object[]{"Booking Type", "Enrollment", "Booking status", "Failure",
                                "Enrollment Instance ID", classSchedule.getId(), "Is waitlist", false, "Error", true});
                    }
                }, new Response.Listener<AddClientsToEnrollmentsResponse>() {
            @Override
            public void onResponse(AddClientsToEnrollmentsResponse response) {
                enrollRequest = null;
                setLoading(false);
                if (getListener() != null) {
                    getListener().onEnrolled(classSchedule, response);
                }

                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                        new Object[]{"Booking Type", "Enrollment", "Booking status", "Success",
                        "Enrollment Instance ID", classSchedule.getId(), "Is waitlist", false, "Error", false});
            }
        });
        verifyAndProceed();
    }

    /**
     * Adds onEnrolled, which receives the enrolled schedule and the server response.
     */
    public interface EnrollmentView extends BaseAccountDomain.AccountListener {
        void onEnrolled(ClassSchedule schedule, AddClientsToEnrollmentsResponse response);
    }

}
