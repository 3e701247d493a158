/*
 * Robolectric tests that drive the app's appointment screens against a server state held as JSON,
 * reached through state(). They go from the drawer's personal training tab to the type list and
 * the slot list, which is split into day sections and loaded one 14-day window at a time. From
 * there they cover the detail screen with its time picker and notes, booking (also as a guest and
 * through paid checkout), the server's refusals, the member's appointment list, and cancelling,
 * including late cancels. Helpers add appointments and visits to the studio's JSON arrays before
 * or during a test, and then read those arrays back to check what the app sent. Session type 22 is
 * the assessment and 21 is personal training; bookings land as client "100015".
 */
package com.weldaza.fma;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.adapters.SectionedAdapter;
import com.weldaza.fma.views.fragments.AppointmentDetailFragment;
import com.weldaza.fma.views.fragments.RecyclerListFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointmentItemsFragment;
import com.weldaza.fma.views.widgets.calendarview.CalendarAdapter;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Appointments: the types and their free slots, booking, my appointments, cancelling. */
public class AppointmentJobsTest extends AppTest {
    /** Session type 22: 30 minutes, free; Sam Patel weekdays 9-13, Maya Chen daily 13-17. */
    private static final String ASSESSMENT = "Free fitness assessment";
    /**
     * The drawer entry's label, and also the name of the second appointment type.
     */
    private static final String TAB = "Personal training";
    /**
     * Same pattern as serverTime(), so strings built from LocalDateTime and from Date compare
     * equal.
     */
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    @Test
    public void theTabListsTheTypesAndATypeItsSlotsDayByDayWindowAfterWindow() throws Exception {
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, TAB);
        settle(main);
        List<String> types = texts(content(main).getView());
        // The tab lists the upper-cased heading as well as both type names.
        assertTrue(types.toString(), types.containsAll(java.util.Arrays.asList("PERSONAL TRAINING", "Personal training", ASSESSMENT)));

        ScheduleAppointmentItemsFragment slots = openType(main, ASSESSMENT);
        // one section a day from today, appointmentsDaysAhead (14) of them
        List<String> sections = sections(slots);
        assertEquals(14, sections.size());
        assertEquals(day(0), sections.get(0));
        assertEquals(day(13), sections.get(13));
        // the free windows cut into 30-minute slots, in their day's section, by time then staff
        ScheduleItem previous = null;
        String section = null;
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) slots.getAdapter2();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            Object item = adapter.getItem(p);
            if (item instanceof String) {
                section = (String) item;
                continue;
            }
            ScheduleItem slot = (ScheduleItem) item;
            // Each slot is exactly one session length, 30 minutes in milliseconds.
            assertEquals(30 * 60000L, slot.getEndDateTime().getTime() - slot.getStartDateTime().getTime());
            assertEquals(section, format(slot.getStartDateTime()));
            // Slots are ordered by start time, and slots with the same start are ordered by staff
            // name, alphabetically.
            assertTrue(previous == null || previous.getStartDateTime().before(slot.getStartDateTime())
                    || previous.getStartDateTime().equals(slot.getStartDateTime())
                    && previous.getStaff().getName().compareTo(slot.getStaff().getName()) <= 0);
            previous = slot;
        }
        // Maya Chen's window of the last day, 13:00-17:00, is eight slots
        List<String> lastDay = new ArrayList<>();
        for (ScheduleItem slot : items(slots, ScheduleItem.class)) {
            if (format(slot.getStartDateTime()).equals(day(13)) && "Maya Chen".equals(slot.getStaff().getName())) {
                lastDay.add(new SimpleDateFormat("HH:mm").format(slot.getStartDateTime()));
            }
        }
        // Eight half-hour starts fill 13:00 to 17:00, and the last slot ends at 17:00.
        assertEquals("[13:00, 13:30, 14:00, 14:30, 15:00, 15:30, 16:00, 16:30]", lastDay.toString());

        // scrolling to the end loads the next window after it
        RecyclerView list = slots.getRecyclerView();
        // Scrolling to the last row and laying out makes the list bind it, which starts the next
        // load; 28 sections means a second 14-day window was appended.
        list.scrollToPosition(adapter.getItemCount() - 1);
        layout(list);
        settle(main);
        waitFor(() -> sections(slots).size() == 28);
        assertEquals(day(14), sections(slots).get(14));
        assertEquals(day(27), sections(slots).get(27));
    }

    @Test
    public void pickingADayStartsTheWindowThereAndTheStaffFilterKeepsTheChosenStaff() throws Exception {
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, TAB);
        settle(main);
        ScheduleAppointmentItemsFragment slots = openType(main, ASSESSMENT);

        // The calendar button in the action bar opens the day picker dialog.
        main.getActionBarCustomView().findViewById(R.id.schedule_calendar).performClick();
        settle(main);
        pickDay(AppHost.shownDialog(), 3);
        // After the pick, the list restarts with day 3 as its first section and still spans 14
        // days.
        waitFor(() -> day(3).equals(sections(slots).get(0)));
        assertEquals(14, sections(slots).size());

        main.getActionBarCustomView().findViewById(R.id.schedule_filter).performClick();
        settle(main);
        Dialog dialog = AppHost.shownDialog();
        ListView staff = (ListView) dialog.findViewById(R.id.staffListView);
        layout(staff);
        // The staff names appear in the order the server returns them.
        assertEquals("[Sam Patel, Maya Chen, Chris Novak]", texts(staff).toString());
        // Tapping the first and third rows (Sam Patel, Chris Novak) leaves only Maya Chen, as the
        // checks below require.
        staff.getChildAt(0).performClick();
        staff.getChildAt(2).performClick();
        AppHost.answer(dialog);
        // the filter reloads from today with Maya Chen's slots only
        waitFor(() -> day(0).equals(sections(slots).get(0)));
        List<ScheduleItem> maya = items(slots, ScheduleItem.class);
        // Guards against the loop passing with no slots at all.
        assertFalse(maya.isEmpty());
        for (ScheduleItem slot : maya) {
            assertEquals("Maya Chen", slot.getStaff().getName());
        }
    }

    @Test
    public void aMemberBooksASlotAtAPickedTimeWithNotesInAFreeResource() throws Exception {
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, TAB);
        settle(main);
        // Opens the first slot from tomorrow on, so the chosen time is always in the future.
        ScheduleItem slot = tapSlot(main, openType(main, ASSESSMENT), 1);
        AppointmentDetailFragment detail = (AppointmentDetailFragment) content(main);
        assertTrue(texts(detail.getView()).contains("Book appointment"));

        ListView cells = (ListView) detail.getView().findViewById(android.R.id.list);
        // Row 1 of the detail list opens the start-time picker.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        settle(main);
        Dialog picker = AppHost.shownDialog();
        ((NumberPicker) picker.findViewById(R.id.wheel)).setValue(1);
        AppHost.answer(picker);
        settle(main);
        Date start = new Date(slot.getStartDateTime().getTime() + 15 * 60000L);
        // The new time is shown in the device's short time format.
        assertTrue(texts(detail.getView()).contains(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(start)));
        // Row 3 opens the notes dialog, and its first text field receives the note.
        cells.performItemClick(cells.getChildAt(3), 3, 3);
        settle(main);
        Dialog notes = AppHost.shownDialog();
        List<EditText> fields = new ArrayList<>();
        collect(notes.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText("Knee injury last year");
        AppHost.answer(notes);
        settle(main);

        // room A is taken then by another client's session: the server offers the desk
        JsonObject other = appointment(9001, "100002", 22, LocalDateTime.parse(serverTime(start)));
        // Staff 14 rather than the default 13, so this appointment only blocks resource 31 at that
        // time.
        other.addProperty("staffId", 14);
        studio("appointments").add(other);

        List<String> shown = book(detail);
        assertTrue(shown.toString(), shown.contains("Your appointment for " + ASSESSMENT + " is booked."));
        JsonArray appointments = studio("appointments");
        // The new booking is appended after the blocking one, at index 1.
        assertEquals(2, appointments.size());
        JsonObject booked = appointments.get(1).getAsJsonObject();
        assertEquals("100015", booked.get("clientId").getAsString());
        assertEquals(slot.getStaff().getId().longValue(), booked.get("staffId").getAsLong());
        assertEquals(22, booked.get("sessionTypeId").getAsInt());
        // Resource 33 is booked in place of the busy 31.
        assertEquals(33, booked.get("resourceId").getAsInt());
        // The start keeps the picked 15-minute offset, written in the server's format.
        assertEquals(serverTime(start), booked.get("startDateTime").getAsString());
        assertEquals("Knee injury last year", booked.get("notes").getAsString());
        assertEquals("Booked", booked.get("status").getAsString());
        // The server creates a visit for the booking, reached through its visitId.
        assertNotNull(visit(booked.get("visitId").getAsLong()));

        // Close leaves for the root screen and offers to share the appointment
        ((android.app.AlertDialog) AppHost.shownDialog()).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.content.Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        settle(main);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aGuestSignsInFirstAndTheRequestGoesOn() throws Exception {
        // Turning off direct confirmation changes the button to "Request appointment".
        gym().getAsJsonObject("locationSettings").addProperty("apptDirectConfirm", false);
        MainNavigationActivity main = (MainNavigationActivity) launch();
        drawerClick(main, TAB);
        settle(main);
        ScheduleAppointmentItemsFragment slots = openType(main, ASSESSMENT);
        // Guests get no staff filter button.
        assertEquals(View.GONE, main.getActionBarCustomView().findViewById(R.id.schedule_filter).getVisibility());
        tapSlot(main, slots, 1);
        AppointmentDetailFragment detail = (AppointmentDetailFragment) content(main);
        android.widget.Button button = (android.widget.Button) detail.getView().findViewById(R.id.appointment_button);
        assertEquals("Request appointment", button.getText().toString());
        button.performClick();
        // Sign-in runs from the booking tap, and the booking goes on without a second tap.
        signInStarted(main);
        waitFor(() -> AppHost.shownDialog() != null && !(AppHost.shownDialog() instanceof ProgressDialog));
        assertTrue(texts(AppHost.shownDialog().getWindow().getDecorView()).contains("Your appointment for " + ASSESSMENT + " is booked."));
        assertEquals("100015", studio("appointments").get(0).getAsJsonObject().get("clientId").getAsString());
    }

    @Test
    public void aTypeThatNeedsPaymentIsBoughtAtCheckoutAndTheBookingGoesOnAfter() throws Exception {
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, TAB);
        settle(main);
        // The personal training type needs payment, so the booking tap opens another activity and
        // nothing is booked yet.
        tapSlot(main, openType(main, "Personal training"), 1);
        content(main).getView().findViewById(R.id.appointment_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(0, studio("appointments").size());
        // the server asks for payment: the type's pricing options, then checkout with a stored card
        Activity services = settle(main);
        click(services, "Personal training session");
        Activity checkout = settle(services);
        click(checkout, "Add a payment method");
        Activity cards = settle(checkout);
        click(cards, "Card ending in 4242");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        cards.findViewById(R.id.done).performClick();
        waitFor(cards::isFinishing);
        // Robolectric does not deliver activity results on its own, so the card list's result is
        // handed to checkout by hand.
        shadowOf(checkout).receiveResult(cards.getIntent(), shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        settle(checkout);
        checkout.findViewById(R.id.button_checkout).performClick();
        backToMain(main);
        // the checkout success note dismisses itself and the booking runs again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        waitFor(() -> AppHost.shownDialog() != null && texts(AppHost.shownDialog().getWindow().getDecorView())
                .contains("Your appointment for Personal training is booked."));
        JsonObject booked = studio("appointments").get(0).getAsJsonObject();
        assertEquals(21, booked.get("sessionTypeId").getAsInt());
        JsonObject visit = visit(booked.get("visitId").getAsLong());
        // The booked visit is paid and tied to the service bought at checkout.
        assertFalse(visit.get("unpaid").getAsBoolean());
        assertTrue(visit.get("clientServiceId").getAsInt() != 0);
    }

    @Test
    public void theServersRefusalsAreShownAndNothingIsBooked() throws Exception {
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, TAB);
        settle(main);
        ScheduleItem slot = tapSlot(main, openType(main, ASSESSMENT), 1);
        AppointmentDetailFragment detail = (AppointmentDetailFragment) content(main);
        // another client has taken the staff member's time meanwhile
        JsonObject taken = appointment(9001, "100002", 22, LocalDateTime.parse(serverTime(slot.getStartDateTime())));
        taken.addProperty("staffId", slot.getStaff().getId());
        studio("appointments").add(taken);
        assertTrue(book(detail).contains("This time is no longer available. Please pick another."));
        // Closes the refusal dialog so the next book() waits for a new one.
        AppHost.answer(AppHost.shownDialog());
        // no resource is free
        studio("appointments").remove(taken);
        state().getAsJsonObject("studio").add("resources", new JsonArray());
        assertTrue(book(detail).contains("Your appointment for " + ASSESSMENT
                + " could not be booked: No resource is free for " + ASSESSMENT + " at that time."));
        assertEquals(0, studio("appointments").size());
    }

    @Test
    public void myAppointmentsListTheUpcomingOnesAndEachOpensItsDetail() throws Exception {
        // Both appointments belong to the member; their visits get ids 9002 and 9004.
        booked(appointment(9001, "100015", 22, LocalDateTime.now().plusDays(3).withHour(14).withMinute(0)));
        booked(appointment(9003, "100015", 21, LocalDateTime.now().plusDays(4).withHour(15).withMinute(0)));
        // The second appointment and its visit are marked late-cancelled, which should hide it.
        studio("appointments").get(1).getAsJsonObject().addProperty("status", "LateCancelled");
        visit(9004).addProperty("lateCancelled", true);
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, main.getString(R.string.menu_my_appointments));
        settle(main);
        // the late-cancelled appointment and the class visits are left out
        List<Visit> rows = items((RecyclerListFragment) content(main), Visit.class);
        assertEquals(1, rows.size());
        assertEquals(ASSESSMENT, rows.get(0).getName());

        AppointmentDetailFragment detail = (AppointmentDetailFragment) tapRow(main, ASSESSMENT);
        List<String> shown = texts(detail.getView());
        // 2:00 PM and 2:30 PM are the 14:00 start and its 30-minute end.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Harbor Fitness Downtown", "2:00 PM", "2:30 PM",
                "Cancel appointment")));
    }

    @Test
    public void cancellingOutsideTheWindowFreesTheAppointment() throws Exception {
        booked(appointment(9001, "100015", 22, LocalDateTime.now().plusDays(3).withHour(14).withMinute(0)));
        // A fake Calendar provider is registered under the real authority, so the app's deletes
        // reach it.
        NavigationJobsTest.DeviceCalendar calendar = Robolectric.setupContentProvider(NavigationJobsTest.DeviceCalendar.class, CalendarContract.AUTHORITY);
        // Calendar permission is granted so the cancel path removes the appointment from the
        // device calendar.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, main.getString(R.string.menu_my_appointments));
        settle(main);
        AppointmentDetailFragment detail = (AppointmentDetailFragment) tapRow(main, ASSESSMENT);

        assertTrue(cancel(detail).contains("Cancel your appointment for " + ASSESSMENT + "?"));
        // with calendar access the appointment is taken out of the device's calendar
        assertTrue(confirm().contains(main.getString(R.string.calendar_events_removed)));
        assertEquals(0, calendar.events.size());
        // The recorded delete carries the assessment's title first.
        assertEquals(ASSESSMENT, calendar.deleted.get(0)[0]);
        assertTrue(confirm().contains("Your appointment was cancelled."));
        assertEquals("Cancelled", studio("appointments").get(0).getAsJsonObject().get("status").getAsString());
        // The cancelled appointment's visit is removed from the server state.
        assertEquals(null, visit(9002));
    }

    @Test
    public void insideTheWindowTheCancelIsLateAfterAWarningAlsoWhenTheServerFindsItSo() throws Exception {
        // Three hours ahead falls inside the late-cancel window, so the warning comes first.
        booked(appointment(9001, "100015", 22, LocalDateTime.now().plusHours(3)));
        booked(appointment(9003, "100015", 21, LocalDateTime.now().plusDays(3)));
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, main.getString(R.string.menu_my_appointments));
        settle(main);
        String warning = "Cancelling %s now is a late cancel. Cancel anyway?";

        AppointmentDetailFragment detail = (AppointmentDetailFragment) tapRow(main, ASSESSMENT);
        assertTrue(cancel(detail).contains(String.format(warning, ASSESSMENT)));
        confirm();
        // The late cancel goes through and flags the visit as well.
        assertEquals("LateCancelled", studio("appointments").get(0).getAsJsonObject().get("status").getAsString());
        assertTrue(visit(9002).get("lateCancelled").getAsBoolean());

        // cancellable on time when opened; the window then grows, the server refuses, and the app asks again
        AppHost.answer(AppHost.shownDialog());
        settle(main);
        detail = (AppointmentDetailFragment) tapRow(main, "Personal training");
        // The window grows only after the detail has opened, so the app's own check still sees an
        // on-time cancel.
        studio("programs").get(2).getAsJsonObject().addProperty("cancelOffset", 100);
        assertTrue(cancel(detail).contains("Cancel your appointment for Personal training?"));
        assertTrue(confirm().contains(String.format(warning, "Personal training")));
        confirm();
        assertEquals("LateCancelled", studio("appointments").get(1).getAsJsonObject().get("status").getAsString());
    }

    // ---- helpers

    /** Taps the shown list's row that shows the text; returns the content it opens. */
    private static Fragment tapRow(MainNavigationActivity main, String text) throws Exception {
        // Only rows that are currently laid out are searched.
        RecyclerView list = (RecyclerView) content(main).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row showing the text is clicked, not just the first.
            if (texts(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        }
        settle(main);
        return content(main);
    }

    /** Taps the type's row on the appointments tab and waits for its slots. */
    private static ScheduleAppointmentItemsFragment openType(MainNavigationActivity main, String type) throws Exception {
        ScheduleAppointmentItemsFragment slots = (ScheduleAppointmentItemsFragment) tapRow(main, type);
        // Waits for the first page of slots before the caller reads the adapter.
        waitFor(() -> slots.getAdapter2() != null && slots.getAdapter2().getItemCount() > 0);
        settle(main);
        return slots;
    }

    /** Scrolls to the first slot from the day (days from today) on and taps it. */
    private static ScheduleItem tapSlot(MainNavigationActivity main, RecyclerListFragment slots, int days) throws Exception {
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) slots.getAdapter2();
        RecyclerView list = slots.getRecyclerView();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            Object item = adapter.getItem(p);
            // Takes the first slot that starts at or after midnight, the given number of days from
            // today.
            if (item instanceof ScheduleItem && !((ScheduleItem) item).getStartDateTime().before(midnight(days))) {
                ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(p, 0);
                layout(list);
                list.findViewHolderForAdapterPosition(p).itemView.performClick();
                settle(main);
                // Waits until any loading dialog is gone before the detail is read.
                waitFor(() -> AppHost.shownDialog() == null);
                return (ScheduleItem) item;
            }
        }
        throw new AssertionError("no slot " + days + " days ahead");
    }

    /** Taps the book button and waits for the answer's dialog; returns its texts. */
    private static List<String> book(AppointmentDetailFragment detail) throws Exception {
        detail.getView().findViewById(R.id.appointment_button).performClick();
        // Skips the progress dialog and returns the server answer's dialog.
        waitFor(() -> AppHost.shownDialog() != null && !(AppHost.shownDialog() instanceof ProgressDialog));
        return texts(AppHost.shownDialog().getWindow().getDecorView());
    }

    /** Taps the cancel button; returns the texts of the confirmation it asks. */
    private static List<String> cancel(AppointmentDetailFragment detail) throws Exception {
        detail.getView().findViewById(R.id.appointment_button).performClick();
        // The confirmation is a local dialog, so idling the main looper is enough.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return texts(AppHost.shownDialog().getWindow().getDecorView());
    }

    /** Answers yes to the shown question and waits for the next dialog (not a progress one); returns its texts. */
    private static List<String> confirm() throws Exception {
        Dialog question = AppHost.shownDialog();
        AppHost.answer(question);
        // Waits for a new, non-progress dialog, so the question still on screen does not count.
        waitFor(() -> AppHost.shownDialog() != null && AppHost.shownDialog() != question
                && !(AppHost.shownDialog() instanceof ProgressDialog));
        return texts(AppHost.shownDialog().getWindow().getDecorView());
    }

    /** Returns from checkout to the main screen as its CLEAR_TOP|SINGLE_TOP intent does. */
    private static void backToMain(MainNavigationActivity main) throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Polls in 100 ms steps until checkout starts its next activity.
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Robolectric does not relaunch a single-top activity on its own, so pause, the new intent
        // and resume are replayed by hand.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnNewIntent(main, shadowOf(app).getNextStartedActivity());
        // performResume is not public API, so it is called through reflection.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
        settle(main);
    }

    /** Clicks the clickable view around the text. */
    private static void click(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            // Only visible views whose trimmed text matches exactly are considered.
            if (view.isShown() && text.equals(view.getText().toString().trim())) {
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                return;
            }
        }
        throw new AssertionError(texts(activity) + " lacks " + text);
    }

    /** Picks the day (days from today) on the shown calendar dialog. */
    private static void pickDay(Dialog calendar, int days) {
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_YEAR, days);
        List<GridView> grids = new ArrayList<>();
        collect(calendar.getWindow().getDecorView(), GridView.class, grids);
        for (GridView grid : grids) {
            CalendarAdapter adapter = (CalendarAdapter) grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Calendar cell = adapter.getCell(i).getDate();
                // Cells are matched on year and day of year; cells with no date are skipped.
                if (cell != null && cell.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                        && cell.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)) {
                    grid.performItemClick(null, i, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no calendar cell for " + target.getTime());
    }

    /** The adapter's rows of the type (section titles are strings). */
    private static <T> List<T> items(RecyclerListFragment fragment, Class<T> type) {
        List<T> out = new ArrayList<>();
        SectionedAdapter<?> adapter = (SectionedAdapter<?>) fragment.getAdapter2();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            // Heading rows are Strings and slot rows are ScheduleItems, so filtering by class
            // splits them.
            if (type.isInstance(adapter.getItem(p))) out.add(type.cast(adapter.getItem(p)));
        }
        return out;
    }

    private static List<String> sections(RecyclerListFragment slots) {
        return items(slots, String.class);
    }

    private static void layout(View view) {
        // Measures and lays out again at the current size, so a scroll takes effect without a real
        // frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static Date midnight(int days) {
        // Uses the local time zone, days from today.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** A day's section title as the slots list writes it. */
    private static String day(int days) {
        return format(midnight(days));
    }

    private static String format(Date date) {
        // Weekday name, a slash, month name and two-digit day, in the default locale and
        // upper-cased.
        return new SimpleDateFormat("EEEE / MMMM dd").format(date).toUpperCase();
    }

    private static String serverTime(Date date) {
        // Local time with seconds and no zone, the same shape as SERVER_TIME.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> void collect(View view, Class<V> type, List<V> out) {
        // Depth-first, and the root view itself is included.
        if (type.isInstance(view)) out.add((V) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** An appointment of the session type (staff 13, room A) in the server's shape; its visit gets id + 1. */
    private static JsonObject appointment(int id, String clientId, int sessionType, LocalDateTime start) {
        JsonObject appointment = new JsonObject();
        appointment.addProperty("id", id);
        appointment.addProperty("clientId", clientId);
        appointment.addProperty("staffId", 13);
        appointment.addProperty("locationId", 1);
        appointment.addProperty("sessionTypeId", sessionType);
        appointment.addProperty("resourceId", 31);
        // Seconds and nanos are dropped so start and end fall on whole minutes; the end is always
        // 30 minutes later.
        appointment.addProperty("startDateTime", start.withSecond(0).withNano(0).format(SERVER_TIME));
        appointment.addProperty("endDateTime", start.withSecond(0).withNano(0).plusMinutes(30).format(SERVER_TIME));
        appointment.addProperty("notes", "Bring shoes");
        appointment.addProperty("status", "Booked");
        appointment.addProperty("visitId", id + 1);
        return appointment;
    }

    /** Puts the member's appointment and its visit into the server's state. */
    private static void booked(JsonObject appointment) throws Exception {
        studio("appointments").add(appointment);
        JsonObject visit = new JsonObject();
        visit.add("id", appointment.get("visitId"));
        visit.add("clientId", appointment.get("clientId"));
        visit.addProperty("classId", 0);
        visit.add("appointmentId", appointment.get("id"));
        // The visit name follows the session type: 22 gives the assessment, any other type gives
        // personal training.
        visit.addProperty("name", appointment.get("sessionTypeId").getAsInt() == 22 ? ASSESSMENT : "Personal training");
        visit.add("startDateTime", appointment.get("startDateTime"));
        visit.add("endDateTime", appointment.get("endDateTime"));
        visit.addProperty("locationId", 1);
        visit.addProperty("staffId", 13);
        visit.addProperty("programId", 3);
        visit.addProperty("clientServiceId", 0);
        // Each of these flags starts false; tests set them later where needed.
        for (String flag : new String[]{"unpaid", "signedIn", "lateCancelled"}) visit.addProperty(flag, false);
        visit.addProperty("confirmed", true);
        studio("visits").add(visit);
    }

    private static JsonObject gym() throws Exception {
        // The info object of the first gym in the app state.
        return state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject().getAsJsonObject("info");
    }

    private static JsonArray studio(String key) throws Exception {
        return state().getAsJsonObject("studio").getAsJsonArray(key);
    }

    private static JsonObject visit(long id) throws Exception {
        for (JsonElement e : studio("visits")) {
            // Returns null when no visit has the id, which the cancel test relies on.
            if (e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        }
        return null;
    }
}
