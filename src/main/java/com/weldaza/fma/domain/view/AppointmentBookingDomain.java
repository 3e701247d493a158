/*
 * Books and cancels appointments for a screen and reports each outcome to an
 * AppointmentBookingListener. Booking runs in stages: bookAndLoadResources prepares a resource
 * lookup, and the inherited verifyAndProceed checks the account. The base class then calls
 * performLoad, which fires that lookup, and its reply picks the first resource and passes it to
 * bookAppointment. Session-time loading and cancellation are separate single requests, and a
 * CheckoutContract runs the cancel-status check. Booking and cancellation share the
 * appointmentRequest field, and every callback except a successful resource lookup clears its
 * request field and the loading flag before notifying the listener.
 */
package com.weldaza.fma.domain.view;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.AppointmentRequest;
import com.weldaza.fma.data.api.requests.ResourcesRequest;
import com.weldaza.fma.data.api.requests.SessionTimesRequest;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.Resource;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentBookingDomain extends
        BaseAccountDomain<AddOrUpdateAppointmentsResponse, AppointmentBookingDomain.AppointmentBookingListener> {
    /**
     * Holds whichever booking or cancellation call is in flight; it is set to null once that
     * call's callback has run.
     */
    private AppointmentRequest appointmentRequest;
    /**
     * Holds the session-times call in flight; loadSessionTimes cancels any earlier one before
     * replacing it.
     */
    private SessionTimesRequest sessionTimesRequest;
    /**
     * Built by loadResources but executed only later by performLoad; it is null after the lookup
     * answers or fails.
     */
    private ResourcesRequest resourcesRequest;
    /**
     * Created lazily by loadCancelStatus and reused for later visits; onDestroy cancels it and
     * clears it.
     */
    private CheckoutContract visitCancelDomain;

    public AppointmentBookingDomain(Fragment fragment, SessionManager sessionManager,
                                    AppointmentBookingListener listener) {
        super(fragment, sessionManager, listener);
    }

    @Override
    public void onDestroy() {
        // The base call drops the listener first; the cancel-status check is then cancelled and
        // cleared, so a later loadCancelStatus starts with a new one.
        super.onDestroy();
        if (visitCancelDomain != null) {
            visitCancelDomain.cancel();
            visitCancelDomain = null;
        }
    }

    @Override
    public boolean isLoading() {
        // True only when the base flag is set and there is either no cancel-status check or a
        // finished one, so an unfinished check makes this false.
        return super.isLoading() && (visitCancelDomain == null || visitCancelDomain.isFinished());
    }

    @Override
    protected void performLoad() {

        // Called by the base class once the account checks pass. If no lookup is waiting, for
        // instance because an earlier one already answered and cleared the field, loading stops
        // and the listener gets a retry message instead of a booking.
        if (resourcesRequest != null) {
            setLoading(true);
            resourcesRequest.execute();
        } else {
            setLoading(false);
            if (getListener() != null) {
                MessageDialog ex = new MessageDialog(Application.getInstance().getString(R.string.retry));
                getListener().onError(ex);
            }
        }
    }

    //region Cancel Logic
    public void loadCancelStatus(Visit visit, CheckoutContract.CheckoutCallback callback) {
        // One CheckoutContract is kept and pointed at the newest callback, so a second call
        // replaces the first caller's callback before starting again with this visit's id and site
        // id.
        if (visitCancelDomain == null) {
            visitCancelDomain = new CheckoutContract();
        }
        visitCancelDomain.setCallback(callback);
        visitCancelDomain.start(visit.getId(), visit.getLocation().getSiteId());

    }

    public void cancelAppointment(final Visit visit, Boolean lateCancel) {
        requestCancellation(visit, lateCancel);
    }

    private void requestCancellation(final Visit visit, final Boolean lateCancel) {
        // Booking and cancellation share this field, so an outstanding call of either kind is
        // cancelled before the new cancellation replaces it.
        if (appointmentRequest != null)
            appointmentRequest.cancel();

        // Email confirmation follows the user's preference and is true when the preference was
        // never set.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        boolean sendEmailConfirmation = defaultSharedPreferences
                .getBoolean(Application.getInstance().getString(R.string.preference_key_email_confirmation), true);
        appointmentRequest = new AppointmentRequest(visit.getAppointmentID(), lateCancel, sendEmailConfirmation, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                appointmentRequest = null;
                setLoading(false);
                // A network failure goes to onCancelError with the raw VolleyError, not to
                // onError, and it never reaches the generic analytics event sent for server
                // replies.
                if (getListener() != null) {
                    getListener().onCancelError(volleyError);
                }

                AnalyticsTracker.getInstance()
                        .trackAmplitudeEventWithArgs("(Booking) | Cancelled", "Booking Type", "Appointment", "Appointment ID", visit.getAppointmentID(), "Is late cancel", lateCancel, "Error", true);
            }
        }, new Response.Listener<AddOrUpdateAppointmentsResponse>() {
            @Override
            public void onResponse(AddOrUpdateAppointmentsResponse response) {
                appointmentRequest = null;
                setLoading(false);

                // These parameters feed the generic analytics event at the end, whatever the
                // server answered.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("appointmentID", String.valueOf(visit.getAppointmentID()));
                parameters.put("isLateCancel", String.valueOf(lateCancel));
                parameters.put("API response Status", response.getStatus());

                if (response.isSuccess()) {
                    if (getListener() != null) {
                        getListener().onCancelled(response.getAppointment());
                    }
                    AnalyticsTracker.getInstance()
                            .trackAmplitudeEventWithArgs("(Booking) | Cancelled", "Booking Type", "Appointment", "Appointment ID", visit.getAppointmentID(), "Is late cancel", lateCancel, "Error", false);

                } else {
                    int humanizedMessageResource = response.getHumanizedMessageResource();
                    // The message names the visit, but prefers the session type name when the
                    // response carries one.
                    String appointmentName = visit.getName();

                    if (response.getAppointment() != null && response.getAppointment().getSessionType() != null) {
                        appointmentName = response.getAppointment().getSessionType().getName();
                    }

                    // The empty default matters: a resource not listed below keeps it, so the
                    // listener still gets onCancelError, but with a null exception, because an
                    // empty message builds no dialog.
                    String errorMessage = "";
                    switch (humanizedMessageResource) {
                        case R.string.appointment_error_default:
                            errorMessage = Application.getInstance().getString(humanizedMessageResource, appointmentName, response.getErrorString());
                            break;
                        case R.string.appointment_invalid_time:
                        case R.string.class_error_client_already_booked:
                            errorMessage = Application.getInstance().getString(humanizedMessageResource);
                            break;

                        // A late-cancel warning is shown as a message, and the null here skips
                        // both the error callback and the error Amplitude event; onCancelled is
                        // not called either.
                        case R.string.appointment_late_cancel_warning_msg:
                            if (getListener() != null) {
                                getListener().showMessage(humanizedMessageResource);
                            }
                            errorMessage = null;
                            break;

                        case R.string.appointment_no_payment:
                            errorMessage = Application.getInstance().getString(humanizedMessageResource, appointmentName);
                            break;

                        case R.string.appointment_late_cancel_no_visits:
                            // The location part falls back to the app name when no gym contact is
                            // known.
                            errorMessage = Application.getInstance().getString(R.string.appointment_late_cancel_no_visits, appointmentName, getLocationOrDefault());
                            break;
                    }

                    if (errorMessage != null) {
                        parameters.put("ErrorMessage", errorMessage);
                        MessageDialog ex = StringUtils.isEmpty(errorMessage) ? null : new MessageDialog(errorMessage);
                        if (getListener() != null) {
                            getListener().onCancelError(ex);
                        }
                        AnalyticsTracker.getInstance()
                                .trackAmplitudeEventWithArgs("(Booking) | Cancelled", "Booking Type", "Appointment", "Appointment ID", visit.getAppointmentID(), "Is late cancel", lateCancel, "Error", true);

                    }
                }
                // Tracked for every server reply, whether success or failure.
                AnalyticsTracker.getInstance().trackEventWithParams("AddOrUpdateAppointmentsCancel", parameters);
            }
        });
        // The request object is assigned before it runs, so its callbacks can clear the field;
        // loading is set just before it executes.
        setLoading(true);
        appointmentRequest.execute();
    }

    private String getLocationOrDefault() {
        // Uses the gym contact's title when the session's gym info and its contact both exist, and
        // otherwise the app name string.
        SessionManager sessionManager = SessionManager.getInstance(Application.getInstance());
        String locationName = Application.getInstance().getString(R.string.app_name);
        if (sessionManager.getGymInfo() != null && sessionManager.getGymInfo().getContact() != null) {
            locationName = sessionManager.getGymInfo().getContact().getTitle();
        }
        return locationName;
    }

    //endregion

    public interface AppointmentBookingListener extends AccountListener {
        /**
         * Receives a string resource to display; here it is used only for the late-cancel warning.
         */
        void showMessage(@StringRes int stringId);

        void onCancelled(Appointment appointment);

        void onSessionTimes(List<Time> times);

        void onPaymentRequired(Appointment appointment);

        /**
         * Receives the raw VolleyError when session times fail to load.
         */
        void onSessionTimesError(Exception exception);

        void onBooked(Appointment appointment);

        /**
         * May receive null when a failed cancellation has no mapped message.
         */
        void onCancelError(Exception exception);
    }

    public void loadSessionTimes(ScheduleItem appointment) {
        // Only one session-times call is kept, so a repeated call cancels the earlier one before
        // replacing it.
        if (sessionTimesRequest != null) {
            sessionTimesRequest.cancel();
        }

        Integer sessionTypeId = appointment.getSessionType().getId();
        Date startTime = appointment.getStartDateTime();
        // Times are requested from the item's start up to its bookable end, not its plain end
        // time.
        Date upTo = appointment.getBookableEndDateTime();

        sessionTimesRequest = new SessionTimesRequest(sessionTypeId, startTime, upTo, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                sessionTimesRequest = null;
                setLoading(false);
                if (getListener() != null) {
                    getListener().onSessionTimesError(volleyError);
                }
            }
        }, new Response.Listener<GetActiveSessionTimesResponse>() {
            @Override
            public void onResponse(GetActiveSessionTimesResponse response) {
                sessionTimesRequest = null;
                setLoading(false);
                if (getListener() != null) {
                    getListener().onSessionTimes(response.getTimes());
                }
            }
        });
        setLoading(true);
        sessionTimesRequest.execute();
    }

    protected void bookAppointment(final ScheduleItem appointment, Integer bookingResource,
                                   final Date startTime, final String notes) {
        // Reached from the resource lookup's reply, where bookingResource is the first returned
        // resource id or null when none came back.
        final Long staffId = appointment.getStaff().getId();
        final Integer sessionTypeId = appointment.getSessionType().getId();

        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(Application.getInstance());
        boolean sendEmailConfirmation = defaultSharedPreferences
                .getBoolean(Application.getInstance()
                        .getString(R.string.preference_key_email_confirmation), true);
        Integer locationId;
        // The location comes from the schedule item when present; otherwise the session contact's
        // location id string is parsed with Integer.valueOf.
        if (appointment.getLocation() != null) {
            locationId = appointment.getLocation().getId();
        } else {
            SessionManager sessionManager = SessionManager.getInstance(Application.getInstance());
            locationId = Integer.valueOf(sessionManager.getContact().getLocationid());
        }

        appointmentRequest = new AppointmentRequest(locationId, staffId, bookingResource, sessionTypeId, startTime,
                notes, sendEmailConfirmation, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                appointmentRequest = null;
                setLoading(false);
                if (getListener() != null) {
                    getListener().onError(volleyError);
                }

                AnalyticsTracker.getInstance()
                        .trackAmplitudeEventWithArgs("(Booking) | Booked", "Booking Type", "Appointment", "Booking status", "Failure",
                                "Appointment Type ID", sessionTypeId, "Is waitlist", false, "Error", true);
            }
        }, new Response.Listener<AddOrUpdateAppointmentsResponse>() {
            @Override
            public void onResponse(AddOrUpdateAppointmentsResponse response) {
                appointmentRequest = null;
                setLoading(false);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("staffID", String.valueOf(staffId));
                parameters.put("sessionTypeID", String.valueOf(sessionTypeId));
                parameters.put("startDateTime", startTime.toString());
                parameters.put("API response Status", response.getStatus());

                if (response.isSuccess()) {
                    if (getListener() != null) {
                        getListener().onBooked(response.getAppointment());
                    }

                    AnalyticsTracker.getInstance()
                            .trackAmplitudeEventWithArgs("(Booking) | Booked", "Booking Type", "Appointment", "Booking status", "Success",
                                    "Appointment Type ID", sessionTypeId, "Is waitlist", false, "Error", false);
                } else {
                    parameters.put("ErrorMessage", response.getMessage());

                    int humanizedMessageResource = response.getHumanizedMessageResource();

                    // A missing payment is not reported as an error. An Appointment is rebuilt
                    // from this request's own values and passed to onPaymentRequired, and no
                    // Amplitude event is sent in this case.
                    if (humanizedMessageResource == R.string.appointment_no_payment) {
                        if (getListener() != null) {
                            Appointment info = new Appointment();
                            info.setSessionType(appointment.getSessionType());
                            info.setStaff(appointment.getStaff());
                            info.setStartDateTime(startTime);
                            // End time is start plus the session type's default length in minutes;
                            // for example, 10:00 with 45 gives 10:45. Without a length, the end
                            // stays unset.
                            if (appointment.getSessionType() != null && appointment.getSessionType().getDefaultTimeLength() != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(startTime);
                                calendar.add(Calendar.MINUTE, appointment.getSessionType().getDefaultTimeLength());
                                info.setEndDateTime(calendar.getTime());
                            }
                            info.setNotes(notes);
                            info.setLocation(appointment.getLocation());
                            if (getListener() != null) {
                                getListener().onPaymentRequired(info);
                            }
                        }
                    } else {
                        String errorMessage = null;
                        if (humanizedMessageResource == R.string.appointment_error_default) {
                            // An empty name is used when the response carries no session type.
                            String name = "";
                            if (response.getAppointment() != null && response.getAppointment().getSessionType() != null) {
                                name = response.getAppointment().getSessionType().getName();
                            }

                            errorMessage = Application.getInstance().getString(R.string.appointment_error_default, name, response.getErrorString());
                        } else if (humanizedMessageResource == R.string.appointment_invalid_time) {
                            errorMessage = Application.getInstance().getString(R.string.appointment_invalid_time);
                        } else {
                            // Any other resource is shown with no format arguments.
                            errorMessage = Application.getInstance().getString(humanizedMessageResource);
                        }

                        if (getListener() != null) {
                            getListener().onError(new MessageDialog(errorMessage));
                        }

                        AnalyticsTracker.getInstance()
                                .trackAmplitudeEventWithArgs("(Booking) | Booked", "Booking Type", "Appointment", "Booking status", "Failure",
                                        "Appointment Type ID", sessionTypeId, "Is waitlist", false, "Error", true);
                    }
                }
                // The generic event is tracked for every server reply; it also carries the server
                // message on failure.
                AnalyticsTracker.getInstance().trackEventWithParams("AddOrUpdateAppointments", parameters);
            }
        });
        setLoading(true);
        appointmentRequest.execute();
    }

    public void bookAndLoadResources(ScheduleItem appointment, Date startTime, String notes) {
        // loadResources only builds the lookup, and performLoad, reached after verifyAndProceed's
        // checks, is what executes it, so this order is needed.
        loadResources(appointment, startTime, notes);
        verifyAndProceed();
    }

    private void loadResources(final ScheduleItem appointment,
                               final Date startTime, final String notes) {
        Integer sessionTypeId = appointment.getSessionType().getId();
        Date endTime = appointment.getEndDateTime();
        // Resources are checked over the default length from the chosen start; for example, 30
        // minutes gives startTime plus 1,800,000 ms. Without a length, the item's own end time is
        // used.
        Date resourceEndTime = appointment.getSessionType().getDefaultTimeLength() != null ? new Date(
                startTime.getTime()
                        + (appointment.getSessionType().getDefaultTimeLength() * 60000)) : endTime;

        resourcesRequest = new ResourcesRequest(startTime, resourceEndTime, sessionTypeId, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                resourcesRequest = null;
                setLoading(false);
                if (getListener() != null) {
                    getListener().onError(volleyError);
                }
            }
        }, new Response.Listener<GetResourcesResponse>() {
            @Override
            public void onResponse(GetResourcesResponse response) {
                resourcesRequest = null;
                // Loading stays on because booking follows at once. Only the first resource is
                // used, and an empty list books with a null resource.
                Integer bookingResource = response.getResources().size() > 0 ?
                        ((Resource) response.getResources().get(0)).getId() : null;
                bookAppointment(appointment, bookingResource, startTime, notes);
            }
        });
    }
}
