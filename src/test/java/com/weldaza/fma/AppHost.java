/*
 * Drives the app under Robolectric for the job tests. It keeps one replacement server per sandbox
 * and points the server URL system property at it, builds launcher intents, starts activities and
 * records them in start order. It also pumps the main looper so that each activity the app starts
 * is built in turn. run clears that record, starts an activity, then alternates follow with
 * answering the topmost alert dialog. texts and drawer flatten view trees and drawer adapters into
 * strings for assertions. The started list is static state shared by all calls in a sandbox and is
 * reset only by run.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.views.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android side of the host: the replacement server for the whole JVM, the launcher intent,
 * and following the activities the app starts while the main looper runs its answers.
 */
public final class AppHost {
    /**
     * Created lazily by server() and kept for the life of this class copy, so every test in the
     * sandbox talks to the same server.
     */
    private static ReplacementServer server;
    /**
     * Activities in the order start built them; previous searches here. Only run clears it, so
     * calls to start or follow outside run append to the last run's list.
     */
    private static final List<Activity> started = new ArrayList<>();

    private AppHost() {
    }

    /** The replacement server of this sandbox; the app's "fma.server" setting points at it. */
    public static synchronized ReplacementServer server() throws Exception {
        // The null check under the class lock makes startForApp run once per sandbox, even if
        // several threads ask at once.
        if (server == null) {
            server = ReplacementServer.startForApp();
        }
        // Robolectric gives each test configuration its own sandbox, and so its own copy of this
        // class and its own server: the setting must name this sandbox's server while it runs
        System.setProperty(ReplacementServer.URL_PROPERTY, server.url());
        return server;
    }

    public static Intent launcherIntent() {
        // The explicit class gives the intent a component, which classOf needs to resolve the
        // activity to build.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /**
     * Creates the manifest's content providers, as Android does when the process starts
     * (Robolectric leaves them to the test): the Facebook SDK initialises itself in one.
     */
    public static void createProviders() {
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.weldaza.realfc.FacebookInitProvider");
    }

    /** The activity started before this one (by follow), or null. */
    public static Activity previous(Activity activity) {
        // indexOf compares with equals. Absent gives -1 and the first activity gives 0, and both
        // return null. With [splash, main], previous(main) is splash and previous(splash) is null.
        int at = started.indexOf(activity);
        return at > 0 ? started.get(at - 1) : null;
    }

    public static Activity start(Intent intent) {
        // Unchecked: follow tests that the class is an Activity before calling, but direct callers
        // must pass an intent whose component names one.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views exist when the caller gets it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        started.add(activity);
        return activity;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // An intent without a component throws a NullPointerException here; follow checks for
            // that first. A class that cannot be loaded fails the test as an
            // IllegalStateException.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper, starting each activity the app starts, until nothing has happened for
     * quietMillis (network answers included); returns the last activity started.
     */
    public static Activity follow(Activity current, long quietMillis, long timeoutMillis) throws InterruptedException {
        // The loop ends when the timeout passes or nothing has happened for quietMillis. A timeout
        // is not an error: the last activity is returned either way.
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            // Read before idle(), which drains the queue; afterwards the looper would always look
            // idle.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Consuming: each started intent is seen once. Only one is taken per pass, and taking
            // one sets busy, so further intents are picked up on the next passes.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with no component, such as a chooser, or that name a non-activity class are
            // consumed and not started.
            if (next != null && next.getComponent() != null && Activity.class.isAssignableFrom(classOf(next))) {
                current = start(next);
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                // The sleep gives background network threads time to post their answers. With
                // quietMillis 400, about twenty empty 20 ms passes in a row end the loop.
                Thread.sleep(20);
            }
        }
        return current;
    }

    /**
     * Starts the activity and follows the app until it settles, answering each alert dialog on the
     * way as a user would (its positive or only button); out, when given, gets what was answered.
     */
    public static Activity run(Intent intent, long quietMillis, List<String> out) throws InterruptedException {
        // Cleared so that previous only sees the activities of this run.
        started.clear();
        Activity activity = start(intent);
        // At most five dialogs are answered. The loop stops early when no dialog shows or the
        // shown one has no button answer can press.
        for (int i = 0; i < 5; i++) {
            activity = follow(activity, quietMillis, 30000);
            Dialog dialog = shownDialog();
            if (dialog == null) break;
            // The texts are recorded before answering, while the dialog still shows them.
            if (out != null) out.add("Dialog: " + texts(dialog.getWindow().getDecorView()));
            if (!answer(dialog)) break;
        }
        return activity;
    }

    /** The dialog on top, if one shows. */
    public static Dialog shownDialog() {
        // Only the latest dialog is looked at: if it was dismissed this returns null, even if an
        // earlier dialog still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a shown alert dialog's positive button, or its neutral one when that is the only answer; false if none. */
    public static boolean answer(Dialog dialog) {
        if (!(dialog instanceof android.app.AlertDialog)) return false;
        // The positive button is tried first and the neutral one only when the positive one is
        // absent or not visible; the negative button is never pressed.
        for (int which : new int[]{android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEUTRAL}) {
            android.widget.Button button = ((android.app.AlertDialog) dialog).getButton(which);
            // Returns performClick's result, which is true only when a click listener ran.
            if (button != null && button.getVisibility() == View.VISIBLE) return button.performClick();
        }
        return false;
    }

    /** The navigation drawer's rows: each group's title, its children's indented under it. */
    public static List<String> drawer(android.widget.ExpandableListView drawer) {
        List<String> out = new ArrayList<>();
        android.widget.ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Groups with a null title are left out, but their children are still listed, each
            // prefixed by two spaces.
            String title = ((com.weldaza.fma.model.views.MenuDrawerItem) adapter.getGroup(g)).getTitle();
            if (title != null) out.add(title);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                out.add("  " + ((com.weldaza.fma.model.views.MenuDrawerItem) adapter.getChild(g, c)).getTitle());
            }
        }
        return out;
    }

    /** The texts a view tree shows, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with its whole subtree. Texts are
        // trimmed, blank ones are dropped, and the walk is depth-first with parents before
        // children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
