package com.weldaza.fma;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.weldaza.realfc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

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
        AppHost.server();
    }

    @Before
    public void resetServer() throws Exception {
        if (System.getenv("FMA_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.server().reset();
        AppHost.createProviders();
        // a returning user: the first-run tutorial over the main screen was seen (StartupJobsTest clears this)
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("FMAPref", 0).edit()
                .putBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", false).commit();
    }

    @After
    public void endProcess() throws Exception {
        stopQueue(com.weldaza.fma.data.api.requests.PendingRequest.class, "queue", null);
        Object apiManager = staticField(com.mindbodyonline.data.services.http.api.ApiManager.class, "instance");
        if (apiManager != null) stopQueue(apiManager.getClass(), "requestQueue", apiManager);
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
        ratings.setRatings(new com.mindbodyonline.domain.Rating[0]);
        Field loadedAt = ratings.getClass().getDeclaredField("loadedAt");
        loadedAt.setAccessible(true);
        loadedAt.setLong(ratings, 0L);
    }

    /** The server's state, to read what a job changed or to set up a case. */
    protected static JsonObject state() throws Exception {
        return AppHost.server().state;
    }

    /** Launches the app as the launcher does and follows it to where it settles (dialogs answered as the start does). */
    protected static Activity launch() throws Exception {
        return launch(AppHost.launcherIntent());
    }

    protected static Activity launch(Intent intent) throws Exception {
        return AppHost.run(intent, 400, null);
    }

    /** Runs the app until it is quiet (network answers included), following the activities it starts. */
    protected static Activity settle(Activity activity) throws Exception {
        return AppHost.follow(activity, 400, 20000);
    }

    /** Idles the main looper until the condition holds (network answers arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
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
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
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
        if (queue instanceof RequestQueue) ((RequestQueue) queue).stop();
    }
}
