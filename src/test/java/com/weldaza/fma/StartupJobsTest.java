/*
 * Covers what happens between the launcher or a notification and the first screen. Each test
 * arranges the server state through state() and gym(), or arranges the app's stores, then launches
 * with launch() or open(), answers dialogs through AppHost and checks the resulting activity, its
 * content fragment, the stored preferences and what the server recorded. The two shadows,
 * installed for every test by the class's Config, make both Play services checks report success.
 * signIn and tapNotification let the notification tests reach a signed-in state and start exactly
 * what a tap would start.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mindbodyonline.android.util.EventSerializer;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.data.api.requests.PendingRequest;
import com.weldaza.fma.geofence.AlarmReceiver;
import com.weldaza.fma.geofence.GeofenceNotifier;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.InitLocationActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.fma.views.TutorialActivity;
import com.weldaza.fma.views.fragments.ContactFragment;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.NotificationsFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.LocalDateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up routing, launches from notifications, picking a gym, the first-run tutorial. */
@Config(shadows = {StartupJobsTest.PlayServices.class, StartupJobsTest.PlayServicesUtil.class})
public class StartupJobsTest extends AppTest {

    /** A device with Google Play services (the host has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Robolectric calls this in place of the real method while the shadow is installed, so
         * every device check sees SUCCESS.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    // The static utility's check is shadowed too, so start-up code sees success whichever of the
    // two it calls.
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Indexes into the server's gym list. Tests set or remove properties on the returned object,
    // such as listed or info, before launching.
    static JsonObject gym(int index) throws Exception {
        return state().getAsJsonObject("app").getAsJsonArray("gyms").get(index).getAsJsonObject();
    }

    static String dialogText() {
        Dialog dialog = AppHost.shownDialog();
        // Returns null when no dialog is shown. Otherwise it returns the dialog's texts as one
        // string, which the tests search with contains, so a partial match is enough.
        return dialog == null ? null : AppHost.texts(dialog.getWindow().getDecorView()).toString();
    }

    /** Signs the demo member in through the drawer's Log in row and the login screen. */
    static Activity signIn(Activity main) throws Exception {
        drawerClick(main, "Log in");
        // settle returns the activity the app ended on, which here is the login screen that the
        // drawer row opened.
        Activity auth = settle(main);
        auth.findViewById(R.id.sign_in).performClick();
        settle(auth);
        ((EditText) auth.findViewById(R.id.username)).setText("member");
        ((EditText) auth.findViewById(R.id.password)).setText("Member2024");
        auth.findViewById(R.id.login).performClick();
        settle(auth);
        assertTrue(auth.isFinishing());
        // The login screen's result is handed to the main screen by hand with receiveResult, so
        // the main screen reacts as it would on return from a successful sign-in.
        shadowOf(main).receiveResult(new Intent(main, AuthenticationActivity.class), Activity.RESULT_OK, null);
        return settle(main);
    }

    /** Starts the activity and follows the app until it settles, leaving dialogs to the test. */
    static Activity open(Intent intent) throws Exception {
        return settle(AppHost.start(intent));
    }

    /** The launch intent of the newest notification (what a tap on it starts). */
    static Intent tapNotification() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // contentIntent is the PendingIntent that a tap fires, and open starts its saved intent
        // directly.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    // ---- first launch: the notification question

    @Test
    public void firstLaunchAllowIsStoredAndTheNextLaunchRegistersForPush() throws Exception {
        Activity splash = open(AppHost.launcherIntent());
        // On a fresh install, the splash screen asks the notification question before anything
        // else.
        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.permission_dialog_notifications)));
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(settle(splash) instanceof MainNavigationActivity);
        // The default of false makes this check fail unless true was actually stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_notification", false));

        // asked once: the next launch goes straight on and registers the device for the gym
        assertTrue(launch() instanceof MainNavigationActivity);
        JsonObject devices = state().getAsJsonObject("app").getAsJsonObject("devices");
        assertEquals(1, devices.size());
        assertEquals("1001", devices.entrySet().iterator().next().getValue().getAsJsonObject().get("gymId").getAsString());
    }

    @Test
    public void firstLaunchDenyIsStoredAndTheDeviceStaysUnregistered() throws Exception {
        Activity splash = open(AppHost.launcherIntent());
        ((AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(settle(splash) instanceof MainNavigationActivity);
        // The default of true makes this check pass only if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_notification", true));

        Activity again = open(AppHost.launcherIntent());
        // The second launch asks no question, because the refusal is remembered too, and no device
        // is registered.
        assertNull(dialogText());
        assertTrue(again instanceof MainNavigationActivity);
        assertEquals(0, state().getAsJsonObject("app").getAsJsonObject("devices").size());
    }

    // ---- the enable check and errors

    @Test
    public void refusedAppVersionShowsTheDisabledDialogWhoseButtonClosesTheApp() throws Exception {
        // Adding the app's own version code to the refused list makes the server's enable check
        // turn this build away.
        state().getAsJsonObject("app").getAsJsonObject("android").getAsJsonArray("refusedVersionCodes")
                .add(new JsonPrimitive(Application.versionCode));

        Activity splash = open(AppHost.launcherIntent());
        // The first-launch notification question comes before the enable check and must be
        // answered first.
        AppHost.answer(AppHost.shownDialog()); // notifications allowed
        settle(splash);

        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.dialog_api_user_disabled_message)));
        AppHost.answer(AppHost.shownDialog());
        settle(splash);
        // The disabled dialog's button finishes the splash screen, which closes the app.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void networkErrorShowsTheErrorDialogWhoseButtonClosesTheApp() throws Exception {
        String server = AppFlags.baseUrl;
        // Points the app at a local address instead of the replacement server, so the start-up
        // request fails. The finally block restores the server URL, so later tests reach the
        // server even when an assertion here fails.
        AppFlags.baseUrl = "http://127.0.0.1:9/";
        try {
            Activity splash = open(AppHost.launcherIntent());
            AppHost.answer(AppHost.shownDialog()); // notifications allowed
            settle(splash);

            assertTrue(dialogText(), dialogText().contains(app().getString(R.string.network_operation_error)));
            AppHost.answer(AppHost.shownDialog());
            settle(splash);
            assertTrue(splash.isFinishing());
        } finally {
            AppFlags.baseUrl = server;
        }
    }

    // ---- which gym

    @Test
    public void severalGymsLeadToGymSelectionWhereSaveLoadsThePickedGym() throws Exception {
        // Listing two more gyms besides the first gives three listed gyms, which sends the launch
        // to the picker instead of a main screen.
        gym(1).addProperty("listed", true);
        gym(2).addProperty("listed", true);

        Activity picker = launch();

        assertTrue(picker instanceof InitLocationActivity);
        Spinner state = (Spinner) picker.findViewById(R.id.state);
        Spinner studio = (Spinner) picker.findViewById(R.id.studio);
        View save = picker.findViewById(R.id.save_location);
        assertEquals(View.GONE, picker.findViewById(R.id.country).getVisibility()); // one country only
        assertEquals(3, state.getCount()); // hint, CA, NV
        assertFalse(save.isEnabled());
        // Picking the first state fills the studio spinner. Save stays disabled until a gym row is
        // chosen rather than the hint row.
        state.setSelection(1);
        settle(picker);
        assertEquals(3, studio.getCount()); // hint and the two Californian gyms
        studio.setSelection(2);
        settle(picker);
        assertTrue(save.isEnabled());
        studio.setSelection(0);
        settle(picker);
        assertFalse(save.isEnabled()); // back on the hint row
        studio.setSelection(2);
        settle(picker);
        save.performClick();
        // Save stores the picked gym's id and loads that gym before its main screen opens with the
        // gym's name and default content.
        Activity main = settle(picker);

        assertTrue(main instanceof MainNavigationActivity);
        assertEquals("1002", SessionManager.getInstance(app()).getGymId());
        assertEquals("Harbor Fitness Riverside", texts(main).get(0));
        assertTrue(content(main) instanceof ContactFragment); // Riverside's default screen
    }

    @Test
    public void gymWhoseSessionCannotLoadShowsTheErrorAndStaysOnThePicker() throws Exception {
        gym(1).addProperty("listed", true);
        // Removing the gym's info leaves nothing to load for it, so saving it fails with the error
        // dialog.
        gym(1).remove("info");
        Activity picker = launch();
        ((Spinner) picker.findViewById(R.id.studio)).setSelection(2);
        settle(picker);

        picker.findViewById(R.id.save_location).performClick();
        settle(picker);

        assertTrue(dialogText(), dialogText().contains(app().getString(R.string.dialog_error_title)));
        AppHost.answer(AppHost.shownDialog()); // its only button is a neutral OK: pick again
        // settle returning the same picker shows that no other activity was started, and the
        // picker stays open for another choice.
        assertTrue(settle(picker) == picker && !picker.isFinishing());
        assertNull(dialogText());
    }

    @Test
    public void savedGymTheServerNoLongerListsIsDroppedForGymSelection() throws Exception {
        gym(2).addProperty("listed", true);
        SessionManager.getInstance(app()).setGymId("1002");

        // With the third gym listed as well, the launch ends on the picker, and the stored gym id
        // is cleared rather than used.
        Activity activity = launch();

        assertTrue(activity instanceof InitLocationActivity);
        assertNull(SessionManager.getInstance(app()).getGymId());
    }

    @Test
    public void gymWithAndroidOffShowsItsScreenAndContinueLeadsToGymSelection() throws Exception {
        gym(2).addProperty("listed", true);
        SessionManager.getInstance(app()).setGymId("1003");

        // With 1003 stored, the launch stops on the splash screen drawn with the android_disabled
        // background. The id is cleared, and the continue button leads on to the picker.
        Activity splash = launch();

        assertTrue(splash instanceof SplashActivity);
        assertEquals(R.drawable.android_disabled,
                shadowOf(splash.findViewById(R.id.splash_screen).getBackground()).getCreatedFromResId());
        assertNull(SessionManager.getInstance(app()).getGymId());
        View continueButton = splash.findViewById(R.id.continue_button);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();
        assertTrue(settle(splash) instanceof InitLocationActivity);
    }

    @Test
    public void noListedGymLeavesTheBlockedScreen() throws Exception {
        gym(0).addProperty("listed", false);

        // With the first gym unlisted and no other marked listed, the launch stops on the splash
        // screen with the blocked_user background and leaves no dialog to answer.
        Activity splash = launch();

        assertTrue(splash instanceof SplashActivity);
        assertEquals(R.drawable.blocked_user,
                shadowOf(splash.findViewById(R.id.splash_screen).getBackground()).getCreatedFromResId());
        assertNull(dialogText());
    }

    // ---- launches from notifications

    @Test
    public void pushMessageTapOpensTheNotifications() throws Exception {
        launch(); // the first launch: notifications allowed
        // The broadcast imitates a push message for the app's package category. Idling the main
        // looper lets the receiver post its notification before tapNotification reads it.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.weldaza.realfc").putExtra("message", "Pool closed today"), null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Activity main = open(tapNotification());

        assertTrue(content(main) instanceof NotificationsFragment);
        // The notifications screen lists the gym's messages from the server, so the newest server
        // message is expected, not the pushed text.
        String newest = gym(0).getAsJsonArray("messages").get(0).getAsJsonObject().get("text").getAsString();
        assertTrue(texts(main).toString(), texts(main).contains(newest));
    }

    @Test
    public void checkInVisitTapOpensTheVisitsClass() throws Exception {
        signIn(launch());
        // The loop keeps the last visit, in array order, of client 100015 that starts after now.
        // If there is none, upcoming stays null and the test stops with a NullPointerException
        // below.
        JsonObject upcoming = null;
        for (JsonElement e : state().getAsJsonObject("studio").getAsJsonArray("visits")) {
            JsonObject v = e.getAsJsonObject();
            if ("100015".equals(v.get("clientId").getAsString())
                    && LocalDateTime.parse(v.get("startDateTime").getAsString()).isAfter(LocalDateTime.now())) upcoming = v;
        }
        // The Visit is built from the server record with the app's own Gson. Only the fields the
        // notification needs are copied, and classId is renamed to the classID key used in this
        // Visit JSON.
        JsonObject json = new JsonObject();
        json.add("id", upcoming.get("id"));
        json.add("classID", upcoming.get("classId"));
        for (String key : new String[]{"name", "startDateTime", "endDateTime"}) json.add(key, upcoming.get(key));
        // A NEW_CHECKIN notification is posted for that visit, and tapping it opens that class's
        // detail.
        GeofenceNotifier.notifyVisit(app(), PendingRequest.GSON.fromJson(json, Visit.class),
                GeofenceNotifier.NotificationType.NEW_CHECKIN);

        Activity main = open(tapNotification());

        assertTrue(content(main) instanceof ScheduleClassDetailFragment);
        assertTrue(texts(main).toString(), texts(main).contains(upcoming.get("name").getAsString()));
    }

    @Test
    public void reviewEventTapOpensAttendanceWithTheRatingOfThatClassOnlyForItsUser() throws Exception {
        signIn(launch());
        // The first server visit serves as the past class to be rated, and the event carries its
        // class id.
        JsonObject past = state().getAsJsonObject("studio").getAsJsonArray("visits").get(0).getAsJsonObject();
        ReviewEvent event = new ReviewEvent(ReviewEvent.ReviewEventType.CLASS, 1, 1, "Harbor Fitness Downtown",
                past.get("classId").getAsInt());
        // AlarmReceiver handles the review action and posts the notification that the tap below
        // starts.
        new AlarmReceiver().onReceive(app(), new Intent(AlarmReceiver.ACTION_REVIEW)
                .putExtra(AlarmReceiver.EXTRA_REVIEW_EVENT, EventSerializer.serialize(event)));

        Activity main = open(tapNotification());

        assertTrue(content(main) instanceof MyClassesFragment);
        // The rating dialog is found by its tag on top of the attendance list.
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("RateReviewDialog") instanceof RateReviewDialog);

        // the same launch for another member's visit goes to the default screen
        ReviewEvent other = new ReviewEvent(ReviewEvent.ReviewEventType.CLASS, 2, 1, "Harbor Fitness Downtown",
                past.get("classId").getAsInt());
        Activity again = open(new Intent(app(), SplashActivity.class).putExtra("StartAction", "visitReview")
                .putExtra("ReviewEvent", EventSerializer.serialize(other)));
        assertTrue(content(again) instanceof ScheduleClasses);
    }

    // ---- the first-run tutorial

    @Test
    public void tutorialShowsOverTheFirstMainScreenOnlyOnce() throws Exception {
        // Removing the stored tutorial flag makes this launch count as a first run.
        app().getSharedPreferences("FMAPref", Context.MODE_PRIVATE).edit().remove("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY").commit();

        Activity tutorial = launch();

        assertTrue(tutorial instanceof TutorialActivity);
        // One click on the tutorial view finishes it, and the following launch goes straight to
        // the main screen, so the tutorial shows only once.
        tutorial.findViewById(R.id.tutorial_view).performClick();
        assertTrue(tutorial.isFinishing());
        assertTrue(launch() instanceof MainNavigationActivity);
    }
}
