/*
 * Presenter that drives class booking for the session contact. It books or waitlists a single
 * class instance, books batches of class instances that match a generated recurring schedule,
 * cancels waitlist entries and visits, loads favorites (with payment status for cross-regional
 * ones), loads schedules and self-signs in visits. Requests are held in fields, mostly cleared in
 * their own callbacks, and each callback reports to the view only when getListener() is non-null.
 * Booking is two-step: addClientsToClasses or setPendingBooking stores what to book and calls
 * verifyAndProceed, and loadAfterVerification executes whatever is stored. For recurring sign-up,
 * generateSessionDates builds the wanted start times, and loadClasses keeps only classes whose
 * start matches one of them through isInSchedule and passes their IDs to addClientsToClasses.
 */
package com.weldaza.fma.domain.view;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.data.api.requests.SelfSignInRequest;
import com.weldaza.fma.error.MessageDialog;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.realfc.R;
import com.mindbodyonline.connect.utils.StaffConverter;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.ClassPaymentStatus;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.FavoriteClass;
import com.mindbodyonline.domain.Visit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Handles all functionality of loading, booking and cancelling classes
 */

public class ClassBookingPresenter extends BaseAccountDomain<AddClientsToClassesResponse, ClassBookingPresenter.ClassBookingView> {
    /**
     * Kept so that a new loadFavoriteClasses call can cancel a request still in flight; both
     * callbacks set it back to null.
     */
    private com.mindbodyonline.data.services.http.ApiRequest<FavoriteClass[]> favoritesRequest;
    private com.mindbodyonline.data.services.http.ApiRequest<Void> cancelBookingRequest;
    private com.mindbodyonline.data.services.http.ApiRequest<Void> cancelVisitRequest;
    private com.mindbodyonline.data.services.http.ApiRequest<ClassPaymentStatus> paymentStatusRequest;
    /**
     * Prepared batch booking, built by addClientsToClasses without being executed;
     * loadAfterVerification runs it, and it is cleared on either outcome or by setPendingBooking.
     */
    private com.weldaza.fma.data.api.requests.AddClientsToClassesRequest addClientsRequest;
    private com.weldaza.fma.data.api.requests.GetClassesRequest classesRequest;
    private com.weldaza.fma.data.api.requests.GetClassScheduleRequest scheduleRequest;
    private com.mindbodyonline.data.services.http.ApiRequest<Void> bookingRequest;
    /**
     * Created lazily by loadCancelStatus and reused across calls; cancelPending cancels it and
     * sets it to null.
     */
    private CheckoutContract waitlistRequest;
    /**
     * Together with classInstanceId this describes the single pending booking stored by
     * setPendingBooking: true selects addToWaitlist and false selects bookClass. Both fields are
     * reset after either outcome.
     */
    private boolean waitlisted;
    /**
     * Cancelled before a new self sign-in starts; its callbacks do not set it back to null.
     */
    private SelfSignInRequest visitUpdateRequest;
    /**
     * Class instance waiting to be booked. Null means no single booking is pending, so
     * loadAfterVerification falls through to the retry error when no batch request is set either.
     */
    private Integer classInstanceId;

    public ClassBookingPresenter(Fragment context, SessionManager sessionManager, ClassBookingView callback) {
        super(context, sessionManager, callback);
    }

    /**
     * Also stops the waitlist checkout and drops it, so the next loadCancelStatus builds a new
     * CheckoutContract.
     */
    @Override
    public void cancelPending() {
        super.cancelPending();
        if (waitlistRequest != null) {
            waitlistRequest.cancel();
            waitlistRequest = null;
        }
    }

    @Override
    public boolean isLoading() {
        return super.isLoading() && (waitlistRequest == null || waitlistRequest.isFinished());
    }

    /**
     * Reuses one CheckoutContract across calls and replaces its callback each time, then starts it
     * for the given class instance and page session.
     */
    public void loadCancelStatus(long classInstanceId, int pageSessionId, CheckoutContract.CheckoutCallback callback) {
        if (waitlistRequest == null) {
            waitlistRequest = new CheckoutContract();
        }
        waitlistRequest.setCallback(callback);
        waitlistRequest.start(classInstanceId, pageSessionId);
    }

    /**
     * Loads nothing itself: it clears the loading flag and hands control back to the view through
     * onRetry.
     */
    @Override
    protected void performLoad() {
        setLoading(false);
        if (getListener() != null) {
            getListener().onRetry();
        }
    }

    /**
     * Runs the stored booking in priority order: a batch request prepared by addClientsToClasses
     * comes first, then the single instance stored by setPendingBooking (waitlist or direct
     * booking according to waitlisted), and otherwise a retry error with the loading flag cleared.
     */
    public void loadAfterVerification() {
        setLoading(true);
        if (addClientsRequest != null) {
            addClientsRequest.execute();
        } else if (classInstanceId != null) {
            String siteId = getSession().getContact().getSiteid();
            if (waitlisted) {
                // Both branches have the same shape: the success handler clears the pending state
                // and reports the instance ID, and the failure handler logs analytics before it
                // clears the same state.
                bookingRequest = ApiManager.getInstance().getClassService()
                        .addToWaitlist(siteId, (long) classInstanceId.intValue(),
                                new com.android.volley.Response.Listener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        // The ID is copied before the fields are reset, because
                                        // the view and the analytics event still need it after
                                        // classInstanceId becomes null.
                                        Integer instanceId = classInstanceId;
                                        bookingRequest = null;
                                        classInstanceId = null;
                                        waitlisted = false;
                                        setLoading(false);
                                        if (getListener() != null) {
                                            getListener().onWaitlisted(instanceId.intValue());
                                        }
                                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                                                new Object[]{"Booking Type", "Class", "Booking status", "Success",
                                                "Class Instance ID", instanceId, "Is waitlist", true, "Error", false});
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // The analytics event is logged before the reset below, so
                                        // it still carries the class instance ID; moving the reset
                                        // above it would log null.
                                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                                                new Object[]{"Booking Type", "Class", "Booking status", "Failed",
                                                "Class Instance ID", classInstanceId, "Is waitlist", true, "Error", true});
                                        classInstanceId = null;
                                        waitlisted = false;
                                        bookingRequest = null;
                                        setLoading(false);
                                        if (getListener() != null) {
                                            getListener().onError(error);
                                        }
                                    }
                                });
            } else {
                bookingRequest = ApiManager.getInstance().getClassService()
                        .bookClass(siteId, classInstanceId.intValue(),
                                new com.android.volley.Response.Listener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        // Same capture-before-reset as in the waitlist branch:
                                        // instanceId keeps the value for onBooked and the
                                        // analytics event after classInstanceId is cleared.
                                        Integer instanceId = classInstanceId;
                                        bookingRequest = null;
                                        classInstanceId = null;
                                        waitlisted = false;
                                        setLoading(false);
                                        if (getListener() != null) {
                                            getListener().onBooked(instanceId.intValue());
                                        }
                                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                                                new Object[]{"Booking Type", "Class", "Booking status", "Success",
                                                "Class Instance ID", instanceId, "Is waitlist", false, "Error", false});
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Logged before the fields are cleared, so the failed
                                        // event keeps the instance ID.
                                        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                                                new Object[]{"Booking Type", "Class", "Booking status", "Failed",
                                                "Class Instance ID", classInstanceId, "Is waitlist", false, "Error", true});
                                        bookingRequest = null;
                                        classInstanceId = null;
                                        waitlisted = false;
                                        setLoading(false);
                                        if (getListener() != null) {
                                            getListener().onError(error);
                                        }
                                    }
                                });
            }
        } else {
            // Reached when neither a batch request nor a single instance is pending, for example
            // after a previous booking finished and cleared its state.
            setLoading(false);
            if (getListener() != null) {
                MessageDialog message = new MessageDialog(Application.getInstance().getString(R.string.retry));
                getListener().onError(message);
            }
        }
    }

    /**
     * Cancels a waitlist booking
     */
    public void cancelBooking(final int cancelBookingId) {
        // Removes the entry with the given ID from the waitlist for the session contact's site.
        // Success reports onCancelled and failure reports onCancelFailed, and both clear the
        // loading flag.
        String siteId = getSession().getContact().getSiteid();
        setLoading(true);
        cancelBookingRequest = ApiManager.getInstance().getClassService()
                .removeFromWaitlist(cancelBookingId, siteId,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                cancelBookingRequest = null;
                                setLoading(false);
                                if (getListener() != null) {
                                    getListener().onCancelled();
                                }
                                // The class instance ID logged here is the pending-booking field
                                // rather than a parameter, so it holds whatever single booking is
                                // pending at that moment, which may be null.
                                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Cancelled",
                                        new Object[]{"Booking Type", "Class", "Class Instance ID", classInstanceId, "Class Visit ID", cancelBookingId, "Is waitlist", true, "Error", false});
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                cancelBookingRequest = null;
                                setLoading(false);
                                if (getListener() != null) {
                                    getListener().onCancelFailed(error);
                                }
                                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Cancelled",
                                        new Object[]{"Booking Type", "Class", "Class Instance ID", classInstanceId, "Class Visit ID", cancelBookingId, "Is waitlist", true, "Error", true});
                            }
                        });
    }

    /**
     * Cancels a visit
     */
    public void cancelVisit(final long visitId, final boolean showDialog) {
        // The site ID comes from the application-wide session manager rather than from
        // getSession(), unlike the other requests in this class.
        String siteId = Application.getInstance().getSessionManager().getContact().getSiteid();
        setLoading(true);
        cancelVisitRequest = ApiManager.getInstance().getClassService()
                .cancelVisit(siteId, visitId,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                cancelVisitRequest = null;
                                setLoading(false);
                                if (getListener() != null) {
                                    // showDialog is passed through unchanged and arrives in the
                                    // view as the lateCancel argument.
                                    getListener().onClassCancelled(showDialog);
                                }
                                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Cancelled",
                                        new Object[]{"Booking Type", "Class", "Class Instance ID", classInstanceId, "Class Visit ID", visitId, "Is waitlist", false, "Error", false});
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                cancelVisitRequest = null;
                                setLoading(false);
                                if (getListener() != null) {
                                    getListener().onCancelVisitFailed(error);
                                }
                                AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Cancelled",
                                        new Object[]{"Booking Type", "Class", "Class Instance ID", classInstanceId, "Class Visit ID", visitId, "Is waitlist", false, "Error", true});
                            }
                        });
    }

    /**
     * Adds the current user to a class or classes
     */
    public void addClientsToClasses(final Integer[] classIds,
                                    final boolean processAsWaitlist,
                                    final boolean sendConfirmationEmail) {
        // The batch request is only built here. verifyAndProceed follows, and
        // loadAfterVerification executes the request because a non-null addClientsRequest takes
        // priority there.
        setLoading(true);
        addClientsRequest = new com.weldaza.fma.data.api.requests.AddClientsToClassesRequest(classIds, processAsWaitlist, sendConfirmationEmail,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        addClientsRequest = null;
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().onError(error);
                        }
                        // One analytics event is logged per class ID, so a batch of 5 IDs logs 5
                        // failure events after a single request failure.
                        for (Integer classId : classIds) {
                            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                                    new Object[]{"Booking Type", "Class", "Booking status", "Failure",
                                    "Class Instance ID", classId, "Is waitlist", processAsWaitlist, "Error", true});
                        }
                    }
                }, new Response.Listener<AddClientsToClassesResponse>() {
            @Override
            public void onResponse(AddClientsToClassesResponse response) {
                addClientsRequest = null;
                setLoading(false);
                if (getListener() != null) {
                    getListener().onClassesAdded(classIds, processAsWaitlist, response);
                }
                // As on failure, each class ID in the batch gets its own success event, tagged
                // with the waitlist flag that was passed in.
                for (Integer classId : classIds) {
                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Booked",
                            new Object[]{"Booking Type", "Class", "Booking status", "Success",
                            "Class Instance ID", classId, "Is waitlist", processAsWaitlist, "Error", false});
                }
            }
        });
        verifyAndProceed();
    }

    public void updateCreateAccountOption() {
        // Reruns the verification step without changing the stored booking state in
        // addClientsRequest, classInstanceId or waitlisted.
        verifyAndProceed();
    }

    /**
     * Stores the class instance to book or waitlist and proceeds with verification.
     */
    public void setPendingBooking(Integer classId, boolean waitlist) {
        // The batch request is dropped first because loadAfterVerification checks it before
        // classInstanceId; if it stayed set, the old batch would run instead of this booking.
        addClientsRequest = null;
        classInstanceId = classId;
        waitlisted = waitlist;
        verifyAndProceed();
    }

    /**
     * Loads the favorite classes this user has marked for the given class type ID.
     */
    public void loadFavoriteClasses(Integer classTypeId) {
        // An earlier favorites request still in flight is cancelled before the new one replaces
        // the field.
        if (favoritesRequest != null) {
            favoritesRequest.cancel();
        }
        String siteId = getSession().getContact().getSiteid();
        setLoading(true);
        favoritesRequest = ApiManager.getInstance().getClassService()
                .getFavoriteClasses(siteId, classTypeId.intValue(),
                        new com.android.volley.Response.Listener<FavoriteClass[]>() {
                            @Override
                            public void onResponse(FavoriteClass[] favoriteClasses) {
                                favoritesRequest = null;
                                boolean isCrossRegional = false;
                                // Only the first element decides the cross-regional case. An empty
                                // array is never cross-regional and goes straight to the view.
                                if (favoriteClasses.length > 0 && favoriteClasses[0].isCrossRegional()) {
                                    isCrossRegional = true;
                                }

                                // The loading flag stays on in this branch; loadPaymentStatus
                                // clears it when the payment status arrives or fails.
                                if (isCrossRegional && UserSession.isLoggedIn()) {
                                    loadPaymentStatus(favoriteClasses);
                                } else {
                                    if (getListener() != null) {
                                        getListener().onFavoritesLoaded(favoriteClasses);
                                    }

                                    setLoading(false);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        favoritesRequest = null;
                        if (getListener() != null) {
                            setLoading(false);
                            getListener().showError(error);
                        }
                    }
                });
    }

    /**
     * Loads the class schedule for the given class type
     */
    public void loadClassSchedule(ClassTypeObject classType) {
        Integer classScheduleId = classType.getClassTypeId();
        setLoading(true);

        // Unlike loadClasses, this does not cancel an earlier schedule request; the field is
        // simply replaced.
        scheduleRequest = new com.weldaza.fma.data.api.requests.GetClassScheduleRequest(classScheduleId, classType.getStartDate(), classType.getEndDate(),
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        classesRequest = null;
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().showError(error);
                        }
                    }
                }, new com.android.volley.Response.Listener<GetClassScheduleResponse>() {
            @Override
            public void onResponse(GetClassScheduleResponse response) {
                setLoading(false);
                // A successful response that has no schedule is handled like a failure and shown
                // as the no-classes dialog.
                if (response.isSuccess() && response.getClassSchedule() != null) {
                    if (getListener() != null) {
                        getListener().onScheduleLoaded(response.getClassSchedule());
                    }
                } else {
                    if (getListener() != null) {
                        MessageDialog error = new MessageDialog(Application.getInstance().getString(R.string.dialog_no_classes_detected));
                        getListener().showError(error);
                    }
                }
            }
        });
        scheduleRequest.execute();
    }

    /**
     * Loads the classes with the given start and end dates
     */
    public void loadClasses(SessionManager sessionManager, final List<Date> sessionDates, Date startDate, Date endDate, Integer locationId, final Integer classScheduleId) {
        // An earlier classes request still in flight is cancelled before the new one replaces the
        // field.
        if (classesRequest != null) {
            classesRequest.cancel();
        }

        GymSettings settings;
        if (sessionManager.getGymInfo() != null) {
            settings = sessionManager.getGymInfo().getSettings();
        } else {
            settings = null;
        }

        // Open classes are requested only when gym settings exist and do not show workshops in the
        // classes tab. With no gym info the flag is false.
        boolean includeOpenClasses = settings != null && !settings.getShowWorkshopsInClassesTab();
        setLoading(true);
        classesRequest = new com.weldaza.fma.data.api.requests.GetClassesRequest(includeOpenClasses, true, startDate, endDate, locationId,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        classesRequest = null;
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().showError(error);
                        }
                    }
                }, new Response.Listener<GetClassesResponse>() {
            @Override
            public void onResponse(GetClassesResponse response) {
                classesRequest = null;
                final List<ClassData> classes = response.getClasses();
                List<ClassData> filteredClasses = new ArrayList<ClassData>();
                if (classes.size() > 0) {
                    for (ClassData data : classes) {
                        // A null classScheduleId keeps classes of every schedule; otherwise the
                        // schedule ID must match and the start time must be one of sessionDates.
                        // Example: 10 classes returned, 4 with the schedule ID, and 3 of those on
                        // generated session dates give 3 IDs.
                        if ((classScheduleId == null || classScheduleId.equals(data.getClassScheduleId())) && isInSchedule(data, sessionDates)) {
                            filteredClasses.add(data);
                        }
                    }
                }
                // Sorting by date puts the IDs into the booking request in chronological order.
                Collections.sort(filteredClasses, GetClassesResponse.getClassDataComparatorByDate());
                int qty = filteredClasses.size();
                Integer[] sessionIds = new Integer[qty];
                for (int i = 0; i < qty; i++) {
                    sessionIds[i] = filteredClasses.get(i).getId();
                }

                if (sessionIds.length > 0) {
                    String key = Application.getInstance().getString(R.string.preference_key_email_confirmation);
                    // The email confirmation preference defaults to true when it was never set.
                    // Matching classes are always booked directly, never as waitlist.
                    boolean isChecked = PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).getBoolean(key, true);
                    // This chains straight into the batch booking flow, which sets the loading
                    // flag again and stores the request for loadAfterVerification.
                    addClientsToClasses(sessionIds, false, isChecked);
                } else {
                    // No returned class matched the schedule ID and session dates, so the view
                    // gets the no-classes dialog.
                    MessageDialog error = new MessageDialog(Application.getInstance().getString(R.string.dialog_no_classes_detected));
                    setLoading(false);
                    if (getListener() != null) {
                        getListener().showError(error);
                    }
                }
            }
        });
        classesRequest.execute();
    }

    /**
     * Matches by exact Date equality after the class start's seconds and milliseconds are set to
     * zero, so session dates also need zero seconds and milliseconds. Example: a class at
     * 18:30:45.120 becomes 18:30:00.000 and matches a session date of 18:30:00.000 on the same
     * day. An empty sessionDates list always gives false.
     */
    public static boolean isInSchedule(ClassData data, List<Date> sessionDates) {
        Date classDate = data.getStartDateTime();
        Calendar tempCalendar = new GregorianCalendar();
        tempCalendar.setTime(classDate);
        tempCalendar.set(Calendar.SECOND, 0);
        tempCalendar.set(Calendar.MILLISECOND, 0);
        Date tempDate = tempCalendar.getTime();

        boolean matchFound = false;

        for (Date d : sessionDates) {
            matchFound |= tempDate.equals(d);
            if (matchFound) {
                break;
            }
        }

        return matchFound;
    }

    /**
     * Builds the wanted session start times. daysOfWeek and selectedDates are read in pairs by
     * index, so selectedDates needs at least daysOfWeek.length entries. For each selected day the
     * walk starts on startCalendarDate at the schedule's start hour and minute, moves forward to
     * that weekday, and steps by the repeat interval until it passes the end date. The result is
     * grouped by weekday rather than sorted, which isInSchedule does not need.
     */
    public static List<Date> generateSessionDates(String[] daysOfWeek,
                                                  String everyQty,
                                                  boolean[] selectedDates,
                                                  String repeatInterval,
                                                  ClassSchedule classSchedule,
                                                  Date startCalendarDate,
                                                  Date endCalendarDate) {
        List<Date> sessionDates = new ArrayList<Date>();
        Calendar calendar = new GregorianCalendar();
        Calendar scheduleCal = new GregorianCalendar();
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(endCalendarDate);
        CalendarHelper.clearTime(endCalendar);

        // the time of day comes from the schedule's start time
        scheduleCal.setTime(classSchedule.getStartTime());

        // everyQty must parse as an integer, or Integer.valueOf throws NumberFormatException. It
        // is the step count for the repeat loop below.
        int qty = Integer.valueOf(everyQty);
        String weeks = Application.getInstance().getString(R.string.class_signup_weeks);

        String[] filteredDates = new String[daysOfWeek.length];

        int index = 0;
        for (int i = 0; i < daysOfWeek.length; i++) {
            if (selectedDates[i]) {
                filteredDates[index] = daysOfWeek[i];
                index++;
            }
        }

        // Trims the array to the selected days so the loop below sees no null entries. Example: 7
        // days with Mon and Thu selected gives index 2 and a two-element copy.
        String[] copy = new String[index];
        System.arraycopy(filteredDates, 0, copy, 0, copy.length);

        for (String date : copy) {
            calendar.setTime(startCalendarDate);
            CalendarHelper.clearTime(calendar);
            calendar.set(Calendar.HOUR_OF_DAY, scheduleCal.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, scheduleCal.get(Calendar.MINUTE));
            advanceToWeekday(calendar, date);
            // The time of day takes part in the comparison, so a session on the end date is kept
            // only when it is not after endCalendar as clearTime left it.
            while (calendar.compareTo(endCalendar) <= 0) {
                sessionDates.add(calendar.getTime());
                // A repeat interval equal to the weeks string steps qty weeks, and any other value
                // steps qty*4 weeks. Example: everyQty "2" gives every 14 days for weeks and every
                // 8 weeks otherwise.
                if (weeks.equals(repeatInterval)) {
                    calendar.add(Calendar.WEEK_OF_YEAR, qty);
                } else {
                    calendar.add(Calendar.WEEK_OF_YEAR, qty * 4);
                }
            }
        }

        return sessionDates;

    }

    /**
     * Steps forward one day at a time until the default-locale short day name from %ta (such as
     * "Mon" in English) equals dateOfWeek, ignoring case. dateOfWeek must be one of those names,
     * otherwise the loop never ends.
     */
    private static void advanceToWeekday(Calendar calendar, String dateOfWeek) {
        while (!String.format("%ta", calendar.getTime()).equalsIgnoreCase(dateOfWeek)) {
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Signs in the first of the given visits.
     */
    public void selfSignIn(final Visit[] visitList) {
        // An earlier sign-in request is cancelled before a new one can replace it.
        if (visitUpdateRequest != null) {
            visitUpdateRequest.cancel();
        }

        // A null or empty list does nothing and leaves the loading flag untouched.
        if (visitList != null && visitList.length > 0) {
            setLoading(true);
            // Only the first visit is signed in, even when several are given.
            long visitId = visitList[0].getSiteVisitId();
            visitUpdateRequest = new SelfSignInRequest(visitId, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setLoading(false);
                    if (getListener() != null) {
                        getListener().onSignInFailed(error);
                    }
                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Self sign in", new Object[]{"Error", true});
                }
            }, new Response.Listener<UpdateClientVisitsResponse>() {
                @Override
                public void onResponse(UpdateClientVisitsResponse response) {
                    setLoading(false);
                    if (response.isSuccess()) {
                        // The first returned visit is cast to the app's model Visit and converted
                        // by StaffConverter into the domain Visit type that the view expects.
                        com.weldaza.fma.model.Visit visit = (com.weldaza.fma.model.Visit) response.getVisits().get(0);
                        if (getListener() != null) {
                            getListener().onVisitSignedIn(StaffConverter.convertVisit(visit));
                        }
                    } else {
                        if (getListener() != null) {
                            getListener().onSignInFailed(new MessageDialog());
                        }
                    }
                    // The error flag is the inverse of the success flag, so a response that is not
                    // successful is logged as an error even though onResponse ran.
                    AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Booking) | Self sign in", new Object[]{"Error", !response.isSuccess()});
                }
            });

            visitUpdateRequest.execute();
        }
    }

    /**
     * Receives the FavoriteClass array from loadFavoriteClasses, applies the payment status to the
     * first element only, delivers the whole array and ends the loading that was started there.
     */
    private void loadPaymentStatus(final ClassTypeObject[] classTypeArray) {
        paymentStatusRequest = ApiManager.getInstance().getClassService()
                .getPaymentStatus(classTypeArray[0], new com.android.volley.Response.Listener<ClassPaymentStatus>() {
                    @Override
                    public void onResponse(ClassPaymentStatus response) {
                        paymentStatusRequest = null;
                        classTypeArray[0].updateClassStatusWithPaymentStatus(response);
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().onFavoritesLoaded(classTypeArray);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        paymentStatusRequest = null;
                        setLoading(false);
                        if (getListener() != null) {
                            getListener().showError(error);
                        }
                    }
                });
    }


    /**
     * Callbacks that the presenter reports to, each called only when getListener() returns
     * non-null. onBooked and onWaitlisted receive the class instance ID, and onClassCancelled
     * receives the showDialog flag from cancelVisit.
     */
    public interface ClassBookingView extends BaseAccountDomain.AccountListener {
        void onClassCancelled(boolean lateCancel);

        void showError(Exception error);

        void onRetry();

        void onBooked(long bookingId);

        void onWaitlisted(long bookingId);

        void onCancelled();

        void onCancelFailed(Exception error);

        void onCancelVisitFailed(Exception error);

        void onClassesAdded(Integer[] classIds, boolean isWaitlist, AddClientsToClassesResponse response);

        void onFavoritesLoaded(ClassTypeObject[] favoriteClasses);

        void onScheduleLoaded(ClassSchedule classSchedule);

        void onVisitSignedIn(Visit visit);

        void onSignInFailed(Exception error);
    }
}
