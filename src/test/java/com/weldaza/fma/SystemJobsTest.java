package com.weldaza.fma;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs Android starts: geofence check-in, review requests, and the analytics every job feeds. */
@Config(shadows = InfoJobsTest.PlayServices.class)
public class SystemJobsTest extends AppTest {
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    // --- geofence check-in ---

    @Test
    public void bookedClassNearItsStartNearTheGymOffersCheckInWhichChecksTheVisitIn() throws Exception {
        JsonObject visit = classSoon();
        MainNavigationActivity main = signIn();

        arrive(main, 0.0005); // about 50 m from the gym
        Notification offer = only(main);
        assertTrue(text(offer).startsWith(visit.get("name").getAsString() + " starts at "));
        assertEquals(main.getString(R.string.geofence_notification_quick_checkin), offer.actions[0].title.toString());

        offer.actions[0].actionIntent.send();
        waitFor(() -> visit.get("signedIn").getAsBoolean());
        waitFor(() -> notifications(main).isEmpty());
    }

    @Test
    public void checkInIsOfferedOnlyNearTheGymOnceItOpensAndOnlyOnce() throws Exception {
        classSoon(); // the member's other booked class tomorrow morning is not open yet
        MainNavigationActivity main = signIn();

        arrive(main, 0.02); // about 2 km away
        assertTrue(notifications(main).isEmpty());
        arrive(main, 0.0005);
        only(main);
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // swiped away
        arrive(main, 0.0004);
        assertTrue(notifications(main).isEmpty());
    }

    @Test
    public void aRefusedCheckInOffersARetry() throws Exception {
        JsonObject visit = classSoon();
        MainNavigationActivity main = signIn();
        arrive(main, 0.0005);
        Notification offer = only(main);

        visit.addProperty("startDateTime", DATE.format(new Date(System.currentTimeMillis() + 3 * 3600000L)));
        // as a device hands it on: the action's visit has been through a parcel
        Parcel parcel = Parcel.obtain();
        shadowOf(offer.actions[0].actionIntent).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        main.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        String retry = main.getString(R.string.geofence_notification_quick_checkin_retry);
        waitFor(() -> retry.equals(only(main).actions[0].title.toString()));
        assertFalse(visit.get("signedIn").getAsBoolean());
    }

    @Test
    public void aGymWithoutGpsSignInWatchesNoVisits() throws Exception {
        classSoon();
        state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject().getAsJsonObject("info")
                .getAsJsonObject("settings").addProperty("disableGPSSignIn", true);
        MainNavigationActivity main = signIn();
        arrive(main, 0.0005);
        assertTrue(notifications(main).isEmpty());
    }

    // --- review request ---

    @Test
    public void reviewRequestIsNotifiedWhenTheBookedClassEndsForItsLocationOnly() throws Exception {
        JsonObject attended = null;
        for (JsonElement v : state().getAsJsonObject("studio").getAsJsonArray("visits")) {
            JsonObject o = v.getAsJsonObject();
            if (o.get("clientId").getAsString().equals("100015") && o.get("signedIn").getAsBoolean()) attended = o;
        }
        MainNavigationActivity main = signIn();
        // what booking the class leaves behind: an alarm at its end, for the gym's master location
        CalendarHelper.scheduleReviewNotification(main, attended.get("classId").getAsLong(), 1, "Harbor Fitness Downtown",
                DATE.parse(attended.get("endDateTime").getAsString()));
        CalendarHelper.scheduleReviewNotification(main, 999, 2, "Harbor Fitness Riverside", new Date());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarm.operation.send();
        }
        settle(main);

        Notification request = only(main); // the other location's request is not shown
        assertTrue(text(request).contains("Harbor Fitness Downtown"));
        // (its tap opens the rating: StartupJobsTest)
    }

    // --- analytics ---

    @Test
    public void analyticsEventsCarryThePackageGymLocationAndClient() throws Exception {
        MainNavigationActivity main = signIn();
        ShadowLog.clear();
        main.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hi"), null);
        settle(main);

        String event = logged("TrackEvent (NotificationReceived): ");
        assertTrue(event, event.contains("\"Package\":\"com.weldaza.realfc\"") && event.contains("\"SiteID\":\"5721\"")
                && event.contains("\"LocationID\":\"1\"") && event.contains("\"ClientID\":\"100015\""));
        String amplitude = logged("TrackAmplitudeEvent ((Push) | Notification received): ");
        assertTrue(amplitude, amplitude.contains("\"Site ID\":5721") && amplitude.contains("\"Studio Name\":\"Harbor Fitness Downtown\"")
                && amplitude.contains("\"Site Location ID\":1") && amplitude.contains("\"Package Name\":\"com.weldaza.realfc\""));
    }

    /** A received push leaves its flag in the process; the next test is a new process. */
    @After
    public void dropPushFlag() {
        com.weldaza.fma.util.AppVisibility.setPending(false);
    }

    // --- helpers ---

    /** The member's next booked class moved to start in half an hour (check-in opens an hour before). */
    private static JsonObject classSoon() throws Exception {
        JsonObject visit = null;
        for (JsonElement v : state().getAsJsonObject("studio").getAsJsonArray("visits")) {
            JsonObject o = v.getAsJsonObject();
            if (o.get("clientId").getAsString().equals("100015") && !o.get("signedIn").getAsBoolean()) visit = o;
        }
        visit.addProperty("startDateTime", DATE.format(new Date(System.currentTimeMillis() + 30 * 60000L)));
        visit.addProperty("endDateTime", DATE.format(new Date(System.currentTimeMillis() + 90 * 60000L)));
        return visit;
    }

    /** The device reports a position this many degrees north-east of the gym. */
    private static void arrive(Activity main, double offset) throws Exception {
        JsonObject contact = state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject()
                .getAsJsonObject("info").getAsJsonObject("contact");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(contact.get("latitude").getAsDouble() + offset);
        here.setLongitude(contact.get("longitude").getAsDouble() + offset);
        here.setTime(System.currentTimeMillis());
        // a minute later than the last report: the app asked for at most one report a minute
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle(main);
    }

    private static List<Notification> notifications(Activity main) {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification only(Activity main) {
        List<Notification> all = notifications(main);
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith(prefix)) return item.msg;
        }
        throw new AssertionError("not logged: " + prefix);
    }

    /** Launches the app with location allowed and signs in as member through the drawer's login row. */
    private static MainNavigationActivity signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return launchSignedIn();
    }
}
