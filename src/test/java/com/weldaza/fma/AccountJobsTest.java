/*
 * Robolectric tests that drive the account screens as a user would, by setting fields, clicking
 * views and answering dialogs, then check both the screens and the server state returned by
 * state(). Most tests launch the main screen, sign in or create an account through the login
 * activity, and hand that activity's result back to the main screen. The static helpers below are
 * shared. Screen helpers navigate, field and dialog helpers act on the shown views and idle the
 * main looper, and the state helpers look up logins and visits in the state JSON.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mindbodyonline.data.services.UserSession;
import com.weldaza.fma.domain.view.BaseAccountDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountResult;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.LiabilitySignatureActivity;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.fma.views.fragments.MyAccountFragment;
import com.weldaza.fma.views.fragments.ScheduleClassDetailFragment;
import com.weldaza.fma.views.fragments.UpdateCreditCardFragment;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.weldaza.fma.BookingJobsTest.busy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account: create one, activate it, fill in the profile, sign the waiver, the account gate before booking. */
public class AccountJobsTest extends AppTest {

    /**
     * Walks both steps of account creation: an invalid e-mail keeps the form on step one, a valid
     * one reveals the rest and locks the e-mail, and each validation rule is checked before the
     * account is made, signed in and given a completed profile.
     */
    @Test
    public void createAnAccountInTwoStepsAndFillInItsProfile() throws Exception {
        Activity main = launchMain();
        Activity auth = openMenu(main, R.string.menu_login);
        auth.findViewById(R.id.create_account).performClick();
        settle(auth);
        EditText email = (EditText) auth.findViewById(R.id.email);
        email.setText("not-an-email");
        auth.findViewById(R.id.button_next).performClick();
        // Validation errors are read from the TextInputLayout wrapping each field, not from the
        // EditText.
        assertEquals(auth.getString(R.string.create_account_email_validation_error), error(auth, R.id.container_email));
        assertFalse(auth.findViewById(R.id.first_name).isShown());

        email.setText("pat.new@example.com");
        auth.findViewById(R.id.button_next).performClick();
        settle(auth);
        assertTrue(auth.findViewById(R.id.first_name).isShown());
        assertFalse(email.isEnabled());

        text(auth, R.id.password, "abc");
        auth.findViewById(R.id.button_next).performClick();
        // One press reports every failing field at once: the short password and the still-empty
        // first name.
        assertEquals(auth.getString(R.string.password_validation_length, 6), error(auth, R.id.container_password));
        assertEquals(auth.getString(R.string.generic_validation_error), error(auth, R.id.container_first_name));
        text(auth, R.id.password, "Pat2025x");
        text(auth, R.id.verify_password, "Pat2025y");
        auth.findViewById(R.id.button_next).performClick();
        assertEquals(auth.getString(R.string.password_validation_mismatch), error(auth, R.id.container_password_confirmation));
        // No dialog is shown yet, so the mismatch stopped the request before anything was created.
        assertNull(AppHost.shownDialog());

        text(auth, R.id.verify_password, "Pat2025x");
        text(auth, R.id.first_name, "Pat");
        text(auth, R.id.last_name, "Newman");
        ((Spinner) auth.findViewById(R.id.gender)).setSelection(1);
        auth.findViewById(R.id.button_next).performClick();
        settle(auth);

        assertEquals(auth.getString(R.string.profile_create_account_success), dialogTexts().get(1));
        JsonObject created = user("pat.new@example.com");
        assertEquals("Newman", created.get("lastName").getAsString());
        assertEquals("Male", created.get("gender").getAsString());
        // The country was never touched and is saved as United States.
        assertEquals("United States", created.get("country").getAsString());
        // The success dialog must be answered before the login screen finishes with RESULT_OK and
        // the session holds the new user's id.
        answer();
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(created.get("id").getAsInt(), UserSession.getToken().getUserId());

        // the new account, with no studio client yet, opens its profile and saves it
        shadowOf(main).receiveResult(auth.getIntent(), Activity.RESULT_OK, null);
        // Lets the main screen react to the login before the account menu is opened.
        settle(main);
        openMenu(main, R.string.menu_my_account);
        main.findViewById(R.id.profile_edit).performClick();
        settle(main);
        ((EditText) field(main, CreateAccountResult.AddressLine1).getWidget()).setText("12 Harbor Way");
        ((EditText) field(main, CreateAccountResult.City).getWidget()).setText("San Diego");
        // The state is chosen by its name but stored as its code, and the ten phone digits are
        // stored formatted.
        select((Spinner) field(main, CreateAccountResult.State).getWidget(), "California");
        ((EditText) field(main, CreateAccountResult.MobilePhone).getWidget()).setText("6195550142");
        saveWithBirthYear(main, 1992);
        created = user("pat.new@example.com");
        assertEquals(Arrays.asList("12 Harbor Way", "San Diego", "CA", "(619) 555-0142"), Arrays.asList(created.get("address").getAsString(),
                created.get("city").getAsString(), created.get("state").getAsString(), created.get("mobilePhone").getAsString()));
    }

    /**
     * Entering an e-mail that already has a login offers to sign in instead; accepting opens the
     * login form with that e-mail as the user name, and no login is added.
     */
    @Test
    public void aRegisteredEmailOffersTheSignInPrefilled() throws Exception {
        Activity auth = openMenu(launchMain(), R.string.menu_login);
        auth.findViewById(R.id.create_account).performClick();
        settle(auth);
        ((EditText) auth.findViewById(R.id.email)).setText("member@harborfitness.example");
        auth.findViewById(R.id.button_next).performClick();
        settle(auth);
        assertEquals(auth.getString(R.string.account_exists_sign_in_message), dialogTexts().get(1));

        AppHost.answer(AppHost.shownDialog());
        settle(auth);

        assertEquals("member@harborfitness.example", ((EditText) auth.findViewById(R.id.username)).getText().toString());
        // The user list still holds its three logins, so nothing was created.
        assertEquals(3, state().getAsJsonArray("users").size());
    }

    /**
     * A login whose account is not yet activated gets a resend button under Buy services; pressing
     * it mails the activation to that login's e-mail address.
     */
    @Test
    public void anUnverifiedUserAsksForTheActivationMailAgain() throws Exception {
        Activity main = launchMain();
        signInFromMain(main, "new.member", "Welcome2024");

        openMenu(main, R.string.menu_buy_services);
        main.findViewById(R.id.resend_activation).performClick();
        settle(main);

        assertEquals(main.getString(R.string.send_activation_sent, "new.member"), dialogTexts().get(0));
        // Only the first mail in the outbox is checked.
        JsonObject mail = state().getAsJsonObject("sdk").getAsJsonArray("outbox").get(0).getAsJsonObject();
        assertEquals("new.member@harborfitness.example", mail.get("to").getAsString());
    }

    /**
     * Profile changes go to both the studio client record and the login; the country is stored as
     * a code, the province list follows it, and picking only the birth year keeps the stored month
     * and day.
     */
    @Test
    public void editMyProfileSavesToTheStudioAndTheLogin() throws Exception {
        Activity main = openProfile();
        ((EditText) field(main, CreateAccountResult.City).getWidget()).setText("La Jolla");
        select((Spinner) field(main, CreateAccountResult.Country).getWidget(), "Canada");
        // Changing the country reloads the State spinner, so the main looper must run before a
        // province can be picked.
        settle(main);
        // the provinces follow the country
        select((Spinner) field(main, CreateAccountResult.State).getWidget(), "Ontario");
        saveWithBirthYear(main, 1991);

        JsonObject client = state().getAsJsonObject("studio").getAsJsonArray("clients").get(0).getAsJsonObject();
        assertEquals("La Jolla", client.get("city").getAsString());
        assertEquals("ON", client.get("state").getAsString());
        assertEquals("CA", client.get("country").getAsString());
        assertEquals("1991-04-12T00:00:00", client.get("birthDate").getAsString());
        assertEquals("La Jolla", user("member").get("city").getAsString());
        answer();
        // After the success dialog is answered, the screen goes back to My account.
        assertTrue(content(main) instanceof MyAccountFragment);
    }

    /**
     * Checks that the referral spinner lists the studio's referral types, that emptied required
     * fields are named together in one dialog, and that a birth date still to come is refused
     * without saving.
     */
    @Test
    public void theProfileListsInvalidFieldsAndRefusesABirthDateToCome() throws Exception {
        Activity main = openProfile();
        Spinner referredBy = (Spinner) field(main, CreateAccountResult.ReferredBy).getWidget();
        List<String> referralTypes = new java.util.ArrayList<>();
        // Position 0 is skipped; the items from 1 on must equal the studio's referralTypes array,
        // compared as JSON text.
        for (int i = 1; i < referredBy.getCount(); i++) referralTypes.add(referredBy.getItemAtPosition(i).toString());
        assertEquals(state().getAsJsonObject("studio").get("referralTypes").toString(), new com.google.gson.Gson().toJson(referralTypes));
        ((EditText) field(main, CreateAccountResult.City).getWidget()).setText("");
        ((EditText) field(main, CreateAccountResult.PostalCode).getWidget()).setText("");

        main.findViewById(R.id.create_account).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // The expected message lists each invalid field's label followed by a newline, and the
        // whole text is trimmed, which drops the final newline.
        assertEquals(main.getString(R.string.create_account_invalid_fields, main.getString(CreateAccountResult.City.getLabelRes()) + "\n"
                + main.getString(CreateAccountResult.PostalCode.getLabelRes()) + "\n").trim(), dialogTexts().get(1));
        answer();

        ((EditText) field(main, CreateAccountResult.City).getWidget()).setText("San Diego");
        ((EditText) field(main, CreateAccountResult.PostalCode).getWidget()).setText("92101");
        field(main, CreateAccountResult.BirthDate).getWidget().performClick();
        settle(main);
        // Sets the year wheel to the current year, the month wheel to 11 and the day wheel to 31.
        pickDate(main, Calendar.getInstance().get(Calendar.YEAR), 11, 31);
        main.findViewById(R.id.create_account).performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(main.getString(R.string.create_account_birthday_validation_error), dialogTexts().get(1));
        // The stored birth date is still the seeded one, so the refused date was never sent.
        assertEquals("1990-04-12T00:00:00", state().getAsJsonObject("studio").getAsJsonArray("clients").get(0)
                .getAsJsonObject().get("birthDate").getAsString());
    }

    /**
     * Signs the liability waiver from the profile: the submit item appears only while a signature
     * is drawn, the signature is uploaded for the site, and the profile then shows the waiver
     * signed and saves.
     */
    @Test
    public void signTheLiabilityWaiverAndTheProfileShowsItSigned() throws Exception {
        // Marked unsigned before the profile opens, so the field shows the sign button.
        state().getAsJsonObject("studio").getAsJsonArray("clients").get(0).getAsJsonObject().addProperty("liabilityRelease", false);
        Activity main = openProfile();
        ViewGroup release = (ViewGroup) field(main, CreateAccountResult.LiabilityRelease).getWidget();
        assertEquals(main.getString(R.string.agreement_sign), texts(release).get(1));
        release.getChildAt(1).performClick();
        // settle returns the activity now in front, the signing screen started by the click.
        LiabilitySignatureActivity signing = (LiabilitySignatureActivity) settle(main);
        Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The main screen is paused by hand while the signing screen is in front, and resumed by
        // hand when its result comes back.
        instrumentation.callActivityOnPause(main);
        assertTrue(texts(signing).contains("Jamie Rivera"));

        // no signature, no submit
        assertFalse(signing.getSubmitMenuItem().isVisible());
        // One stroke counts as a signature; clearing it hides the submit item again.
        draw(signing.getSignatureView());
        assertTrue(signing.getSubmitMenuItem().isVisible());
        signing.findViewById(R.id.signature_view_clear_button).performClick();
        assertFalse(signing.getSubmitMenuItem().isVisible());
        draw(signing.getSignatureView());
        shadowOf(signing).clickMenuItem(R.id.menu_item);
        // Waits until the signing screen is finishing before its result is checked.
        waitFor(signing::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signing).getResultCode());
        JsonObject signature = state().getAsJsonObject("sdk").getAsJsonArray("signatures").get(0).getAsJsonObject();
        assertEquals(5721, signature.get("siteId").getAsInt());
        // The file name is signature_ followed by digits, checked by pattern rather than by value.
        assertTrue(signature.get("fileName").getAsString().matches("signature_\\d+\\.png"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(main.getString(R.string.liability_successfully_sent)));

        shadowOf(main).receiveResult(signing.getIntent(), Activity.RESULT_OK, null);
        instrumentation.callActivityOnResume(main);
        settle(main);
        // Once the result is delivered, the field's second text turns to the signed message.
        assertEquals(main.getString(R.string.agreement_signed),
                texts(field(main, CreateAccountResult.LiabilityRelease).getWidget()).get(1));
        main.findViewById(R.id.create_account).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        settle(main);
        assertEquals(main.getString(R.string.profile_updatemyinfo_success), dialogTexts().get(1));
    }

    /**
     * An account that is not activated cannot book: the gate offers to send the activation mail,
     * sends exactly one, and records no visit.
     */
    @Test
    public void theBookingGateSendsAnUnverifiedUserToActivation() throws Exception {
        Activity main = openClassSignedIn("new.member", "Welcome2024");

        main.findViewById(R.id.class_button).performClick();
        busy(main);

        assertEquals(main.getString(R.string.send_activation_description), dialogTexts().get(1));
        press(AlertDialog.BUTTON_POSITIVE);
        busy(main);
        assertEquals(main.getString(R.string.send_activation_sent, "new.member"), dialogTexts().get(0));
        assertEquals(1, state().getAsJsonObject("sdk").getAsJsonArray("outbox").size());
        assertEquals(0, visits("new.member"));
    }

    /**
     * Removing the client's birth date leaves a required field empty, so the gate sends the member
     * to the profile form.
     */
    @Test
    public void theBookingGateSendsMissingProfileFieldsToTheProfile() throws Exception {
        state().getAsJsonObject("studio").getAsJsonArray("clients").get(0).getAsJsonObject().remove("birthDate");
        assertTrue(content(bookThroughGate(R.string.profile_missing_required_fields)) instanceof CreateAccountFragment);
    }

    /**
     * With no stored card and a missing billing alert, the gate sends the member to the billing
     * form.
     */
    @Test
    public void theBookingGateSendsMissingBillingInfoToTheBillingForm() throws Exception {
        JsonObject client = state().getAsJsonObject("studio").getAsJsonArray("clients").get(0).getAsJsonObject();
        client.remove("clientCreditCard");
        client.add("alerts", com.google.gson.JsonParser.parseString("[{\"type\": \"MISSING_BILLING_INFO\"}]"));
        assertTrue(content(bookThroughGate(R.string.profile_missing_billing_info)) instanceof UpdateCreditCardFragment);
    }

    /** The member books a class; the gate's note says that message, proceeding leads on, nothing is booked. */
    static Activity bookThroughGate(int message) throws Exception {
        // The member's visits are counted first, so the final check shows that the gate booked
        // nothing.
        Activity main = openClassSignedIn("member", "Member2024");
        int visits = visits("member");

        main.findViewById(R.id.class_button).performClick();
        busy(main);

        assertEquals(main.getString(message), dialogTexts().get(1));
        // Checked while the gate's dialog is still shown, before proceeding changes the screen.
        assertGateDecidedOnTheDetails(main);
        press(AlertDialog.BUTTON_POSITIVE);
        busy(main);
        assertEquals(visits, visits("member"));
        return main;
    }

    /** The class's booking gate decided once the account details were in (its latch released), not on its timeout. */
    static void assertGateDecidedOnTheDetails(Activity main) throws Exception {
        // Reads two private fields by reflection: the class detail fragment's bookingPresenter,
        // and the loadLatch declared by BaseAccountDomain, so the presenter must be an instance of
        // that class.
        Field presenter = ScheduleClassDetailFragment.class.getDeclaredField("bookingPresenter");
        Field latch = BaseAccountDomain.class.getDeclaredField("loadLatch");
        presenter.setAccessible(true);
        latch.setAccessible(true);
        // Zero means the latch was counted all the way down.
        assertEquals(0, ((CountDownLatch) latch.get(presenter.get(content(main)))).getCount());
    }

    // ---- the screens

    /** Launches the app and follows it to the main screen (answers under load can come late). */
    static Activity launchMain() throws Exception {
        // launch may stop on an earlier screen; up to five more settle rounds follow it, and the
        // loop stops as soon as the main screen is reached.
        Activity activity = launch();
        for (int i = 0; i < 5 && !(activity instanceof MainNavigationActivity); i++) activity = settle(activity);
        assertTrue(activity instanceof MainNavigationActivity);
        return activity;
    }

    /**
     * Returns the drawer's entries as AppHost reads them from the expandable list.
     */
    static List<String> drawer(Activity main) {
        return AppHost.drawer((ExpandableListView) main.findViewById(R.id.menu_drawer));
    }

    /** The drawer's "Log in", then "Log in" on the authentication options: the login form. */
    static Activity openLogin(Activity main) throws Exception {
        // openMenu returns the activity opened by the drawer entry, which must be the
        // authentication screen.
        Activity auth = openMenu(main, R.string.menu_login);
        assertTrue(auth instanceof AuthenticationActivity);
        auth.findViewById(R.id.sign_in).performClick();
        settle(auth);
        return auth;
    }

    /** Types into the login form (the name only when it changed, as a user would) and taps Log in. */
    static void signIn(Activity auth, String username, String password) throws Exception {
        EditText name = (EditText) auth.findViewById(R.id.username);
        if (!name.getText().toString().equals(username)) name.setText(username);
        text(auth, R.id.password, password);
        auth.findViewById(R.id.login).performClick();
        settle(auth);
    }

    /** Signs in through the drawer's login screen and hands its result back to the main screen. */
    static void signInFromMain(Activity main, String username, String password) throws Exception {
        Activity auth = openLogin(main);
        signIn(auth, username, password);
        // The login must end with RESULT_OK before that result is handed to the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // receiveResult delivers the login screen's result to the main screen as its activity
        // result; settle then lets the main screen update for the signed-in user.
        shadowOf(main).receiveResult(auth.getIntent(), Activity.RESULT_OK, null);
        settle(main);
    }

    /** Signs in the member and opens the profile form from My account. */
    static Activity openProfile() throws Exception {
        Activity main = launchMain();
        signInFromMain(main, "member", "Member2024");
        openMenu(main, R.string.menu_my_account);
        main.findViewById(R.id.profile_edit).performClick();
        // Returns the activity that settle reports in front, which callers use as the main screen
        // holding the profile form.
        return settle(main);
    }

    /** Signs in and opens, from the schedule, a class two days ahead that can be booked. */
    static Activity openClassSignedIn(String username, String password) throws Exception {
        // Live edit is turned off in the first gym's settings, before launch, so the app starts
        // with that setting.
        state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject().getAsJsonObject("info")
                .getAsJsonObject("settings").addProperty("enableLiveEdit", false);
        JsonObject cls = null;
        // Finds class schedule 201; if there is none, cls stays null and the next step throws
        // NullPointerException.
        for (JsonElement e : state().getAsJsonObject("studio").getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("classScheduleId").getAsInt() == 201) cls = e.getAsJsonObject();
        }
        LocalDateTime start = LocalDate.now().plusDays(2).atTime(10, 0);
        // LocalDateTime.toString drops zero seconds and prints …T10:00, so :00 is appended to give
        // …T10:00:00; the end is one hour later.
        cls.addProperty("startDateTime", start + ":00");
        cls.addProperty("endDateTime", start.plusHours(1) + ":00");
        Activity main = launchMain();
        signInFromMain(main, username, password);
        BookingJobsTest.openClass(main, cls);
        return main;
    }

    // ---- fields and dialogs

    static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int layout) {
        // layout is the id of the TextInputLayout, not of the EditText inside it.
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    static CreateAccountFieldView<?> field(Activity main, CreateAccountResult field) {
        ViewGroup fields = (ViewGroup) main.findViewById(R.id.field_container);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // A field matches when its view tag is that very enum constant; no match throws
            // AssertionError.
            if (fields.getChildAt(i).getTag() == field) return (CreateAccountFieldView<?>) fields.getChildAt(i);
        }
        throw new AssertionError("no field " + field);
    }

    static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every item with that label is selected in turn, so the last match wins; the looper
            // then runs so selection listeners fire before the check.
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    /** Picks that birth year on the profile, saves it, confirms, and sees it saved. */
    static void saveWithBirthYear(Activity main, int year) throws Exception {
        field(main, CreateAccountResult.BirthDate).getWidget().performClick();
        settle(main);
        // -1 leaves the month and day wheels as they were, so only the year changes.
        pickDate(main, year, -1, -1);
        main.findViewById(R.id.create_account).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        settle(main);
        assertEquals(main.getString(R.string.profile_updatemyinfo_success), dialogTexts().get(1));
    }

    /** Turns the open date picker's wheels (a negative value leaves that wheel) and presses OK. */
    static void pickDate(Activity activity, int year, int month, int day) {
        // The picker is the dialog fragment tagged dialogExpDate, which also listens for value
        // changes.
        DialogFragment picker = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("dialogExpDate");
        int[] ids = {R.id.year, R.id.month, R.id.day};
        int[] values = {year, month, day};
        for (int i = 0; i < 3; i++) {
            if (values[i] < 0) continue;
            NumberPicker wheel = (NumberPicker) picker.getDialog().findViewById(ids[i]);
            int old = wheel.getValue();
            wheel.setValue(values[i]);
            ((NumberPicker.OnValueChangeListener) picker).onValueChange(wheel, old, values[i]);
        }
        // Confirms the picker dialog, then lets queued work run.
        AppHost.answer(picker.getDialog());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger stroke over the view. */
    static void draw(View view) {
        // All three events share t as their down time and move from 10,10 to 60,40 to 90,20 over
        // 40 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    static List<String> dialogTexts() {
        Dialog dialog = AppHost.shownDialog();
        // Null when no dialog is shown; otherwise every text in its window, in the order texts
        // returns them.
        return dialog == null ? null : texts(dialog.getWindow().getDecorView());
    }

    /** Presses that button of the dialog shown. */
    static void press(int which) {
        ((AlertDialog) AppHost.shownDialog()).getButton(which).performClick();
        // Idling the main looper runs what the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog shown with its positive, else its only button. */
    static void answer() {
        AppHost.answer(AppHost.shownDialog());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the dialog's first text field, if it has one. */
    static void type(Dialog dialog, String text) {
        // Breadth-first walk from the dialog's root view, so the shallowest EditText wins; if
        // there is none, nothing is typed.
        ArrayDeque<View> views = new ArrayDeque<>();
        views.add(dialog.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof EditText) {
                ((EditText) view).setText(text);
                return;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.add(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // ---- the server's state

    /** The login with that user name or e-mail. */
    static JsonObject user(String name) throws Exception {
        for (JsonElement e : state().getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            // Matches the user name or the e-mail; no match throws AssertionError.
            if (name.equals(user.get("username").getAsString()) || name.equals(user.get("email").getAsString())) return user;
        }
        throw new AssertionError("no user " + name);
    }

    /** The studio visits of that login's client. */
    static int visits(String name) throws Exception {
        JsonElement clientId = user(name).get("clientId");
        int count = 0;
        for (JsonElement e : state().getAsJsonObject("studio").getAsJsonArray("visits")) {
            // A JSON null clientId, a login with no studio client, counts zero; ids are compared
            // as strings, so 42 and "42" match.
            if (!clientId.isJsonNull() && clientId.getAsString().equals(e.getAsJsonObject().get("clientId").getAsString())) count++;
        }
        return count;
    }
}
