/*
 * Checks, under Robolectric, the signed-in member's own screens: upcoming classes and waitlists,
 * attendance with rating and review, the studio's reviews, and purchases. Each test first edits
 * the server's JSON state through studio(), state() and nextId(), adding visits, waitlist entries,
 * ratings or sales. It then signs in through the login screen and opens a drawer row with
 * openMenu. Rows are found by the texts they show. The JsonObject overloads of findRow and row
 * derive those texts from a visit's name and start time. Times in the state are
 * "yyyy-MM-dd'T'HH:mm:ss" strings, which sort in time order, so they are compared as strings with
 * the current time.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mindbodyonline.android.util.EventSerializer;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.dialogs.ReviewDetailsDialog;
import com.weldaza.fma.views.fragments.MyClassesFragment;
import com.weldaza.fma.views.fragments.ActivateAccountFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragment;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.dialogs.RateReviewDialog;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member's own activity, from the drawer's My info rows: upcoming classes, waitlists,
 * attendance with rating and review, the studio's reviews and purchases.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class MyActivityJobsTest extends AppTest {

    @Test
    public void myClassesShowsUpcomingClassVisitsByMonthWithTheirMarksAndARowOpensTheClass() throws Exception {
        // upcomingVisits sorts by start time, so index 0 is the soonest booked visit and index 1
        // the next; the state must hold at least two.
        List<JsonObject> upcoming = upcomingVisits();
        // Only the second visit is made unconfirmed, so the test can check that the mark follows
        // the flag and not the position.
        upcoming.get(1).addProperty("confirmed", false);
        // Called after upcomingVisits on purpose: the waitlist visit it adds also starts in the
        // future and would otherwise be taken for a booked visit.
        JsonObject waitlisted = waitOnFullClass("100015");

        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_classes);

        List<String> rows = rows(main);
        // The list opens with a month header, the full month name and year of the soonest visit's
        // start in capitals.
        String month = new SimpleDateFormat("MMMM yyyy").format(date(upcoming.get(0))).toUpperCase();
        assertEquals(month, rows.get(0));
        // the unconfirmed visit carries the waitlist mark, the confirmed one not
        assertFalse(texts(row(main, upcoming.get(0))).contains(main.getString(R.string.visit_unconfirmed)));
        assertTrue(texts(row(main, upcoming.get(1))).contains(main.getString(R.string.visit_unconfirmed)));
        // This visit also has confirmed=false, but it carries a waitlistId, so it must not appear
        // as a row at all.
        assertNull("a waitlisted visit is not a booked class", findRow(main, waitlisted));

        // Tapping the row found by the class name opens the class detail, which shows that name
        // again.
        clickRow(main, str(upcoming.get(0), "name"));
        assertTrue(content(main) instanceof ScheduleClassDetailFragment);
        assertTrue(texts(main).contains(str(upcoming.get(0), "name")));
    }

    @Test
    public void myWaitlistsShowTheEntriesWithTheirPlacesAndAPlaceThatCameFreeConfirmsTheVisit() throws Exception {
        // The soonest booked visit is made unconfirmed so that it looks like a visit still held by
        // a waitlist entry.
        JsonObject freed = upcomingVisits().get(0);
        freed.addProperty("confirmed", false);
        // This entry points at the freed visit and its class with promoted=true, which is the
        // state of a waitlist place that came free.
        JsonObject promoted = new JsonObject();
        promoted.addProperty("id", nextId());
        promoted.addProperty("clientId", "100015");
        promoted.add("classId", freed.get("classId"));
        promoted.add("visitId", freed.get("id"));
        promoted.addProperty("promoted", true);
        studio("waitlistEntries").add(promoted);
        // Another client is queued first on the same full class, so the member's entry added next
        // is expected at place #2.
        waitOnFullClass("100016");
        JsonObject waiting = waitOnFullClass("100015");

        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_waitlist);

        assertTrue(texts(row(main, waiting)).contains("#2"));
        // The promoted entry links to freed, yet it must not be listed among the places still
        // waited for.
        assertNull("a place that came free is no longer waited for", findRow(main, freed));

        openMenu(main, R.string.menu_my_classes);
        // Back on My classes, the freed visit shows without the unconfirmed mark, so the promotion
        // counts as a confirmation.
        assertFalse(texts(row(main, freed)).contains(main.getString(R.string.visit_unconfirmed)));
    }

    @Test
    public void myClassesTellsOfAFailedLoadAndShowsNoClasses() throws Exception {
        MainNavigationActivity main = signIn();
        // The removal happens after signIn, so sign-in still succeeds and only the My classes load
        // fails.
        studio("clients").remove(0); // the studio no longer answers for the member's client

        openMenu(main, R.string.menu_my_classes);

        // The failure is reported in a dialog, not in the list. The list then has no items and
        // shows its empty-list text instead.
        assertTrue(texts(AppHost.shownDialog().getWindow().getDecorView()).contains(main.getString(R.string.network_operation_error)));
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertTrue(texts(main).contains(main.getString(R.string.profile_myclasses_empty_list)));
    }

    @Test
    public void myClassesLetsOnlyAVerifiedMemberIn() throws Exception {
        // a guest tapping a check-in notice lands on the gym's default screen
        JsonObject booked = upcomingVisits().get(0);
        // Only id, classID and name are set. The key is classID here, unlike the classId the state
        // uses, because this JSON is parsed into a Visit by EventSerializer.
        JsonObject json = new JsonObject();
        json.add("id", booked.get("id"));
        json.add("classID", booked.get("classId"));
        json.add("name", booked.get("name"));
        android.os.Parcelable visit = EventSerializer.deserialize(json.toString(), Visit.class);
        // A guest launch that carries the check-in extra still ends on the schedule screen, not on
        // the visit.
        MainNavigationActivity main = (MainNavigationActivity) launch(AppHost.launcherIntent().putExtra("AlarmReceiver.EXTRA_VISIT_CHECK_IN", visit));
        assertTrue(content(main) instanceof ScheduleClasses);

        // a user who has not activated the account is sent to activation
        main = signIn("new.member", "Welcome2024");
        openMenu(main, R.string.menu_my_classes);
        // For an account that is not activated, My classes is replaced by the activation screen.
        assertTrue(content(main) instanceof ActivateAccountFragment);
    }

    @Test
    public void myAttendanceRatesAndReviewsAnAttendedClassThenEditsTheReview() throws Exception {
        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_attendance);
        // This class exists in the state but was not attended, so it must be absent from the
        // attendance history.
        assertNull("a class not attended is no part of the history", findRow(main, "Reformer Pilates"));
        JsonObject attended = lastAttended();

        RateReviewDialog dialog = openRating(main, attended);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // The positive button stays disabled until the RatingBar has a value.
        assertFalse("no rating without a star", alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((RatingBar) alert.findViewById(R.id.rate_review_rating)).setRating(4);
        ((EditText) alert.findViewById(R.id.rate_review_text)).setText("Calm and thorough.");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the submission reach the server state before rating() reads it.
        settle(main);
        JsonObject rating = rating(attended);
        assertEquals(4, rating.get("rating").getAsInt());
        assertEquals("Calm and thorough.", str(rating, "reviewText"));
        // Once a rating exists, the row's button reads as the edit-review label.
        assertTrue(texts(attendanceRow(main, attended)).contains(main.getString(R.string.edit_review_button)));

        dialog = openRating(main, attended);
        alert = (AlertDialog) dialog.getDialog();
        // Reopening the dialog preloads the stored stars and text.
        assertEquals(4, (int) ((RatingBar) alert.findViewById(R.id.rate_review_rating)).getRating());
        assertEquals("Calm and thorough.", ((EditText) alert.findViewById(R.id.rate_review_text)).getText().toString());
        ((RatingBar) alert.findViewById(R.id.rate_review_rating)).setRating(5);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        // rating() fails if a second rating for the visit exists, so this also proves that editing
        // updates the one rating and adds no new one.
        assertEquals(5, rating(attended).get("rating").getAsInt());
    }

    @Test
    public void aReviewReminderOpensTheRatingOfTheClassOnce() throws Exception {
        MainNavigationActivity main = signIn();
        JsonObject attended = lastAttended();
        // the reminder a booking set (CalendarHelper) goes off after the class and is tapped
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The reminder is set for the class of the last attended visit and timed at its end.
        CalendarHelper.scheduleReviewNotification(app, attended.get("classId").getAsLong(), 1, "Harbor Fitness Downtown", date(attended, "endDateTime"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Robolectric does not fire alarms by itself. The test takes the PendingIntent of the next
        // scheduled alarm and broadcasts the intent it wraps.
        app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        // Idling the main looper runs the receiver, which posts the notification read next.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A tap is simulated by taking the intent saved in the notification's content
        // PendingIntent.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // The old main screen is finished so that the notification's intent starts the app afresh
        // through the splash.
        main.finish();
        Activity splash = settle(AppHost.start(tap));
        AppHost.answer(AppHost.shownDialog()); // the device's "notifications are off" warning
        // After the device warning is answered, settling the splash yields the new main screen.
        main = (MainNavigationActivity) settle(splash);

        assertTrue(content(main) instanceof MyClassesFragment);
        RateReviewDialog dialog = (RateReviewDialog) main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog");
        assertNotNull(dialog);
        // The prompt names the attended class, formatted into the rate_review_prompt string.
        assertTrue(texts(dialog.getDialog().getWindow().getDecorView()).contains(main.getString(R.string.rate_review_prompt, str(attended, "name"))));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(main);

        ((MyClassesFragment) content(main)).onRefresh();
        settle(main);
        assertNull("asked once", main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog"));
    }

    @Test
    public void studioReviewsLoadPageByPageAndTheMemberEditsThenRemovesTheirOwn() throws Exception {
        // Studio reviews live in the sdk part of the state, apart from the studio's own arrays.
        JsonArray ratings = state().getAsJsonObject("sdk").getAsJsonArray("ratings");
        for (int i = 0; i < 16; i++) {
            // Sixteen reviews by user 0 on visit ids 800 to 815, created 20 to 35 days ago, so all
            // are older than the member's review.
            ratings.add(review(0, 800 + i, 4, "Older review " + i, 20 + i));
        }
        JsonObject attended = lastAttended();
        // The member's own review uses userId 1, the id rating() filters on, on the attended
        // visit, created one day ago so it sorts first.
        ratings.add(review(1, attended.get("id").getAsLong(), 3, "Fine class.", 1));

        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_attendance); // the member's own ratings are known from here on
        openMenu(main, R.string.menu_reviews);
        // 20 reviews: a page of 15, then the rest when the list is scrolled to its end
        assertEquals(15, list(main).getAdapter().getItemCount());
        // Scrolling far past the end makes the list load its next page; settle waits for the load.
        list(main).scrollBy(0, 20000);
        settle(main);
        assertEquals(20, list(main).getAdapter().getItemCount());
        // The list is scrolled back so that child 0 is the first item and not a recycled later
        // row.
        list(main).scrollToPosition(0);
        settle(main);
        assertTrue("newest first", texts(list(main).getChildAt(0)).contains("Fine class."));

        // someone else's review only shows
        clickRow(main, "Tough class, great music and a coach who knows everyone's name.");
        AlertDialog details = (AlertDialog) details(main).getDialog();
        // For someone else's review, the details dialog hides its edit (positive) button.
        assertFalse(details.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        details.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(main);

        clickRow(main, "Fine class.");
        ((AlertDialog) details(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        AlertDialog edit = (AlertDialog) ((RateReviewDialog) main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog")).getDialog();
        ((EditText) edit.findViewById(R.id.rate_review_text)).setText("Better than I said.");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals("Better than I said.", str(rating(attended), "reviewText"));
        // The edited text shows in the list as well as on the server.
        assertTrue(rows(main).contains("Better than I said."));

        clickRow(main, "Better than I said.");
        ((AlertDialog) details(main).getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(main);
        assertEquals(19, ratings.size());
        assertEquals(19, list(main).getAdapter().getItemCount());
        assertFalse(rows(main).contains("Better than I said."));
    }

    @Test
    public void myPurchasesShowTheLastYearsSalesInTheStudiosCurrency() throws Exception {
        JsonObject gym = state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject();
        // With this locale on the gym, amounts are formatted in pounds.
        gym.getAsJsonObject("info").getAsJsonObject("locationSettings").addProperty("studioLocale", "en_GB");
        JsonArray sales = studio("sales");
        JsonObject pass = null;
        // The test needs a sale whose first item is described "10-class pass"; when several match,
        // the last one wins.
        for (JsonElement e : sales) {
            JsonObject item = e.getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
            if ("10-class pass".equals(str(item, "description"))) pass = item;
        }
        pass.addProperty("quantity", 2);
        pass.addProperty("tax", 28);
        // These values agree with the asserted unit price: 2 × £160.00 + £28.00 tax = £348.00.
        pass.addProperty("amountPaid", 348);
        // A copy of the first sale gets a fresh id and a date 400 days back. The L suffix keeps
        // the arithmetic in long, since 400 × 86,400,000 ≈ 3.5 × 10^10 would overflow int.
        JsonObject old = sales.get(0).getAsJsonObject().deepCopy();
        old.addProperty("id", nextId());
        old.addProperty("saleDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - 400 * 86400000L)));
        old.getAsJsonArray("items").get(0).getAsJsonObject().addProperty("description", "Sale of last year");
        sales.add(old);

        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_purchases);

        List<String> rows = rows(main);
        // A sale older than a year is not listed.
        assertFalse(rows.contains("Sale of last year"));
        // newest first: price, tax and quantity where they apply, the total paid
        assertEquals(Arrays.asList("10-class pass", "Harbor Fitness Downtown", main.getString(R.string.purchase_quantity_label), "2",
                main.getString(R.string.purchase_price_label), "£160.00", main.getString(R.string.purchase_tax_label), "£28.00",
                main.getString(R.string.purchase_total_label), "£348.00"), texts(row(main, "10-class pass")).subList(2, 12));
        // An item without quantity or tax shows only price and total, so its slice is shorter than
        // the pass's.
        assertEquals(Arrays.asList("Intro offer: 3 classes", "Harbor Fitness Downtown", main.getString(R.string.purchase_price_label), "£30.00",
                main.getString(R.string.purchase_total_label), "£30.00"), texts(row(main, "Intro offer: 3 classes")).subList(2, 8));
        // rows holds texts top to bottom, so a lower index means the sale is listed earlier.
        assertTrue(rows.indexOf("10-class pass") < rows.indexOf("Single class"));
    }

    /**
     * Builds one review row for the sdk state. Only userId, visitId, stars, text and age vary; the
     * names and class fields are the same for every review.
     */
    static JsonObject review(int userId, long visitId, int stars, String text, int daysAgo) {
        JsonObject rating = new JsonObject();
        rating.addProperty("userId", userId);
        rating.addProperty("userFirstName", "Alex");
        rating.addProperty("userLastName", "Kim");
        rating.addProperty("visitId", visitId);
        rating.addProperty("locationId", 1);
        rating.addProperty("rating", stars);
        rating.addProperty("reviewText", text);
        rating.addProperty("visitName", "Yoga");
        rating.addProperty("staffName", "Maya");
        // daysAgo × 86400000L is computed in long; at 35 days it is 3,024,000,000 ms, which
        // exceeds int's range.
        rating.addProperty("createdDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        return rating;
    }

    /**
     * Returns null when no details dialog is shown under that tag.
     */
    static ReviewDetailsDialog details(MainNavigationActivity main) {
        return (ReviewDetailsDialog) main.getSupportFragmentManager().findFragmentByTag("ReviewDetailsDialog");
    }

    /** Taps the rate (or edit review) button of the visit's row; returns the dialog it opens. */
    static RateReviewDialog openRating(MainNavigationActivity main, JsonObject visit) throws Exception {
        attendanceRow(main, visit).findViewById(R.id.rate_review_button).performClick();
        settle(main);
        return (RateReviewDialog) main.getSupportFragmentManager().findFragmentByTag("RateReviewDialog");
    }

    /** The attendance row of a past visit (its name and times; the most recent such row). */
    static View attendanceRow(MainNavigationActivity main, JsonObject visit) throws Exception {
        java.text.DateFormat time = com.weldaza.fma.util.DateFormats.getDateFormat();
        // The times are joined as "start - end" with the app's own date format. A past visit is
        // told apart by these texts, not by its id.
        return row(main, str(visit, "name"), time.format(date(visit)) + " - " + time.format(date(visit, "endDateTime")));
    }

    /** The member's one rating of this visit on the server. */
    static JsonObject rating(JsonObject visit) throws Exception {
        JsonObject found = null;
        for (JsonElement e : state().getAsJsonObject("sdk").getAsJsonArray("ratings")) {
            JsonObject rating = e.getAsJsonObject();
            // userId 1 is the member in these tests, the same id review() gives the member's own
            // review.
            if (rating.get("userId").getAsInt() == 1 && rating.get("visitId").getAsLong() == visit.get("id").getAsLong()) {
                // Failing here on a second match enforces at most one rating per visit and member.
                assertNull("one rating a visit", found);
                found = rating;
            }
        }
        // A visit without a rating fails the test instead of returning null.
        assertNotNull(found);
        return found;
    }

    /** The member's most recent attended visit. */
    static JsonObject lastAttended() throws Exception {
        JsonObject last = null;
        // Taken once, so every visit in the loop is compared with the same moment.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
        for (JsonElement e : studio("visits")) {
            JsonObject visit = e.getAsJsonObject();
            // Picks a signed-in visit of the member's client that has ended, keeping the one with
            // the latest start; returns null if there is none.
            if ("100015".equals(str(visit, "clientId")) && visit.get("signedIn").getAsBoolean() && str(visit, "endDateTime").compareTo(now) < 0
                    && (last == null || str(visit, "startDateTime").compareTo(str(last, "startDateTime")) > 0)) last = visit;
        }
        return last;
    }

    // ---- the member's data in the server's state

    /** The member's upcoming booked visits, soonest first. */
    static List<JsonObject> upcomingVisits() throws Exception {
        List<JsonObject> out = new ArrayList<>();
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
        for (JsonElement e : studio("visits")) {
            JsonObject visit = e.getAsJsonObject();
            // This takes every future visit of the client, confirmed or not, including waitlist
            // visits already in the state.
            if ("100015".equals(str(visit, "clientId")) && str(visit, "startDateTime").compareTo(now) > 0) out.add(visit);
        }
        // Sorting by the start string gives time order, because the fixed-width format puts the
        // year first.
        Collections.sort(out, (a, b) -> str(a, "startDateTime").compareTo(str(b, "startDateTime")));
        return out;
    }

    /** Puts the client on the waitlist of the coming full class (as the studio does); returns its visit. */
    static JsonObject waitOnFullClass(String clientId) throws Exception {
        JsonObject full = null;
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date());
        for (JsonElement e : studio("classes")) {
            JsonObject cls = e.getAsJsonObject();
            // Keeps the earliest upcoming class with schedule id 202.
            if (cls.get("classScheduleId").getAsInt() == 202 && str(cls, "startDateTime").compareTo(now) > 0
                    && (full == null || str(cls, "startDateTime").compareTo(str(full, "startDateTime")) < 0)) full = cls;
        }
        // Both ids are taken before either object is built, because the entry and the visit refer
        // to each other through visitId and waitlistId.
        int entryId = nextId();
        int visitId = nextId();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", entryId);
        entry.addProperty("clientId", clientId);
        entry.add("classId", full.get("id"));
        entry.addProperty("requestDateTime", now);
        entry.addProperty("visitId", visitId);
        entry.addProperty("promoted", false);
        studio("waitlistEntries").add(entry);
        JsonObject visit = new JsonObject();
        visit.addProperty("id", visitId);
        visit.addProperty("clientId", clientId);
        visit.add("classId", full.get("id"));
        visit.addProperty("appointmentId", 0);
        visit.addProperty("waitlistId", entryId);
        for (JsonElement d : studio("classDescriptions")) {
            // JsonElement.equals compares values, so the description whose id equals the class's
            // classDescriptionId gives the visit its name.
            if (d.getAsJsonObject().get("id").equals(full.get("classDescriptionId"))) visit.add("name", d.getAsJsonObject().get("name"));
        }
        visit.add("startDateTime", full.get("startDateTime"));
        visit.add("endDateTime", full.get("endDateTime"));
        visit.add("locationId", full.get("locationId"));
        visit.add("staffId", full.get("staffId"));
        // The visit is added unconfirmed; a waitlisted visit stays so until a place comes free.
        visit.addProperty("confirmed", false);
        studio("visits").add(visit);
        return visit;
    }

    static JsonArray studio(String key) throws Exception {
        // Returns the live array, so additions made by callers change the server state directly.
        return state().getAsJsonObject("studio").getAsJsonArray(key);
    }

    /**
     * Hands out the counter stored in the state and advances it, so ids made in one test never
     * repeat.
     */
    static int nextId() throws Exception {
        JsonObject studio = state().getAsJsonObject("studio");
        int id = studio.get("nextId").getAsInt();
        studio.addProperty("nextId", id + 1);
        return id;
    }

    static String str(JsonObject o, String key) {
        // Returns null for a missing key or a JSON null; a number comes back as its text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static java.util.Date date(JsonObject visit) throws Exception {
        return date(visit, "startDateTime");
    }

    static java.util.Date date(JsonObject visit, String key) throws Exception {
        // Parsed in the JVM's default time zone, the same way the helpers format "now".
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(str(visit, key));
    }

    // ---- the app's screens

    /** Signs in as member / Member2024 through the drawer's login entry; returns the main screen. */
    static MainNavigationActivity signIn() throws Exception {
        return signIn("member", "Member2024");
    }

    static MainNavigationActivity signIn(String username, String password) throws Exception {
        MainNavigationActivity main = (MainNavigationActivity) launch();
        // openMenu on the login row returns the authentication activity it starts.
        Activity auth = openMenu(main, R.string.menu_login);
        // The sign_in button must be tapped first to bring up the username and password fields.
        auth.findViewById(R.id.sign_in).performClick();
        settle(auth);
        ((EditText) auth.findViewById(R.id.username)).setText(username);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.login).performClick();
        settle(auth);
        // A finishing auth activity shows that the login went through.
        assertTrue("signed in", auth.isFinishing());
        // Robolectric does not deliver activity results by itself, so auth's result code is handed
        // to the request that main made.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(auth).getResultCode(), null);
        return (MainNavigationActivity) settle(main);
    }

    /** The fragment shown in the main content. */

    /** The texts of the content's list rows, in order. */
    static List<String> rows(MainNavigationActivity main) {
        RecyclerView list = list(main);
        List<String> out = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view are missing. The tall
        // screen set on the class keeps more rows attached.
        for (int i = 0; i < list.getChildCount(); i++) out.addAll(texts(list.getChildAt(i)));
        return out;
    }

    static RecyclerView list(MainNavigationActivity main) {
        View root = content(main).getView();
        // The content fragment's list must have the id android.R.id.list.
        RecyclerView list = (RecyclerView) root.findViewById(android.R.id.list);
        assertNotNull(list);
        return list;
    }

    /** The (first) list row showing all these texts, or null. */
    static View findRow(MainNavigationActivity main, String... shown) {
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when its texts include every given string; extra texts do not matter.
            if (texts(list.getChildAt(i)).containsAll(java.util.Arrays.asList(shown))) return list.getChildAt(i);
        }
        return null;
    }

    static View row(MainNavigationActivity main, String... shown) {
        View row = findRow(main, shown);
        // The failure message lists every row text to show what was on screen.
        assertNotNull("no row " + java.util.Arrays.toString(shown) + " in " + rows(main), row);
        return row;
    }

    /** The row of a class visit or waitlist entry (its name, day and hour), or null. */
    static View findRow(MainNavigationActivity main, JsonObject visit) throws Exception {
        // The day part is "EEE dd" of the start. The time part is the text before the first space
        // of the app's date format.
        return findRow(main, str(visit, "name"), new SimpleDateFormat("EEE dd").format(date(visit)),
                com.weldaza.fma.util.DateFormats.getDateFormat().format(date(visit)).split(" ")[0]);
    }

    static View row(MainNavigationActivity main, JsonObject visit) throws Exception {
        View row = findRow(main, visit);
        assertNotNull("no row " + visit + " in " + rows(main), row);
        return row;
    }

    /** Taps the list row showing this text. */
    static void clickRow(MainNavigationActivity main, String text) throws Exception {
        row(main, text).performClick();
        // settle lets the tap's screen or dialog appear before the caller looks for it.
        settle(main);
    }
}
