/*
 * Tests the main screen's navigation and the settings screen. This covers gym switching from the
 * action-bar spinner, each side-menu row, the default screen, back-to-exit, each settings
 * preference and the in-app browser. Tests edit the gym JSON through StartupJobsTest's gym(n)
 * before launching. They then drive the UI and read the results back from default shared
 * preferences, SessionManager, state() and Robolectric's started-activity queues. The Config swaps
 * in StartupJobsTest's shadows for the Play services classes. DeviceCalendar is a content provider
 * registered under the calendar authority; it records inserts so the reminder test can count
 * events and reminders.
 */
package com.weldaza.fma;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.BrowserActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.SettingsFragment;
import com.weldaza.fma.views.fragments.AppointmentScheduleFragment;
import com.weldaza.fma.views.fragments.AppointmentsFragment;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.ContactFragment;
import com.weldaza.fma.views.fragments.MemberCardFragment;
import com.weldaza.fma.views.fragments.MyAccountFragment;
import com.weldaza.fma.views.fragments.MyClassesBaseFragment;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.NotificationsFragment;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.PosCategoriesFragment;
import com.weldaza.fma.views.fragments.PromosFragment;
import com.weldaza.fma.views.fragments.PurchasesFragment;
import com.weldaza.fma.views.fragments.ReviewsFragment;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.WaitlistsFragment;
import com.weldaza.fma.views.fragments.WorkshopScheduleFragment;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.weldaza.fma.StartupJobsTest.app;
import static com.weldaza.fma.StartupJobsTest.gym;
import static com.weldaza.fma.StartupJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's side menu, default screen and studio switch; settings; the in-app browser. */
@Config(shadows = {StartupJobsTest.PlayServices.class, StartupJobsTest.PlayServicesUtil.class})
public class NavigationJobsTest extends AppTest {

    private static Spinner studioMenu(Activity main) {
        // The studio spinner sits in the action bar's custom view, not in the activity layout.
        return (Spinner) ((AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.actionbar_navigation);
    }

    /** Two gyms listed; the first launch picks Downtown and the member signs in. */
    private static Activity memberAtDowntownOfTwo() throws Exception {
        // Marking the second gym as listed gives the picker two gyms.
        gym(1).addProperty("listed", true);
        Activity picker = launch();
        ((Spinner) picker.findViewById(R.id.studio)).setSelection(1);
        settle(picker);
        picker.findViewById(R.id.save_location).performClick();
        // settle returns the activity shown after the save, and signIn continues from it.
        return signIn(settle(picker));
    }

    private static SettingsFragment openSettings(Activity main) throws Exception {
        drawerClick(main, "Settings");
        settle(main);
        return (SettingsFragment) content(main);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Picks the row of a list preference's dialog. */
    private static void choose(Activity main, Preference preference, int row) throws Exception {
        // Clicking the preference opens its list dialog. Settling shows the dialog before it is
        // fetched as the latest one.
        preference.performClick();
        settle(main);
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick with a null view and id 0 is enough to select the row by position.
        list.performItemClick(null, row, 0);
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        // Started-for-result intents are consumed in order until one has the action, so any others
        // queued before it are discarded.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) return started;
        }
        throw new AssertionError("nothing started for " + action);
    }

    // ---- switch studio

    @Test
    public void switchStudioFromTheMenuLoadsThePickedGymKeepingTheMember() throws Exception {
        Activity main = memberAtDowntownOfTwo();
        Spinner menu = studioMenu(main);
        // The spinner's item at position 1 is the string resource id, not its text, so the id is
        // compared.
        assertEquals(R.string.switch_studio, menu.getItemAtPosition(1));

        menu.setSelection(1);
        settle(main);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a container whose children are the gym rows, one per
        // listed gym.
        ViewGroup gyms = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(2, gyms.getChildCount());
        // The star marks a gym as favourite without switching to it.
        gyms.getChildAt(0).findViewById(R.id.pickerStar).performClick();
        assertTrue(SessionManager.getInstance(app()).findGymById("1001").isFavorite());
        gyms.getChildAt(1).performClick();
        settle(main);

        // Picking the second row switches the session to gym 1002. The title, the default content
        // and the member's menu rows follow.
        assertEquals("1002", SessionManager.getInstance(app()).getGymId());
        assertEquals("Harbor Fitness Riverside", texts(main).get(0));
        assertTrue(content(main) instanceof ContactFragment);
        // The My info row is still in the drawer, so the member stayed signed in across the
        // switch.
        assertTrue(AppHost.drawer((ExpandableListView) main.findViewById(R.id.menu_drawer)).contains("My info"));
    }

    @Test
    public void switchStudioWhenTheGymHidesThePickerOpensTheLoginScreen() throws Exception {
        // With the quick picker turned off, the switch goes to the login screen, and the gym stays
        // 1001.
        gym(0).getAsJsonObject("info").getAsJsonObject("settings").addProperty("showQuickPicker", false);
        Activity main = memberAtDowntownOfTwo();

        studioMenu(main).setSelection(1);

        assertTrue(settle(main) instanceof AuthenticationActivity);
        assertEquals("1001", SessionManager.getInstance(app()).getGymId());
    }

    // ---- the side menu and the default screen

    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        Activity main = signIn(launch());
        // LinkedHashMap keeps insertion order, so rows are clicked in the order listed.
        Map<String, Class<?>> rows = new LinkedHashMap<>();
        rows.put("Classes", ScheduleClasses.class);
        rows.put("Workshops", WorkshopScheduleFragment.class);
        rows.put("Personal training", AppointmentScheduleFragment.class);
        rows.put("Club news", BrowserFragment.class);
        rows.put("My classes", MyClassesBaseFragment.class);
        rows.put("My waitlists", WaitlistsFragment.class);
        rows.put("My appointments", AppointmentsFragment.class);
        rows.put("My attendance", MyClassesFragment.class);
        rows.put("My purchases", PurchasesFragment.class);
        rows.put("My account", MyAccountFragment.class);
        rows.put("Rewards", PerkvilleMainFragment.class);
        rows.put("Buy services", PosCategoriesFragment.class);
        rows.put("What's hot", PromosFragment.class);
        rows.put("Reviews", ReviewsFragment.class);
        rows.put("Contact", ContactFragment.class);
        rows.put("Notifications", NotificationsFragment.class);
        rows.put("Settings", SettingsFragment.class);

        for (Map.Entry<String, Class<?>> row : rows.entrySet()) {
            drawerClick(main, row.getKey());
            settle(main);
            // The row label is the failure message, which names the row that opened the wrong
            // screen.
            assertEquals(row.getKey(), row.getValue(), content(main).getClass());
            Dialog dialog = AppHost.shownDialog();
            // A dialog shown by one screen is dismissed so it does not stay over the next drawer
            // click.
            if (dialog != null) dialog.dismiss();
        }
    }

    @Test
    public void defaultScreenFollowsTheGymsSettingAndFallsBackToTheFirstEnabledTab() throws Exception {
        JsonObject settings = gym(0).getAsJsonObject("info").getAsJsonObject("settings");
        settings.addProperty("defaultScreen", "promos");
        // Each launch reads the settings as they are at that moment, so each step changes them and
        // launches again.
        assertTrue(content(launch()) instanceof PromosFragment);

        settings.addProperty("defaultScreen", "schedule");
        settings.addProperty("enableClasses", false);
        // Schedule with classes off falls back to workshops. With workshops and appointments also
        // off, contact is shown.
        assertTrue(content(launch()) instanceof WorkshopScheduleFragment);

        settings.addProperty("enableWorkshops", false);
        settings.addProperty("enableAppointments", false);
        assertTrue(content(launch()) instanceof ContactFragment);

        settings.addProperty("defaultScreen", "member_card"); // a guest has no card, a member has
        Activity main = launch();
        assertTrue(content(main) instanceof ContactFragment);
        // A guest has no card, so contact is shown until sign-in brings the card screen.
        assertTrue(content(signIn(main)) instanceof MemberCardFragment);
    }

    @Test
    public void backOnTheRootScreenAsksAgainThenLeaves() throws Exception {
        Activity main = launch();

        // The first back press only shows the exit toast. The second one finishes the activity.
        main.onBackPressed();
        assertEquals(app().getString(R.string.back_pressed_for_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- settings

    @Test
    public void pushSettingUnregistersAndRegistersTheDevice() throws Exception {
        launch();
        Activity main = launch(); // registered for the gym on this second launch
        // devices holds one entry per registered device, so its size counts the registrations.
        JsonObject devices = state().getAsJsonObject("app").getAsJsonObject("devices");
        assertEquals(1, devices.size());
        Preference push = openSettings(main).findPreference("pref_notification");

        push.performClick();
        settle(main);
        // The default passed in is the opposite of the expected value, so the assertion proves a
        // stored value. The same holds below.
        assertFalse(prefs().getBoolean("pref_notification", true));
        assertEquals(0, devices.size());

        push.performClick();
        settle(main);
        assertTrue(prefs().getBoolean("pref_notification", false));
        assertEquals(1, devices.size());
    }

    @Test
    public void pickedNotificationSoundIsStoredAndRingsWithTheNextPush() throws Exception {
        Activity main = launch();
        SettingsFragment settings = openSettings(main);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");

        settings.findPreference("pref_notification_sound").performClick();
        // The sound preference starts the ringtone picker for a result. receiveResult hands back
        // the picked URI as if the picker answered.
        ShadowActivity.IntentForResult picker = startedForResult(main, RingtoneManager.ACTION_RINGTONE_PICKER);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));

        assertEquals(sound.toString(), prefs().getString("pref_notification_sound", null));
        // A push broadcast with the app's category and a message. Its notification must carry the
        // stored sound.
        app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.weldaza.realfc").putExtra("message", "Pool closed today"), null);
        settle(main);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(sound, notification.sound);
    }

    @Test
    public void languageChoiceIsStoredAndTheAppRestartsInIt() throws Exception {
        Activity main = launch();

        choose(main, openSettings(main).findPreference("pref_language"), 2); // Español
        // Choosing a language restarts into a new main activity, which settle returns.
        Activity restarted = settle(main);

        assertEquals("es", prefs().getString("pref_language", null));
        assertTrue(restarted instanceof MainNavigationActivity);
        // The activity is a new instance whose configuration uses the chosen locale.
        assertTrue(restarted != main);
        assertEquals("es", restarted.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void emailConfirmationIsStoredAndSelfSignInTurnsGeofencingOff() throws Exception {
        Activity main = launch();
        SettingsFragment settings = openSettings(main);

        settings.findPreference("pref_email_confirmation").performClick();
        // The click alone toggles and stores the preference, with no dialog in between.
        assertFalse(prefs().getBoolean("pref_email_confirmation", true));

        assertTrue(SessionManager.getInstance(app()).isGeofenceEnabled());
        settings.findPreference("pref_geofence").performClick();
        // Turning self sign-in off disables geofencing in the session.
        assertFalse(SessionManager.getInstance(app()).isGeofenceEnabled());
    }

    /** The device's calendar (the host has none): one writable calendar that keeps what is written. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Event rows inserted through the provider, in insert order.
         */
        final List<ContentValues> events = new ArrayList<>();
        /**
         * Reminder rows, told apart from events by the insert path.
         */
        final List<ContentValues> reminders = new ArrayList<>();
        /**
         * The selection arguments of each delete call. Nothing is removed from the lists.
         */
        final List<String[]> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one calendar with id 1, whatever the URI, projection or
            // selection.
            MatrixCursor calendars = new MatrixCursor(new String[]{"_id"});
            calendars.addRow(new Object[]{1L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A path containing "reminders" stores the values as a reminder, and anything else as
            // an event. The returned id is the list's new size, so the first event gets id 1.
            List<ContentValues> rows = uri.getPath().contains("reminders") ? reminders : events;
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(args);
            // Returning 0 reports that no rows were deleted.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are ignored and report no rows changed.
            return 0;
        }
    }

    @Test
    public void calendarReminderIsSetOnTheBookedClassAddedToTheCalendar() throws Exception {
        // The provider is registered under CalendarContract.AUTHORITY. The write permission is
        // granted so the app can insert into the calendar.
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        BookingJobsTest.settings().addProperty("enableLiveEdit", false);
        JsonObject spin = BookingJobsTest.classAt(201, BookingJobsTest.day(2, 10));
        Activity main = signIn(launch());
        // Row 2 of the reminder list stores "15", the minutes later written on the reminder.
        choose(main, openSettings(main).findPreference("pref_calendar_reminder"), 2);
        settle(main);
        assertEquals("15", prefs().getString("pref_calendar_reminder", null));
        drawerClick(main, "Classes");
        settle(main);
        BookingJobsTest.openClass(main, spin);
        BookingJobsTest.button(main, R.id.class_button).performClick();
        // busy is called between the booking press and the dialog answer that adds the class to
        // the calendar.
        BookingJobsTest.busy(main);
        BookingJobsTest.press(DialogInterface.BUTTON_POSITIVE); // add a reminder
        settle(main);

        assertEquals(1, calendar.events.size());
        assertEquals(1, calendar.reminders.size());
        // One event and one reminder are written, and the reminder's minutes come from the stored
        // preference.
        assertEquals(15, (int) calendar.reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
    }

    @Test
    public void selfSignInSettingIsHiddenWhenTheGymDisablesIt() throws Exception {
        gym(0).getAsJsonObject("info").getAsJsonObject("settings").addProperty("disableGPSSignIn", true);

        // The preference still exists but is hidden, which is why isVisible is checked.
        assertFalse(openSettings(launch()).findPreference("pref_geofence").isVisible());
    }

    @Test
    public void supportLinksOpenTheirPagesAndTheVersionIsShown() throws Exception {
        Activity main = launch();
        SettingsFragment settings = openSettings(main);

        settings.findPreference("pref_faq").performClick();
        // The FAQ and privacy pages open in the in-app browser at paths under AppFlags.baseUrl.
        assertEquals(AppFlags.baseUrl + "app/faq", shownPage(settle(main)));
        settings.findPreference("pref_privacy").performClick();
        assertEquals(AppFlags.baseUrl + "app/privacy", shownPage(settle(main)));
        settings.findPreference("pref_studio_policy").performClick();
        // The studio policy page is the gym's contact website.
        assertEquals(gym(0).getAsJsonObject("info").getAsJsonObject("contact").get("website").getAsString(),
                shownPage(settle(main)));

        settings.findPreference("pref_support").performClick();
        // Support and feedback start a chooser. The intent the chooser wraps is read from its
        // EXTRA_INTENT extra.
        Intent support = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(AppFlags.baseUrl + "app/support"), support.getData());
        settings.findPreference("pref_feedback").performClick();
        Intent feedback = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // Feedback is a mailto ACTION_SENDTO intent built from the gym's feedback address.
        assertEquals("mailto:feedback@harborfitness.example", feedback.getDataString());

        // The version summary joins the version name and the code in parentheses.
        assertEquals(Application.versionName + " (" + Application.versionCode + ")",
                settings.findPreference("pref_version").getSummary());
    }

    @Test
    public void withoutFeedbackAddressOrWebsiteFeedbackGoesAndThePolicyIsTheBookingPage() throws Exception {
        // An empty feedback address removes the preference, and the missing website sends the
        // policy link to the booking page.
        gym(0).getAsJsonObject("info").getAsJsonObject("settings").addProperty("feedbackEmail", "");
        gym(0).getAsJsonObject("info").getAsJsonObject("contact").remove("website");
        Activity main = launch();
        SettingsFragment settings = openSettings(main);

        assertNull(settings.findPreference("pref_feedback"));
        settings.findPreference("pref_studio_policy").performClick();
        assertEquals("https://clients.studio-booking.example/ws.asp?studioid=5721", shownPage(settle(main)));
    }

    // ---- the in-app browser

    private static String shownPage(Activity browser) {
        // Fails unless the settled activity is the in-app browser, then returns the URL its
        // WebView last loaded.
        assertTrue(browser instanceof BrowserActivity);
        return shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void linkTabShowsItsPageAndTheOutsideButtonOpensItInABrowserApp() throws Exception {
        Activity main = launch();

        drawerClick(main, "Club news");
        settle(main);

        String page = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(AppFlags.baseUrl + "app/pages/club-news", page);
        // A browser app is registered for the page's view intent, so the share button has an app
        // to start.
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "org.example.browser";
        browserApp.activityInfo.name = "org.example.browser.Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browserApp);
        ((AppCompatActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.schedule_share).performClick();
        // The share button starts an ACTION_VIEW intent for the same page, outside the app.
        Intent outside = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(page, outside.getDataString());
    }

    @Test
    public void browserActivityBackClosesIt() throws Exception {
        // The browser activity is started directly with a URL that has no scheme.
        Activity browser = settle(AppHost.start(new Intent(app(), BrowserActivity.class)
                .putExtra(BrowserActivity.EXTRA_URL, "harborfitness.example/downtown")));

        assertEquals("http://harborfitness.example/downtown", shownPage(browser)); // a scheme is added
        browser.onBackPressed();
        // Back closes the browser activity.
        assertTrue(browser.isFinishing());
    }
}
