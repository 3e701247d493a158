/*
 * Runs the app's class schedule and booking jobs under Robolectric against the shared state that
 * the app's requests change: browsing, filtering, booking once or on a repeat, paying first,
 * waitlisting, cancelling and checking in. Each test edits the studio JSON (classes, visits,
 * waitlist entries, settings) before launch(), so the app loads it. It then drives the screens and
 * reads the same JSON back to see what the jobs changed. The helpers move classes relative to
 * today, so the time rules hold on any run day. Others wait out progress dialogs and act on
 * whichever dialog is on top.
 */
package com.weldaza.fma;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mindbodyonline.domain.ClassTypeObject;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.fma.views.POSServicesActivity;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.dialogs.DatePickerDialogFragment2;
import com.weldaza.fma.views.fragments.LiveEditFragment;
import com.weldaza.fma.views.fragments.RecyclerListFragment;
import com.weldaza.fma.views.interfaces.ActionBarCustomViewHost;
import com.weldaza.realfc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The class schedule and its booking jobs: browse, book, waitlist, cancel, check in. */
public class BookingJobsTest extends AppTest {
    /**
     * Writes whole-second local date-times in the form at() and LocalDateTime.parse read back,
     * e.g. a start at hour 10 ends in "T10:00:00"; move() depends on the two agreeing.
     */
    static final DateTimeFormatter AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** The demo gym's class button opens its live class board; these jobs book in the app. */
    @Before
    public void bookInTheApp() throws Exception {
        // settings() is the first gym's settings object inside the shared state, so this turns
        // live edit off for every test; the live-edit test sets it back to true before launching.
        settings().addProperty("enableLiveEdit", false);
    }

    @Test
    public void guestSignsInFromAClassAndBooksIt() throws Exception {
        // Two days ahead at 10:00, so the class is well in the future and still unbooked; classAt
        // also moves any visits to it.
        JsonObject spin = classAt(201, day(2, 10));
        Activity main = launch();
        openClass(main, spin);
        // A guest still gets "Book"; the tap below starts the login screen, and signInFor finishes
        // it and returns the result to main.
        assertEquals("Book", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        signInFor(main);

        // Index 1 of the top dialog's texts is what these tests read as its message, with index 0
        // as its title.
        assertEquals("You are booked for Spin.", dialogTexts().get(1));
        AccountJobsTest.assertGateDecidedOnTheDetails(main);
        assertNotNull(visitOf(spin));
        // The count is read from the shared state, so this checks that the booking was also
        // counted on the class record.
        assertEquals(8, spin.get("totalBooked").getAsInt());
        assertEquals("Cancel booking", button(main, R.id.class_button).getText().toString());

        // the success note's reminder goes into the device's calendar; the action bar shares the class
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Registers the test calendar provider under the calendar authority before the note's
        // button is pressed, so the insert the app makes lands in calendar.events.
        NavigationJobsTest.DeviceCalendar calendar = Robolectric.setupContentProvider(NavigationJobsTest.DeviceCalendar.class, CalendarContract.AUTHORITY);
        press(DialogInterface.BUTTON_POSITIVE);
        busy(main);
        assertEquals(main.getString(R.string.calendar_events_added), dialogTexts().get(1));
        assertEquals("Spin", calendar.events.get(0).getAsString(CalendarContract.Events.TITLE));
        // Timestamp.valueOf reads the class start in the default time zone, which gives the epoch
        // millis the event must carry as its start.
        assertEquals(java.sql.Timestamp.valueOf(at(spin)).getTime(), (long) calendar.events.get(0).getAsLong(CalendarContract.Events.DTSTART));
        ((ActionBarCustomViewHost) main).getActionBarCustomView().findViewById(R.id.schedule_share).performClick();
        // The share is a chooser, so the text sits on the inner intent in EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Spin at "));
    }

    @Test
    public void scheduleListsDaysWithTimesInstructorsAndTheMembersBookings() throws Exception {
        JsonObject booked = bookedClass(203);
        JsonObject full = classAt(202, day(1, 19));
        JsonObject open = classAt(201, day(1, 10));
        JsonObject waiting = classAt(206, day(2, 19));
        // Filling the class to maxCapacity makes it full; the entry below then puts the signed-in
        // member (client 100015) on its waitlist.
        waiting.add("totalBooked", waiting.get("maxCapacity"));
        JsonObject entry = new JsonObject();
        entry.addProperty("id", 99001);
        entry.addProperty("clientId", "100015");
        entry.add("classId", waiting.get("id"));
        entry.addProperty("promoted", false);
        studio().getAsJsonArray("waitlistEntries").add(entry);
        Activity main = launch();
        signIn(main);
        RecyclerListFragment schedule = (RecyclerListFragment) content(main);

        // A booked row shows time, AM/PM, class name and instructor, plus the visible status icon.
        assertEquals(Arrays.asList("8:00", "AM", "Yoga", "Maya Chen"), rowTexts(schedule, position(main, booked)));
        assertEquals(View.VISIBLE, row(schedule, position(main, booked)).findViewById(R.id.user_status_icon).getVisibility());
        // the time (dark text) reads on its column: a light fill
        View time = row(schedule, position(main, booked)).findViewById(R.id.class_row_ampm);
        // Walks the time column's background: its current state drawable is a LayerDrawable, and
        // the layer with id background is the GradientDrawable whose fill is read.
        int fill = ((GradientDrawable) ((LayerDrawable) time.getBackground().getCurrent()).findDrawableByLayerId(R.id.background)).getColor().getDefaultColor();
        // Black contrast text means the fill is light.
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(fill));
        // A full class shows "Full" and "Waitlist", while the class the member waits on shows "#1"
        // in that place; an open class shows a count such as "7/20".
        assertEquals(Arrays.asList("7:00", "PM", "Spin", "Full", "Waitlist"), rowTexts(schedule, position(main, full)));
        assertEquals(Arrays.asList("10:00", "AM", "Spin", "Jordan Lee", "7/20"), rowTexts(schedule, position(main, open)));
        assertEquals(Arrays.asList("7:00", "PM", "Yoga", "Full", "#1"), rowTexts(schedule, position(main, waiting)));
        // each class sits under the header of its day
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) schedule.getAdapter2();
        int header = position(main, booked);
        while (adapter.getItem(header) instanceof ClassTypeObject) header--;
        String dayName = at(booked).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).toUpperCase();
        assertTrue(adapter.getItem(header) + " is not " + dayName, adapter.getItem(header).toString().startsWith(dayName + " / "));
    }

    @Test
    public void instructorFilterKeepsTheChosenOnesAndRefusesNone() throws Exception {
        Activity main = launch();
        signIn(main);
        RecyclerListFragment schedule = (RecyclerListFragment) content(main);
        // The item count includes the headers; it is the baseline both filter attempts compare
        // against.
        int all = schedule.getAdapter2().getItemCount();

        openStaffFilter(main);
        // Unticking "all staff" leaves nobody chosen, so OK is refused with a toast and the list
        // keeps every item.
        tap(dialog().findViewById(R.id.allStaffCheckbox));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.please_select_item), ShadowToast.getTextOfLatestToast());
        assertEquals(all, schedule.getAdapter2().getItemCount());

        openStaffFilter(main);
        // The second time, "all staff" is unticked again and only the rows whose texts contain the
        // searched name are ticked.
        tap(dialog().findViewById(R.id.allStaffCheckbox));
        ListView staff = (ListView) dialog().findViewById(R.id.staffListView);
        for (int i = 0; i < staff.getChildCount(); i++) {
            if (texts(staff.getChildAt(i)).contains("Maya")) tap(staff.getChildAt(i));
        }
        press(DialogInterface.BUTTON_POSITIVE);
        // The filtered list arrives later, so the test waits until the count drops below the
        // baseline.
        waitFor(() -> schedule.getAdapter2().getItemCount() < all);
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) schedule.getAdapter2();
        int classes = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof ClassTypeObject) {
                classes++;
                assertEquals("Maya Chen", ((ClassTypeObject) adapter.getItem(i)).getStaff().getFullName());
            }
        }
        // Without this, a filter that left no classes at all would pass the loop above.
        assertTrue(classes > 0);
    }

    @Test
    public void recurringBookingBooksEveryOtherWeekOnTheChosenDays() throws Exception {
        JsonObject first = null;
        for (JsonElement e : studio().getAsJsonArray("classes")) {
            JsonObject c = e.getAsJsonObject();
            // first == null keeps the earliest match in list order: an unbooked class of schedule
            // 201 that starts after tomorrow's midnight.
            if (first == null && c.get("classScheduleId").getAsInt() == 201 && at(c).isAfter(day(1, 0)) && visitOf(c) == null) first = c;
        }
        LocalDate start = at(first).toLocalDate();
        Activity main = launch();
        signIn(main);
        openClass(main, first);
        // book_multiple opens the recurring booking screen, whose list rows are the frequency,
        // days, start date, end date and count (0 to 4).
        button(main, R.id.book_multiple).performClick();
        busy(main);
        ListView rows = (ListView) content(main).getView().findViewById(R.id.class_reservation_list);

        // every 2 weeks, on the class's day and the next one the schedule has
        openRow(main, rows, 0);
        // Row 0's picker is set to 1; the check below expects the frequency row to read "Every 2
        // weeks".
        first(dialog().getWindow().getDecorView(), NumberPicker.class).setValue(1);
        press(DialogInterface.BUTTON_POSITIVE);
        openRow(main, rows, 1);
        ListView days = ((AlertDialog) dialog()).getListView();
        int other = 0;
        while (days.isItemChecked(other)) other++;
        // The label is kept to find the first date of that weekday later.
        String otherDay = days.getAdapter().getItem(other).toString();
        days.performItemClick(days.getChildAt(other), other, other);
        press(DialogInterface.BUTTON_POSITIVE);
        // dates before the class are refused, then the series ends two weeks on
        openRow(main, rows, 2);
        // A start a day before the class is refused with its own message; the start date is left
        // unchanged.
        pickDate(main, start.minusDays(1));
        assertEquals(main.getString(R.string.class_signup_date_start_before_class), dialogTexts().get(1));
        dialog().dismiss();
        // Row 3 is the end date: a day before the start is refused as ending before it.
        openRow(main, rows, 3);
        pickDate(main, start.minusDays(1));
        assertEquals(main.getString(R.string.class_signup_date_end_before_start), dialogTexts().get(1));
        dialog().dismiss();
        openRow(main, rows, 3);
        // Ending 15 days after the start takes in start + 14, the next fortnight's class, but not
        // start + 28.
        pickDate(main, start.plusDays(15));

        LocalDate next = start.plusDays(1);
        while (!String.format("%ta", java.sql.Date.valueOf(next)).equalsIgnoreCase(otherDay)) next = next.plusDays(1);
        List<JsonObject> series = new ArrayList<>();
        for (JsonElement e : studio().getAsJsonArray("classes")) {
            JsonObject c = e.getAsJsonObject();
            LocalDate d = at(c).toLocalDate();
            // The expected series: the first class, the same day two weeks on, and the class on
            // the second day in the first week.
            if (c.get("classScheduleId").getAsInt() == 201 && (d.equals(start) || d.equals(start.plusDays(14)) || d.equals(next))) series.add(c);
        }
        // The frequency row's value text and the count row's value must agree with the series just
        // built.
        assertEquals(Arrays.asList("Every 2 weeks", String.valueOf(series.size())), Arrays.asList(
                texts(rows.getAdapter().getView(0, null, rows)).get(1), texts(rows.getAdapter().getView(4, null, rows)).get(1)));

        // Location is granted before booking, so the geofence registration below is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        button(main, R.id.class_reservation_recurring).performClick();
        busy(main);
        assertEquals(main.getString(R.string.booking_summary), dialogTexts().get(0));
        for (JsonObject c : series) assertNotNull(visitOf(c));
        // Pins the series at three, which guards the date arithmetic above.
        assertEquals(3, series.size());
        // with location allowed, the geofences are registered again for the new bookings
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> GeofenceRegistrationReceiver.ACTION_REGISTER.equals(i.getAction())));
        // OK closes the summary and offers to share the class
        press(DialogInterface.BUTTON_NEUTRAL);
        // The summary's neutral button starts a chooser to share the class.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        busy(main);
    }

    @Test
    public void classNeedingPaymentOpensItsPassesAndIsBookedOnReturnFromCheckout() throws Exception {
        // An empty clientServices leaves the member without a pass, so booking this class goes
        // through its passes and checkout.
        studio().add("clientServices", new JsonArray());
        JsonObject reformer = classAt(204, day(1, 12));
        Activity main = launch();
        signIn(main);
        openClass(main, reformer);
        assertEquals("Book", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        Activity services = busy(main);
        assertTrue(services instanceof POSServicesActivity);
        List<String> shown = texts(services);
        // Positional: indexes into the texts of the services screen, skipping those that are not
        // checked.
        assertEquals(Arrays.asList("Reformer Pilates", "$160.00", "10-class pass", "10 classes", "Deal", "$22.00", "Single class", "1 class"),
                Arrays.asList(shown.get(1), shown.get(5), shown.get(6), shown.get(7), shown.get(8), shown.get(9), shown.get(10), shown.get(11)));
        PurchaseJobsTest.click(services, "Single class");
        Activity checkout = settle(services);
        // The checkout shows the class, the chosen pass and the total to pay.
        assertTrue(texts(checkout).containsAll(Arrays.asList("Reformer Pilates", "Single class", "$23.93")));
        checkout = PurchaseJobsTest.payWithCard(checkout, "Card ending in 4242");
        PurchaseJobsTest.press(checkout, R.id.button_checkout);
        PurchaseJobsTest.backToMain(main);
        assertEquals("Single class", PurchaseJobsTest.lastSale().getAsJsonArray("items").get(0).getAsJsonObject().get("description").getAsString());
        // The sale alone books nothing; the booking follows once the success note has closed.
        assertNull(visitOf(reformer));

        // the checkout's success note closes itself, then the booking the member came for goes on
        assertEquals(Arrays.asList(main.getString(R.string.checkout_success_message)), dialogTexts());
        // Advances the main looper three seconds so the success note's delayed close runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        busy(main);
        assertEquals("You are booked for Reformer Pilates.", dialogTexts().get(1));
        // The visit made after payment is not marked unpaid.
        assertFalse(visitOf(reformer).get("unpaid").getAsBoolean());
    }

    @Test
    public void signUpExplainsWhyAClassCannotBeBooked() throws Exception {
        // Starts exactly when the member's booked Yoga does, so booking it clashes with that
        // visit.
        JsonObject sameTime = classAt(206, at(bookedClass(203)));
        LocalDateTime fiveMinutesAgo = LocalDateTime.now().minusMinutes(5).withNano(0);
        // started, and still today (the schedule starts at today's midnight)
        JsonObject started = classAt(201, fiveMinutesAgo.toLocalDate().isBefore(LocalDate.now()) ? day(0, 0) : fiveMinutesAgo);
        // The assertions below expect a class of schedule 205 to be refused for prerequisites the
        // member lacks.
        JsonObject advanced = classAt(205, day(2, 11));
        Activity main = launch();
        signIn(main);

        String[][] cases = {
                {sameTime.get("id").getAsString(), main.getString(R.string.class_error_client_already_booked)},
                {started.get("id").getAsString(), main.getString(R.string.class_error_outside_schedule_window)},
                {advanced.get("id").getAsString(), main.getString(R.string.class_error_client_dont_meet_prereqs)}};
        for (String[] c : cases) {
            // Looks the class up again by id in the state, since each case holds only the id.
            openClass(main, find("classes", Integer.parseInt(c[0])));
            assertEquals("Book", button(main, R.id.class_button).getText().toString());
            button(main, R.id.class_button).performClick();
            busy(main);
            assertEquals(c[1], dialogTexts().get(1));
            dialog().dismiss();
            // Goes back to the schedule and lets it settle before the next case opens its class.
            main.onBackPressed();
            settle(main);
        }
        assertNull(visitOf(sameTime));
        assertNull(visitOf(started));
        assertNull(visitOf(advanced));
    }

    @Test
    public void placeTakenMeanwhileIsRefusedAndNothingIsBooked() throws Exception {
        JsonObject spin = classAt(201, day(2, 10));
        Activity main = launch();
        signIn(main);
        openClass(main, spin);
        // Capacity is filled after the detail has loaded, so the button still says "Book" but the
        // booking request is refused.
        spin.add("totalBooked", spin.get("maxCapacity"));

        button(main, R.id.class_button).performClick();
        busy(main);

        assertEquals(main.getString(R.string.network_operation_error), dialogTexts().get(1));
        assertNull(visitOf(spin));
        // 20 here is the count the class was filled to above, left unchanged by the refused
        // booking.
        assertEquals(20, spin.get("totalBooked").getAsInt());
    }

    @Test
    public void fullClassTakesTheMemberOnItsWaitlistAndLetsThemLeave() throws Exception {
        JsonObject spin = classAt(202, day(2, 18));
        Activity main = launch();
        signIn(main);
        openClass(main, spin);
        assertEquals("Join waitlist", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        busy(main);
        assertEquals(main.getString(R.string.dialog_client_added_to_wait_list_message, "Spin"), dialogTexts().get(1));
        // The entry matched is the member's (client 100015) for this class.
        JsonObject entry = waitlistEntry(spin);
        assertNotNull(entry);
        assertEquals(16, spin.get("totalBooked").getAsInt());
        // Closing the note refreshes the detail, so the button turns into "Leave waitlist".
        press(DialogInterface.BUTTON_POSITIVE);
        busy(main);
        assertEquals("Leave waitlist", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        // Leaving asks for confirmation first; the entry goes only after the positive button.
        assertEquals(main.getString(R.string.class_remove_waitlist_warning_msg, "Spin"), dialogTexts().get(1));
        press(DialogInterface.BUTTON_POSITIVE);
        busy(main);
        assertEquals(main.getString(R.string.dialog_has_been_removed_waitlist_message, "Spin"), dialogTexts().get(1));
        assertNull(waitlistEntry(spin));
    }

    @Test
    public void cancelInsideTheWindowFreesThePlace() throws Exception {
        JsonObject spin = bookedClass(201);
        // Remembered so the check below can see the count drop by exactly one.
        int booked = spin.get("totalBooked").getAsInt();
        Activity main = launch();
        signIn(main);
        openClass(main, spin);
        assertEquals("Cancel booking", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        assertEquals(main.getString(R.string.class_cancel_warning_msg, "Spin"), dialogTexts().get(1));
        press(DialogInterface.BUTTON_POSITIVE);
        busy(main);

        assertEquals(main.getString(R.string.dialog_class_has_been_canceled_message, "Spin"), dialogTexts().get(1));
        assertNull(visitOf(spin));
        assertEquals(booked - 1, spin.get("totalBooked").getAsInt());
    }

    @Test
    public void lateCancelWarnsFirstAndKeepsTheVisitAsLate() throws Exception {
        JsonObject yoga = bookedClass(203);
        // Three hours ahead is close enough to start for a cancel to count as late; move shifts
        // the seeded visit too.
        move(yoga, LocalDateTime.now().plusHours(3).withNano(0));
        Activity main = launch();
        signIn(main);
        openClass(main, yoga);

        button(main, R.id.class_button).performClick();
        assertEquals(main.getString(R.string.class_late_cancel_warning_msg, "Yoga"), dialogTexts().get(1));
        press(DialogInterface.BUTTON_POSITIVE);
        busy(main);

        assertTrue(visitOf(yoga).get("lateCancelled").getAsBoolean());
    }

    @Test
    public void memberChecksInToABookedClassAboutToStart() throws Exception {
        JsonObject yoga = bookedClass(203);
        // Ten minutes before start, the detail offers "Check me in" on the book_multiple button.
        move(yoga, LocalDateTime.now().plusMinutes(10).withNano(0));
        Activity main = launch();
        signIn(main);
        openClass(main, yoga);
        Button checkIn = button(main, R.id.book_multiple);
        assertEquals("Check me in", checkIn.getText().toString());

        checkIn.performClick();
        busy(main);

        assertTrue(visitOf(yoga).get("signedIn").getAsBoolean());
        // The check-in button hides once the visit is signed in.
        assertEquals(View.GONE, checkIn.getVisibility());
        // once checked in, the booking is no longer the app's to cancel
        main.onBackPressed();
        busy(main);
        openClass(main, yoga);
        button(main, R.id.class_button).performClick();
        // The refusal is the studio's contact line followed by class_cancel_not_allowed, joined by
        // a newline.
        assertEquals("To cancel, please call us at +1 415 555 0123.\n" + main.getString(R.string.class_cancel_not_allowed), dialogTexts().get(1));
    }

    @Test
    public void liveEditGymOpensItsClassBoardInsteadOfBooking() throws Exception {
        // Overrides the @Before setting; it must come before launch() for the app to load it.
        settings().addProperty("enableLiveEdit", true);
        JsonObject spin = classAt(201, day(2, 10));
        Activity main = launch();
        signIn(main);
        openClass(main, spin);
        assertEquals("Live class board", button(main, R.id.class_button).getText().toString());

        button(main, R.id.class_button).performClick();
        busy(main);

        assertTrue(content(main) instanceof LiveEditFragment);
        String page = content(main).getArguments().getString("BrowserActivity.EXTRA_URL");
        // The board URL is the server's base URL, the live class board page and the class id; it
        // ends with the signed-in member's client id.
        assertTrue(page, page.startsWith(AppHost.server().url() + "app/pages/live-class-board?classId=" + spin.get("id").getAsInt()));
        assertTrue(page, page.endsWith("&clientId=100015"));
        assertNull(visitOf(spin));
    }

    @Test
    public void dayWithoutClassesShowsTheEmptySchedule() throws Exception {
        // With no classes at all, the schedule shows its empty view with the no_classes text.
        studio().add("classes", new JsonArray());
        Activity main = launch();

        View empty = content(main).getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(Arrays.asList(main.getString(R.string.no_classes)), texts(empty));
    }

    // ---- helpers

    static JsonObject studio() throws Exception {
        // The studio section of the shared state, which the app's requests read and change.
        return state().getAsJsonObject("studio");
    }

    /** A class of the schedule that the member has not booked (its last one), moved to start at the given time. */
    static JsonObject classAt(int scheduleId, LocalDateTime start) throws Exception {
        // Keeps the last class of the schedule in list order; if none matches, last stays null and
        // move throws a NullPointerException.
        JsonObject last = null;
        for (JsonElement e : studio().getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classScheduleId").getAsInt() == scheduleId) last = e.getAsJsonObject();
        }
        move(last, start);
        return last;
    }

    /** The class of the member's coming visit (seeded) of the schedule. */
    static JsonObject bookedClass(int scheduleId) throws Exception {
        for (JsonElement e : studio().getAsJsonArray("visits")) {
            JsonObject v = e.getAsJsonObject();
            // A visit with classId 0 is tied to no class and is skipped.
            JsonObject cls = v.get("classId").getAsInt() == 0 ? null : find("classes", v.get("classId").getAsInt());
            if (cls != null && cls.get("classScheduleId").getAsInt() == scheduleId
                    && LocalDateTime.parse(v.get("startDateTime").getAsString()).isAfter(LocalDateTime.now())) return cls;
        }
        // Fails the test when the seed has no future visit of that schedule.
        throw new AssertionError("no coming visit of " + scheduleId);
    }

    static JsonObject find(String list, int id) throws Exception {
        for (JsonElement e : studio().getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        // Null when no entry of that list has the id.
        return null;
    }

    static LocalDateTime at(JsonObject cls) {
        return LocalDateTime.parse(cls.get("startDateTime").getAsString());
    }

    static JsonObject waitlistEntry(JsonObject cls) throws Exception {
        for (JsonElement e : studio().getAsJsonArray("waitlistEntries")) {
            JsonObject w = e.getAsJsonObject();
            // Only entries for client 100015, the member signIn uses, are matched.
            if (w.get("clientId").getAsString().equals("100015") && w.get("classId").getAsInt() == cls.get("id").getAsInt()) return w;
        }
        return null;
    }

    /** Today plus days, at the hour. */
    static LocalDateTime day(int days, int hour) {
        // day(0, 0) is today's midnight, the earliest time the schedule lists.
        return LocalDate.now().plusDays(days).atTime(hour, 0);
    }

    /** Moves a class and the visits to it to start at the given time. */
    static void move(JsonObject cls, LocalDateTime start) throws Exception {
        // Keeps the class's length: a 9:00 to 10:00 class moved to 18:00 ends at 19:00.
        LocalDateTime end = start.plus(Duration.between(LocalDateTime.parse(cls.get("startDateTime").getAsString()),
                LocalDateTime.parse(cls.get("endDateTime").getAsString())));
        List<JsonObject> targets = new ArrayList<>();
        targets.add(cls);
        // Visits to the class are moved along with it, so visit times stay equal to the class
        // times that bookedClass and the app compare.
        for (JsonElement e : studio().getAsJsonArray("visits")) {
            if (e.getAsJsonObject().get("classId").getAsInt() == cls.get("id").getAsInt()) targets.add(e.getAsJsonObject());
        }
        for (JsonObject o : targets) {
            o.addProperty("startDateTime", start.format(AT));
            o.addProperty("endDateTime", end.format(AT));
        }
    }

    /** The member's visit to the class, or null. */
    static JsonObject visitOf(JsonObject cls) throws Exception {
        for (JsonElement e : studio().getAsJsonArray("visits")) {
            JsonObject v = e.getAsJsonObject();
            // Null when the member has no visit to that class; a visit's fields (unpaid,
            // lateCancelled, signedIn) show what the job did.
            if (v.get("clientId").getAsString().equals("100015") && v.get("classId").getAsInt() == cls.get("id").getAsInt()) return v;
        }
        return null;
    }

    static JsonObject settings() throws Exception {
        // Path in the state: app, first gym, its info, then its settings.
        return state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject()
                .getAsJsonObject("info").getAsJsonObject("settings");
    }

    static Button button(Activity main, int id) {
        // Looks only inside the current content fragment's view; the cast fails if the id is not a
        // Button.
        return (Button) content(main).getView().findViewById(id);
    }

    /** Signs in from the main screen's drawer ("Log in"). */
    static void signIn(Activity main) throws Exception {
        // Opens the drawer's login item, which starts the login screen that signInFor then drives.
        drawerClick(main, main.getString(R.string.menu_login));
        signInFor(main);
    }

    /**
     * The login screen the caller started: the member signs in there, and the caller gets its
     * result and comes back to the front, as Android does.
     */
    static void signInFor(Activity caller) throws Exception {
        // Plays the round trip Android makes for a result: pause the caller, run login, hand back
        // its result, then resume the caller.
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // The login intent is the last one the caller started; it is reused as the request so the
        // result matches it.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        instrumentation.callActivityOnPause(caller);
        Activity login = settle(AppHost.start(request));
        // Some entries show a sign_in button before the username and password form; it is pressed
        // only when present.
        if (login.findViewById(R.id.sign_in) != null) {
            login.findViewById(R.id.sign_in).performClick();
            settle(login);
        }
        ((EditText) login.findViewById(R.id.username)).setText("member");
        ((EditText) login.findViewById(R.id.password)).setText("Member2024");
        login.findViewById(R.id.login).performClick();
        // Login finishes itself when the sign-in succeeds; the result code and intent are read
        // only after that.
        waitFor(login::isFinishing);
        shadowOf(caller).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        instrumentation.callActivityOnResume(caller);
        busy(caller);
    }

    /** Runs the app until no progress dialog shows (the booking checks wait on a thread) and it is quiet. */
    static Activity busy(Activity main) throws Exception {
        // Waits both before and after settling, because settling can run tasks that show a new
        // progress dialog.
        waitFor(BookingJobsTest::noProgress);
        Activity shown = settle(main);
        waitFor(BookingJobsTest::noProgress);
        return shown;
    }

    static boolean noProgress() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Only a progress dialog still showing counts as busy; dismissed ones stay in the
            // shown list.
            if (shown instanceof ProgressDialog && shown.isShowing()) return false;
        }
        return true;
    }

    /** The dialog on top (the newest one still showing). */
    static Dialog dialog() {
        // Walks the shown dialogs from the newest back, skipping closed ones; null when none is
        // showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** Taps a row of the recurring booking's list; it opens its dialog. */
    static void openRow(Activity main, ListView rows, int row) throws Exception {
        // getView builds a fresh row, so this works even when the list has no laid-out children.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        settle(main);
    }

    /** Turns the shown date picker's day wheel to the date and confirms it. */
    static void pickDate(Activity main, LocalDate date) throws Exception {
        DatePickerDialogFragment2 picker = (DatePickerDialogFragment2) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("dialogFragment");
        // The picker's month is 0-based, hence the + 1.
        LocalDate shown = LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDay());
        // the wheel reports its turn as a change of value
        picker.onValueChange((NumberPicker) picker.getDialog().findViewById(R.id.day), 15, 15 + (int) (date.toEpochDay() - shown.toEpochDay()));
        // The picker's neutral button confirms the date.
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(main);
    }

    /** The first view of the type in the tree. */
    static <T extends View> T first(View root, Class<T> type) {
        // Depth-first: the root itself, then each child's subtree in order, so the first match in
        // tree order wins; null if none.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A tap on the view, and the screen redrawn after it. */
    static void tap(View view) {
        view.performClick();
        // Running the main looper's queued tasks redraws what the click changed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int which) throws Exception {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the row of the class (or workshop) in the schedule shown. */
    static int position(Activity main, JsonObject cls) {
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) ((RecyclerListFragment) content(main)).getAdapter2();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            // Class rows hold a ClassTypeObject and workshop rows a ClassSchedule; header items
            // give null and never match.
            Integer id = item instanceof ClassTypeObject ? ((ClassTypeObject) item).getId()
                    : item instanceof ClassSchedule ? ((ClassSchedule) item).getId() : null;
            if (id != null && id == cls.get("id").getAsInt()) return i;
        }
        // Fails when the class is not in the shown, possibly filtered, list.
        throw new AssertionError(cls.get("id") + " is not listed");
    }

    /** The action bar's filter button, then "Filter by staff" in its menu. */
    static void openStaffFilter(Activity main) throws Exception {
        ((ActionBarCustomViewHost) main).getActionBarCustomView().findViewById(R.id.schedule_filter).performClick();
        settle(main);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(menu instanceof ListView)) menu = ((ViewGroup) menu).getChildAt(0);
        // The menu must offer only the staff filter, which is item 0.
        assertEquals(Arrays.asList(main.getString(R.string.filter_staff_title)), texts(menu));
        ((ListView) menu).performItemClick(((ListView) menu).getChildAt(0), 0, 0);
        settle(main);
    }

    /** Taps the class's row in the schedule and waits for its detail. */
    static void openClass(Activity main, JsonObject cls) throws Exception {
        RecyclerListFragment schedule = (RecyclerListFragment) content(main);
        // Lays out and clicks the class's row, then waits for the detail to load.
        row(schedule, position(main, cls)).performClick();
        busy(main);
    }

    /** What a schedule row shows, but its arrow. */
    static List<String> rowTexts(RecyclerListFragment list, int position) {
        View row = row(list, position);
        List<String> shown = texts(row);
        // removeAll drops every text equal to one of the arrow's, wherever it appears in the row.
        shown.removeAll(texts(row.findViewById(R.id.row_arrow)));
        return shown;
    }

    /** The list's row at the position, laid out on screen. */
    static View row(RecyclerListFragment list, int position) {
        RecyclerView view = list.getRecyclerView();
        // The RecyclerView only binds rows it has laid out, so it is scrolled there and measured
        // at a fixed 480x800 first; without this the holder is null.
        view.scrollToPosition(position);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }
}
