/*
 * Exercises the gym-information screens of the main navigation activity: contact details and their
 * actions, pages of promos, the notifications list and pushed messages. Each test edits the fake
 * server's JSON through gym() and devices() before or after launching, then opens a screen from
 * the drawer and waits until the fragment content shows the server's data. The PlayServices shadow
 * applies to every test in the class, so launching asks about notifications and registers the
 * device, which the notification tests rely on; one test declines the prompt to run without a
 * device. The helpers find views by their text, because the tests address the UI as a user reads
 * it.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.NotificationsFragment;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gym's information jobs: contact, promos, notifications and push messages. The device has
 * Google Play services here (the shadow below) unless a test says otherwise, so the map shows and
 * the start asks about push notifications.
 */
@Config(shadows = InfoJobsTest.PlayServices.class)
public class InfoJobsTest extends AppTest {

    /** Google Play services present on the device (the play-services check the app's calls reach). */
    @Implements(className = "com.google.android.gms.common.zze")
    public static class PlayServices {
        /**
         * Robolectric routes calls to the named class's static method here; answering 0 is what
         * the class comment takes as Play services being available, which brings up the contact
         * map and the push prompt.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    // --- contact ---

    @Test
    public void contactShowsTheServersGymInfoOnTheMapAndOpensEachAction() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        JsonObject contact = gym().getAsJsonObject("info").getAsJsonObject("contact");
        contact.addProperty("phone", "+1 415 555 0199"); // changed at the server since the start
        // A handler has to be registered for each action and scheme, otherwise the app finds
        // nothing to open the links with, as the map-less test shows with its invalid-action
        // dialog.
        handle(Intent.ACTION_DIAL, "tel");
        handle(Intent.ACTION_VIEW, "mailto");
        handle(Intent.ACTION_VIEW, "http");
        handle(Intent.ACTION_VIEW, "https");

        drawer(main, main.getString(R.string.menu_contact));
        View content = main.findViewById(R.id.fragment_content);
        // Waiting for the changed phone shows that the screen loads contact info from the server
        // when it opens, not what it had at launch.
        waitFor(() -> texts(content).contains("Call +1 415 555 0199"));
        waitFor(() -> texts(content).get(0).startsWith("37.79370, -122.39650")); // the map's marker

        List<String> shown = texts(content);
        assertTrue(shown.contains(contact.get("address").getAsString() + "\n" + contact.get("address2").getAsString()));
        // Labels and hours alternate, so Monday's hours follow its label, and with seven days
        // taking two texts each, Sunday's label sits 6 × 2 = 12 texts after Monday's.
        int monday = shown.indexOf("MONDAY");
        assertEquals(contact.get("monday").getAsString(), shown.get(monday + 1));
        assertEquals("SUNDAY", shown.get(monday + 12));
        assertTrue(shown.contains(contact.get("comments").getAsString()));

        // Each action goes through a chooser whose inner intent carries the address checked here;
        // the phone keeps the spaces it was given.
        assertEquals("tel:+1 415 555 0199", opened(main, content, "Call +1 415 555 0199"));
        assertEquals("mailto:" + contact.get("email").getAsString(), opened(main, content, "Email"));
        assertEquals(contact.get("website").getAsString(), opened(main, content, "Website"));
        // The club-rules link is a relative page that the app resolves against the fake server's
        // base URL.
        assertEquals(AppHost.server().url() + "app/pages/club-rules", opened(main, content, "Club rules"));
    }

    @Test
    public void contactWithoutMapSkipsDaysWithoutHoursAndSaysWhenNothingOpensALink() throws Exception {
        JsonObject info = gym().getAsJsonObject("info");
        // Both edits are made before launch, so the first contact load already sees the hidden map
        // and the empty Sunday hours.
        info.getAsJsonObject("settings").addProperty("hideMap", true);
        info.getAsJsonObject("contact").addProperty("sunday", "");
        MainNavigationActivity main = (MainNavigationActivity) launch();

        drawer(main, main.getString(R.string.menu_contact));
        View content = main.findViewById(R.id.fragment_content);
        waitFor(() -> texts(content).contains("Website"));

        assertNull(content.findViewById(R.id.mapContainer));
        assertEquals(View.GONE, content.findViewById(R.id.button).getVisibility()); // no map to expand
        assertFalse(texts(content).contains("SUNDAY"));
        button(content, "Website").performClick();
        // This test registers no handlers, so nothing resolves the website intent: no activity
        // starts and a dialog explains instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialogText().contains(main.getString(R.string.contact_invalid_intent_action)));
    }

    // --- promos ---

    @Test
    public void promoGroupPagesItsPromosWithTheirImagesAndATapOpensTheLink() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // The promos object is keyed by group, and the pager must hold exactly the promos of group
        // "1".
        JsonArray promos = gym().getAsJsonObject("promos").getAsJsonArray("1");

        drawer(main, "What's hot");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        String title = promos.get(0).getAsJsonObject().get("title").getAsString();
        // ViewPager only builds the pages near the current one, so the page is looked up among the
        // pager's children once it exists.
        waitFor(() -> page(pager, title) != null);
        View page = page(pager, title);
        waitFor(() -> { // the image loader hands its answers over a moment later
            // Each poll advances the main looper's clock by 100 ms, so delayed posts from the
            // image loader get to run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return page.findViewById(R.id.loading).getVisibility() == View.GONE;
        });

        assertEquals(promos.size(), pager.getAdapter().getCount());
        assertNotNull(((ImageView) page.findViewById(R.id.promo_image)).getDrawable());
        // the arrows: only "next" at the first page, only "prev" at the last
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_prev).isEnabled());
        shadowOf(main).clickMenuItem(R.id.action_next);
        settle(main);
        // After one "next" the pager is at index 1 and "next" is disabled, so this group holds
        // exactly two promos.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_next).isEnabled());

        pager.setCurrentItem(0);
        // The first promo's image links to a page, so the tap replaces the content with a
        // BrowserFragment carrying the resolved URL.
        page.findViewById(R.id.promo_image).performClick();
        settle(main);
        Fragment shown = content(main);
        assertTrue(shown instanceof BrowserFragment);
        assertEquals(AppHost.server().url() + "app/pages/summer-challenge",
                shown.getArguments().getString("BrowserActivity.EXTRA_URL"));
    }

    @Test
    public void promoWithoutLinkIgnoresTheTapAndAGroupTheServerLacksShowsAnError() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // The group's second promo is the one without a link; it is made the current page before
        // its image is tapped.
        JsonObject unlinked = gym().getAsJsonObject("promos").getAsJsonArray("1").get(1).getAsJsonObject();
        drawer(main, "What's hot");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        waitFor(() -> page(pager, unlinked.get("title").getAsString()) != null);
        pager.setCurrentItem(1);
        settle(main);
        page(pager, unlinked.get("title").getAsString()).findViewById(R.id.promo_image).performClick();
        settle(main);
        // The content stays as it was instead of turning into a browser.
        assertFalse(content(main) instanceof BrowserFragment);

        // Removing group "2" at the server makes loading "Member deals" fail, and the error
        // dialog's first text is its title.
        gym().getAsJsonObject("promos").remove("2");
        drawer(main, "Member deals");
        waitFor(() -> AppHost.shownDialog() != null);
        assertEquals(main.getString(R.string.dialog_error_title), dialogText().get(0));
    }

    // --- notifications and push ---

    @Test
    public void notificationsListTheDevicesMessagesFromTheServerPageByPage() throws Exception {
        // The 25 extra messages, ids 100 to 124, dated 200 to 224 hours ago, make the list longer
        // than one page while the server's newer messages still come first.
        JsonArray messages = gym().getAsJsonArray("messages");
        // The pattern has no zone, so the dates are written in the JVM's local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (int i = 0; i < 25; i++) {
            JsonObject message = new JsonObject();
            message.addProperty("id", 100 + i);
            message.addProperty("text", "Older news " + i);
            message.addProperty("location", "Harbor Fitness Downtown");
            message.addProperty("dateCreated", format.format(new Date(System.currentTimeMillis() - (200 + i) * 3600000L)));
            messages.add(message);
        }
        List<String> answered = new ArrayList<>();
        MainNavigationActivity main = (MainNavigationActivity) AppHost.run(AppHost.launcherIntent(), 400, answered);
        // the start asked once and the answer "Allow" registered this device at the server
        assertTrue(answered.get(0).contains(main.getString(R.string.permission_dialog_notifications)));
        // Exactly one device entry exists, which is the one device() reads below.
        assertEquals(1, devices().size());

        drawer(main, main.getString(R.string.menu_notifications));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals(20 + 1, list.getAdapter().getCount()); // a page and the loading footer
        assertTrue(texts(list).contains("The 6 PM spin class moves to studio B tonight.")); // newest first
        // Selecting row 15 of 21 scrolls near the footer, which makes the list ask for the next
        // page.
        list.setSelection(15);
        // 28 is the 25 seeded messages plus the 3 the server already had, and the footer row is
        // still counted.
        waitFor(() -> list.getAdapter().getCount() == 28 + 1);
        // Every listed message is recorded as read for this device, 28 in all.
        assertEquals(28, device().getAsJsonArray("read").size());
        assertEquals("1001", device().get("gymId").getAsString());
    }

    @Test
    public void notificationsNeedARegisteredDevice() throws Exception {
        // declined at the start: the device is not registered and the screen asks for nothing
        Activity splash = AppHost.start(AppHost.launcherIntent());
        ((android.app.AlertDialog) AppHost.shownDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the negative answer, the splash screen moves on to the main screen without
        // registering the device.
        MainNavigationActivity main = (MainNavigationActivity) settle(splash);
        assertEquals(0, devices().size());
        drawer(main, main.getString(R.string.menu_notifications));
        assertEquals(java.util.Collections.singletonList("No notifications yet."), texts(main.findViewById(R.id.fragment_content)));
    }

    @Test
    public void aKeyTheServerNoLongerKnowsShowsAnError() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // Dropping the first key from the server's devices means the key the app holds no longer
        // matches, so the list request fails with an error dialog.
        devices().remove(devices().keySet().iterator().next());
        drawer(main, main.getString(R.string.menu_notifications));
        waitFor(() -> AppHost.shownDialog() != null);
        assertEquals(main.getString(R.string.dialog_error_title), dialogText().get(0));
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensNotificationsWhichClearsTheBadge() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // An ordered broadcast with the receive action reaches the app's push receiver like a
        // delivered message, and its "message" extra becomes the notification text.
        main.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Hello members"), null);
        settle(main);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello members", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // populateMenu rebuilds the drawer rows, so the badge colour is read as it stands after
        // the push.
        main.populateMenu();
        assertEquals(android.graphics.Color.RED, drawerItem(main, main.getString(R.string.menu_notifications)).getIconColor());

        // Sending the content intent opens the main activity on the notifications fragment;
        // showing it clears the badge and removes the notification.
        notification.contentIntent.send();
        MainNavigationActivity opened = (MainNavigationActivity) settle(main);
        assertTrue(content(opened) instanceof NotificationsFragment);
        ListView list = (ListView) opened.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertTrue(texts(list).contains("The 6 PM spin class moves to studio B tonight."));
        assertTrue(drawerItem(opened, opened.getString(R.string.menu_notifications)).getIconColor() != android.graphics.Color.RED);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void pushWithoutMessageShowsNothingAndRegistrationAnswersAreLogged() throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // A push without a "message" extra posts no notification.
        main.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x"), null);
        settle(main);
        // The registration answers, an error and then an id, only reach the log; ShadowLog keeps
        // each message, and contains() needs the message to equal the extra's value exactly.
        main.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("error", "INVALID_SENDER"), null);
        settle(main);
        main.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-42"), null);
        settle(main);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged.add(item.msg);
        assertTrue(logged.contains("INVALID_SENDER"));
        assertTrue(logged.contains("reg-42"));
    }

    // --- helpers ---

    private static JsonObject gym() throws Exception {
        // state() is the fake server's JSON, and edits made here are what the app receives on its
        // next request, as the contact test's changed phone shows.
        return state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject();
    }

    private static JsonObject devices() throws Exception {
        return state().getAsJsonObject("app").getAsJsonObject("devices");
    }

    private static JsonObject device() throws Exception {
        // The first key is used; Gson keeps keys in insertion order, and the tests that call this
        // have a single device.
        return devices().getAsJsonObject(devices().keySet().iterator().next());
    }

    /** An app on the device that handles the action for the scheme. */
    private static void handle(String action, String scheme) {
        // The component need not exist: the shadow package manager only needs an activity entry
        // with a filter for the action and data scheme, so the app's resolve check finds a
        // handler.
        ComponentName handler = new ComponentName("org.example." + scheme, "org.example." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** Taps the contact button and returns the address of the intent the chooser offers. */
    private static String opened(Activity main, View content, String title) {
        button(content, title).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real intent in EXTRA_INTENT; a click that starts nothing makes
        // getNextStartedActivity return null and fails here.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString();
    }

    private static View button(View root, String text) {
        // The search is depth-first and returns the first TextView, buttons included, whose text
        // equals the given text exactly, or null when none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The pager's page that shows the caption. */
    private static View page(ViewPager pager, String caption) {
        // Only pages the pager has attached as children are searched, so a page far from the
        // current one yields null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (texts(pager.getChildAt(i)).contains(caption)) return pager.getChildAt(i);
        }
        return null;
    }

    private static List<String> dialogText() {
        // The dialog's whole decor view is read, so index 0 is the title when one is set.
        return texts(AppHost.shownDialog().getWindow().getDecorView());
    }

    private static MenuDrawerItem drawerItem(MainNavigationActivity main, String title) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        // Only group rows are scanned, and a missing title fails the test with the title in the
        // message.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (title.equals(((MenuDrawerItem) adapter.getGroup(g)).getTitle())) return (MenuDrawerItem) adapter.getGroup(g);
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** Taps the drawer's row with the title, as the user does, and lets the app settle. */
    private static void drawer(MainNavigationActivity main, String title) throws Exception {
        // Settling after the tap lets the fragment switch finish before the caller looks up its
        // views.
        drawerClick(main, title);
        settle(main);
    }
}
