/*
 * Base of the job tests, run by Robolectric. Before each test it resets the shared replacement
 * server, creates the content providers and marks the tutorial as seen. After each test it stops
 * the app's Volley queues and nulls the process-wide singletons by reflection, and empties the
 * rating cache. The helpers wrap AppHost with fixed timings: 400 ms of quiet, and timeouts of 20 s
 * for settle and waitFor and 30 s per follow in launch. They also open drawer rows and carry a
 * login started for result through to its result.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one replacement server for the JVM (set before Robolectric creates the
 * Application, so the app's base URL is the server's), its state back to the data file before each
 * test, and the app's process-wide singletons dropped after each one, as a new process would have
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs before any test of the class builds the app, so the URL property is already set
        // when the Application reads it.
        AppHost.server();
    }

    @Before
    public void resetServer() throws Exception {
        // Setting the FMA_LOG environment variable sends Robolectric's log output to standard out.
        if (System.getenv("FMA_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Each test starts from the data file's state, so bookings or edits made by one test never
        // reach the next.
        AppHost.server().reset();
        // Each test gets a new Application, so the providers must be created again every time.
        AppHost.createProviders();
        // a returning user: the first-run tutorial over the main screen was seen (StartupJobsTest clears this)
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", 0).edit()
                .putBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", false).commit();
    }

    @After
    public void endProcess() throws Exception {
        // The queues are stopped before their fields are nulled: nulling alone would drop the
        // reference but leave Volley's dispatcher threads running.
        stopQueue(com.weldaza.fma.data.api.requests.PendingRequest.class, "queue", null);
        Object apiManager = staticField(com.mindbodyonline.data.services.http.api.ApiManager.class, "instance");
        // The manager may never have been created in this test, so its queue is only stopped when
        // an instance exists. The field is looked up on its runtime class.
        if (apiManager != null) stopQueue(apiManager.getClass(), "requestQueue", apiManager);
        // Pairs of class and static field name. A field that does not exist makes getDeclaredField
        // throw, which fails the teardown.
        for (Object[] singleton : new Object[][]{
                {com.weldaza.fma.core.SessionManager.class, "instance"},
                {com.weldaza.fma.util.AnalyticsTracker.class, "instance"},
                {com.weldaza.fma.geofence.GeofenceManager.class, "instance"},
                {com.weldaza.fma.data.api.requests.PendingRequest.class, "queue"},
                {com.mindbodyonline.data.services.http.api.ApiManager.class, "instance"},
                {com.google.android.gms.gcm.GoogleCloudMessaging.class, "instance"}}) {
            setStatic((Class<?>) singleton[0], (String) singleton[1], null);
        }
        // the SDK's cache of the user's ratings (a final singleton): emptied and stale, as in a new process
        com.mindbodyonline.data.services.http.api.RatingCache ratings = com.mindbodyonline.data.services.http.api.RatingCache.getInstance();
        // An empty array plus a loadedAt of 0 make the cache look as if it was never loaded.
        // loadedAt is set by reflection.
        ratings.setRatings(new com.mindbodyonline.domain.Rating[0]);
        Field loadedAt = ratings.getClass().getDeclaredField("loadedAt");
        loadedAt.setAccessible(true);
        loadedAt.setLong(ratings, 0L);
    }

    /** The server's state, to read what a job changed or to set up a case. */
    protected static JsonObject state() throws Exception {
        // The server's live object: tests edit it in place and expect the server to answer from
        // the edit.
        return AppHost.server().state;
    }

    /** Launches the app as the launcher does and follows it to where it settles (dialogs answered as the start does). */
    protected static Activity launch() throws Exception {
        return launch(AppHost.launcherIntent());
    }

    protected static Activity launch(Intent intent) throws Exception {
        // Waits for 400 ms of quiet with a 30 s timeout per follow. The null list means answered
        // dialogs are not recorded.
        return AppHost.run(intent, 400, null);
    }

    /** Runs the app until it is quiet (network answers included), following the activities it starts. */
    protected static Activity settle(Activity activity) throws Exception {
        // Returns the last activity the app started, or the one given if it started none.
        return AppHost.follow(activity, 400, 20000);
    }

    /** Idles the main looper until the condition holds (network answers arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each idle, so one that already holds returns at once.
        // The deadline is 20 s after the call.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static List<String> texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    protected static List<String> texts(View view) {
        return AppHost.texts(view);
    }

    /** The fragment the activity shows in its content frame. */
    protected static Fragment content(Activity activity) {
        // Throws a ClassCastException if the activity does not extend FragmentActivity.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Clicks the drawer row with this title (a group, else a group's child). */
    protected static void drawerClick(Activity main, String title) {
        // The title is used twice: to match rows and to name the row in the failure message.
        drawerClick(main, item -> title.equals(item.getTitle()), title);
    }

    /** Taps the drawer row with this menu id; returns the activity the app settles on. */
    protected static Activity openMenu(Activity main, int menuId) throws Exception {
        // The menu id's string only names the row in the failure message; rows are matched by id.
        drawerClick(main, item -> item.getMenuID() == menuId, main.getString(menuId));
        return settle(main);
    }

    private static void drawerClick(Activity main, Predicate<MenuDrawerItem> row, String name) {
        // Groups are tested before their children, and the first match wins. A group is clicked
        // through its flat list position.
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.menu_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (row.test((MenuDrawerItem) adapter.getGroup(g))) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
                return;
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (row.test((MenuDrawerItem) adapter.getChild(g, c))) {
                    // Expanded first because the children of a collapsed group have no flat list
                    // position to click.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
            }
        }
        // The failure message lists every drawer row, to show what the drawer held.
        throw new AssertionError("no drawer row " + name + " in " + AppHost.drawer(list));
    }

    /** Launches the app and signs in as member through the drawer's login row; returns the main screen. */
    protected static MainNavigationActivity launchSignedIn() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // The login row starts the login screen for a result, which signInStarted takes from the
        // shadow.
        drawerClick(main, main.getString(R.string.menu_login));
        signInStarted(main);
        return main;
    }

    /** Signs in as member on the login screen the main screen started, and hands its result back. */
    protected static void signInStarted(Activity main) throws Exception {
        // Consumes the intent the main screen started for a result. If none was started, the field
        // access throws a NullPointerException.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity auth = AppHost.start(login);
        // The screen is settled before and after the sign_in click, so its views exist before the
        // fields are filled.
        settle(auth);
        auth.findViewById(R.id.sign_in).performClick();
        settle(auth);
        ((TextView) auth.findViewById(R.id.username)).setText("member");
        ((TextView) auth.findViewById(R.id.password)).setText("Member2024");
        auth.findViewById(R.id.login).performClick();
        // The login answer comes over the network, so the looper is idled until the screen
        // finishes itself.
        waitFor(() -> auth.isFinishing());
        // Hands the login's result code and intent to the main screen, as onActivityResult would
        // receive them.
        shadowOf(main).receiveResult(login, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        settle(main);
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
        // getDeclaredField only sees fields declared on that class, not inherited ones;
        // setAccessible opens private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void stopQueue(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object queue = field.get(owner);
        // A value that is not a RequestQueue, null included, is left alone.
        if (queue instanceof RequestQueue) ((RequestQueue) queue).stop();
    }
}
