/*
 * Drives the app's sign-in paths end to end: each test launches the main screen or the launcher
 * chain, works the login form, dialogs and drawer through helpers shared with AccountJobsTest,
 * lets the app settle, then checks the screen and the server state from state() (users, tokens,
 * outboxes, studio accounts). That state is the shared fixture: tests read it to see what the app
 * did, and change it through siteAccounts() to set up a case. Whatever a restart() must find, such
 * as saved credentials or an earlier sign-in, has to be in place before it is called, and
 * facebookToken must run before the Facebook button is clicked.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mindbodyonline.data.services.UserSession;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import static com.weldaza.fma.AccountJobsTest.answer;
import static com.weldaza.fma.AccountJobsTest.dialogTexts;
import static com.weldaza.fma.AccountJobsTest.drawer;
import static com.weldaza.fma.AccountJobsTest.error;
import static com.weldaza.fma.AccountJobsTest.launchMain;
import static com.weldaza.fma.AccountJobsTest.openLogin;
import static com.weldaza.fma.AccountJobsTest.press;
import static com.weldaza.fma.AccountJobsTest.signIn;
import static com.weldaza.fma.AccountJobsTest.signInFromMain;
import static com.weldaza.fma.AccountJobsTest.type;
import static com.weldaza.fma.AccountJobsTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in: the login form, the saved sign-in at launch, converting a studio account, Facebook, a new password, log out. */
public class SignInJobsTest extends AppTest {

    @Test
    public void signInFromTheMainScreenShowsTheClientsMenu() throws Exception {
        Activity main = launchMain();
        assertTrue(drawer(main).contains(main.getString(R.string.menu_login)));

        signInFromMain(main, "member", "Member2024");

        assertEquals("member", UserSession.getUser().getUsername());
        assertEquals("100015", Application.getInstance().getSessionManager().getClientId());
        // The session's access token is a key of the server's tokens object. Its record's userId
        // of 1 shows the server bound this token to the member and not to an anonymous session,
        // which the fallback tests show with userId 0.
        assertEquals(1, state().getAsJsonObject("tokens").getAsJsonObject(UserSession.getToken().getAccessToken()).get("userId").getAsInt());
        assertFalse(drawer(main).contains(main.getString(R.string.menu_login)));
        assertTrue(drawer(main).contains(main.getString(R.string.menu_my_info)));
        // The member's username and the logged-in notice both appear as text on the main screen
        // itself, not just in the drawer.
        assertTrue(texts(main).contains("member"));
        assertTrue(texts(main).contains(main.getString(R.string.now_you_are_logged_in)));
    }

    @Test
    public void loginRefusesBlankFieldsAWrongPasswordAndALockedOutUser() throws Exception {
        // The same login activity is used for all four attempts, so each assertion reads the field
        // errors left by the latest attempt.
        Activity auth = openLogin(launchMain());

        signIn(auth, "  ", "Member2024");
        assertEquals(auth.getString(R.string.dialog_invalid_username_message), error(auth, R.id.emailInputLayout));
        signIn(auth, "member", "   ");
        // A blank password is reported only once the username passes, and the username error from
        // the previous attempt is cleared rather than kept.
        assertNull(error(auth, R.id.emailInputLayout));
        assertEquals(auth.getString(R.string.dialog_invalid_password_message), error(auth, R.id.passwordInputLayout));

        // This password differs from the member's only in the case of its first letter, so the
        // check is case-sensitive, and the server counts the failure on that user.
        signIn(auth, "member", "member2024");
        assertEquals(auth.getString(R.string.dialog_invalid_login_message), error(auth, R.id.passwordInputLayout));
        assertEquals(1, user("member").get("failedTries").getAsInt());

        signIn(auth, "locked.member", "Locked2024");
        // The stored lockedUntil is UTC text whose Z is a literal in this pattern, so the zone has
        // to be set by hand. Without it the parse would use the JVM's default zone, and the
        // expected message would be off by that zone's offset.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected text is the lock time in the default locale's short date and time, in the
        // default zone, so the equality holds only if the app formats the lock time the same way.
        String until = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(utc.parse(user("locked.member").get("lockedUntil").getAsString()));
        assertEquals(auth.getString(R.string.dialog_invalid_login_locked_out_message, until), error(auth, R.id.passwordInputLayout));
        assertFalse(auth.isFinishing());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void threeFailedTriesOfferANewPassword() throws Exception {
        Activity auth = openLogin(launchMain());
        // Attempts wrong0, wrong1 and wrong2 each add one failed try, which takes the count from 0
        // to 3.
        for (int i = 0; i < 3; i++) signIn(auth, "member", "wrong" + i);
        assertEquals(3, user("member").get("failedTries").getAsInt());

        // The fourth wrong attempt is not counted, and the count stays 3. Instead the app offers
        // to create a new password for the member.
        signIn(auth, "member", "wrong3");

        assertEquals(3, user("member").get("failedTries").getAsInt());
        assertEquals(auth.getString(R.string.dialog_account_create_new_password_message, "member"), dialogTexts().get(1));
        // Accepting the offer sends the reset mail to the sdk outbox, and a success message
        // replaces the offer.
        press(DialogInterface.BUTTON_POSITIVE);
        settle(auth);
        assertEquals(auth.getString(R.string.forgot_password_success), dialogTexts().get(1));
        // get(0) takes the first mail, so this test relies on the sdk outbox being empty before
        // it.
        JsonObject mail = state().getAsJsonObject("sdk").getAsJsonArray("outbox").get(0).getAsJsonObject();
        assertEquals("member@harborfitness.example", mail.get("to").getAsString());
    }

    @Test
    public void theLastSignInIsKeptForTheNextLaunch() throws Exception {
        // The sign-in happens in the first process. restart() drops that process's singletons, so
        // the second launch can find the user only through what was stored.
        signInFromMain(launchMain(), "member", "Member2024");

        restart();
        Activity main = launchMain();

        assertEquals("member", UserSession.getUser().getUsername());
        assertTrue(drawer(main).contains(main.getString(R.string.menu_my_info)));
    }

    @Test
    public void refusedSavedCredentialsFallBackToAnAnonymousToken() throws Exception {
        launchMain();
        // Launching first brings the app up. The stored credentials are read only by the launch
        // after restart().
        saveCredentials("member", "OldPassword1");

        restart();
        Activity main = launchMain();

        // The refused sign-in leaves no user. The app carries on with an anonymous token that the
        // server also records with userId 0, so the drawer offers Log in again.
        assertNull(UserSession.getUser());
        assertEquals(0, UserSession.getToken().getUserId());
        assertEquals(0, state().getAsJsonObject("tokens").getAsJsonObject(UserSession.getToken().getAccessToken()).get("userId").getAsInt());
        assertTrue(drawer(main).contains(main.getString(R.string.menu_login)));
    }

    @Test
    public void savedStudioCredentialsAreConvertedAtLaunchWithANewPassword() throws Exception {
        launchMain();
        // Stored studio-account credentials make the launch itself start the conversion, with its
        // dialogs shown before the main screen.
        saveCredentials("sam.lee", "studio1");
        restart();

        Activity activity = AppHost.start(AppHost.launcherIntent());
        // The loop follows the launch chain for at most eight settles. Each dialog met on the way
        // gets the new password typed and is answered, as a user would. If the main screen is
        // never reached, the bound ends the loop and the assertion below fails.
        for (int i = 0; i < 8 && !(activity instanceof MainNavigationActivity); i++) {
            activity = settle(activity);
            if (AppHost.shownDialog() != null) {
                type(AppHost.shownDialog(), "Harbor2025");
                AppHost.answer(AppHost.shownDialog());
            }
        }

        assertTrue(activity instanceof MainNavigationActivity);
        assertEquals("sam.lee", UserSession.getUser().getUsername());
        // The server-side user now holds the password typed into the dialog, so the conversion
        // replaced the studio password.
        assertEquals("Harbor2025", user("sam.lee").get("password").getAsString());
        assertTrue(drawer(activity).contains(activity.getString(R.string.menu_my_info)));
    }

    @Test
    public void aStudioAccountIsConvertedToTheSharedLogin() throws Exception {
        Activity auth = openLogin(launchMain());

        // Signing in with studio credentials opens the upgrade offer instead of finishing the
        // login screen.
        signIn(auth, "sam.lee", "studio1");
        assertEquals(auth.getString(R.string.account_upgrade_title), dialogTexts().get(0));
        press(DialogInterface.BUTTON_POSITIVE);
        settle(auth);
        // the studio password is too weak for the shared login: the password dialog asks for another
        assertEquals(auth.getString(R.string.password_dialog_title), dialogTexts().get(0));
        type(AppHost.shownDialog(), "Harbor2025");
        press(DialogInterface.BUTTON_POSITIVE);
        settle(auth);
        // Throughout these tests index 1 is compared with message strings and index 0 with title
        // strings, so this is the message of the dialog that reports the created login.
        assertEquals(auth.getString(R.string.conversion_username_created_email, "sam.lee"), dialogTexts().get(1));
        answer();
        settle(auth);

        // The login screen finishes, with RESULT_OK, only after that message is answered.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(auth.isFinishing());
        JsonObject converted = user("sam.lee");
        assertEquals("100016", converted.get("clientId").getAsString());
        // The studio account list held one entry and is now empty: the conversion consumed it, and
        // the converted user carries the new client id that the session manager now uses.
        assertEquals(0, state().getAsJsonObject("sdk").getAsJsonArray("siteAccounts").size());
        assertEquals("100016", Application.getInstance().getSessionManager().getClientId());
    }

    @Test
    public void conversionDeclinedTwiceTakenNameAndLostStudioAccount() throws Exception {
        Activity main = launchMain();
        Activity auth = openLogin(main);
        signIn(auth, "sam.lee", "studio1");
        // Declining once brings a second prompt, and its neutral button dismisses the offer for
        // this sign-in.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(auth.getString(R.string.account_upgrade_prompt_second_time), dialogTexts().get(1));
        press(DialogInterface.BUTTON_NEUTRAL);
        settle(auth);
        // No dialog remains and nobody is signed in. The token is anonymous with userId 0 and the
        // studio account is still listed, so nothing was converted.
        assertNull(AppHost.shownDialog());
        assertFalse(UserSession.isLoggedIn());
        assertEquals(0, UserSession.getToken().getUserId());
        assertEquals(1, state().getAsJsonObject("sdk").getAsJsonArray("siteAccounts").size());
        // the app carries on without a user
        assertTrue(auth.isFinishing());
        auth = openLogin(main);

        // a studio account whose e-mail already has a login
        JsonObject taken = new JsonObject();
        taken.addProperty("siteId", 5721);
        taken.addProperty("username", "jamie.r");
        taken.addProperty("email", "member@harborfitness.example");
        taken.addProperty("password", "studio2");
        taken.addProperty("clientId", "100015");
        siteAccounts().add(taken);
        signIn(auth, "jamie.r", "studio2");
        // Accepting the conversion for this account fails because its e-mail already has a login.
        // The dialog is answered so that the next attempt starts with no dialog open.
        press(DialogInterface.BUTTON_POSITIVE);
        settle(auth);
        assertEquals(auth.getString(R.string.dialog_account_already_exists_username_message), dialogTexts().get(1));
        answer();

        // the studio account is gone (converted elsewhere) between the prompt and the upgrade
        signIn(auth, "sam.lee", "studio1");
        // Removing index 0 drops the original studio account, since the added one sits after it.
        // The removal happens after the offer is shown and before it is accepted, so the upgrade
        // finds no account and reports that, and the login screen stays open.
        siteAccounts().remove(0);
        press(DialogInterface.BUTTON_POSITIVE);
        settle(auth);
        assertEquals(auth.getString(R.string.username_email_address_donotexist), dialogTexts().get(1));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void facebookLoginSignsInTheLinkedAccount() throws Exception {
        Activity auth = openLogin(launchMain());
        // Seeding the token before the click is what lets the button sign in here.
        facebookToken("fb-demo-jamie");

        auth.findViewById(R.id.fb_login).performClick();
        settle(auth);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals("member", UserSession.getUser().getUsername());
        // After the app's sign-in the Facebook SDK holds no current token, so the Facebook login
        // is not kept alongside the app's session.
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookLoginWithoutAnAccountOffersToCreateOne() throws Exception {
        Activity auth = openLogin(launchMain());
        facebookToken("fb-demo-newcomer");
        auth.findViewById(R.id.fb_login).performClick();
        settle(auth);
        // No app user is linked to this token, so the app offers to create one.
        assertEquals(auth.getString(R.string.account_create_from_facebook), dialogTexts().get(1));

        press(DialogInterface.BUTTON_POSITIVE);
        settle(auth);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // The new server user is keyed by the Facebook account's e-mail and stores the token it
        // was created from. It is also the user the session now holds.
        JsonObject created = user("dana.newcomer@example.com");
        assertEquals("fb-demo-newcomer", created.get("facebookToken").getAsString());
        assertEquals(created.get("id").getAsInt(), UserSession.getUser().getId());
    }

    @Test
    public void forgotPasswordRefusesABlankOrUnknownAddressAndMailsAKnownOne() throws Exception {
        Activity auth = openLogin(launchMain());
        // The link swaps the login form for the e-mail form inside the same activity, which is why
        // the login button is checked at the end.
        auth.findViewById(R.id.forgot_password).performClick();
        settle(auth);
        EditText email = (EditText) auth.findViewById(R.id.user_email);
        // A blank address and an unknown address give the same invalid-address message. Each
        // dialog is answered before the next try, so that dialogTexts reads the new one.
        for (String refused : new String[]{"  ", "nobody@example.com"}) {
            email.setText(refused);
            auth.findViewById(R.id.next).performClick();
            settle(auth);
            assertEquals(auth.getString(R.string.forgot_password_invalid_email), dialogTexts().get(1));
            answer();
        }

        // a studio client with no shared login: the studio's own reset mails it
        email.setText("sam.lee@harborfitness.example");
        auth.findViewById(R.id.next).performClick();
        settle(auth);

        assertEquals(auth.getString(R.string.forgot_password_success), dialogTexts().get(1));
        // The reset goes through the studio's outbox, not the sdk one. The last entry is read
        // because that outbox can hold earlier mails.
        JsonArray outbox = state().getAsJsonObject("studio").getAsJsonArray("outbox");
        assertEquals("sam.lee@harborfitness.example", outbox.get(outbox.size() - 1).getAsJsonObject().get("to").getAsString());
        answer();
        settle(auth);
        // Answering the success dialog returns to the login form.
        assertTrue(auth.findViewById(R.id.login).isShown());
    }

    @Test
    public void logOutClearsTheUserAndBringsBackTheGuestMenu() throws Exception {
        Activity main = launchMain();
        signInFromMain(main, "member", "Member2024");
        // The items of the action bar's navigation spinner are string resource ids, hence the
        // Integer cast before getString.
        Spinner menu = (Spinner) ((MainNavigationActivity) main).getSupportActionBar().getCustomView().findViewById(R.id.actionbar_navigation);
        assertEquals(main.getString(R.string.logout), main.getString((Integer) menu.getItemAtPosition(0)));

        // Selecting position 0, the Log out item, signs out. settle lets the app finish that
        // change before the checks.
        menu.setSelection(0);
        settle(main);

        // Log out leaves an anonymous token with userId 0 and no client id, and removes the
        // member's name from the screen.
        assertNull(UserSession.getUser());
        assertEquals(0, UserSession.getToken().getUserId());
        assertNull(Application.getInstance().getSessionManager().getClientId());
        assertTrue(drawer(main).contains(main.getString(R.string.menu_login)));
        assertFalse(texts(main).contains("member"));
    }

    static JsonArray siteAccounts() throws Exception {
        // Tests change the studio accounts by adding to and removing from the array returned here.
        return state().getAsJsonObject("sdk").getAsJsonArray("siteAccounts");
    }

    /** A Facebook login the Facebook SDK already holds: its own login screen can't reach Facebook here. */
    static void facebookToken(String token) {
        // Only the token string varies between calls, and it is what links the login to a server
        // user, as the created user's stored facebookToken shows. The application id comes from
        // the Facebook SDK, so the token is one for this app.
        com.facebook.AccessToken.setCurrentAccessToken(new com.facebook.AccessToken(token, com.facebook.FacebookSdk.getApplicationId(),
                "fb-user", null, null, null, null, null, null));
    }

    /** Credentials in the app's credential store, as an earlier version of the app kept them. */
    static void saveCredentials(String username, String password) {
        new android.content.a_2(RuntimeEnvironment.getApplication()).edit()
                .putString("username", username).putString("password", password).commit();
    }

    /** A new process: the app's singletons dropped, the SDK session read back from its store. */
    void restart() throws Exception {
        // endProcess runs first. The session manager field is then emptied by reflection so that
        // the next getSessionManager call builds a new manager, and setAccessible lets that write
        // through whatever the field's access. The final getSessionManager call creates the
        // manager at once, after UserSession.init, rather than on the app's first use.
        endProcess();
        Field field = Application.class.getDeclaredField("sessionManager");
        field.setAccessible(true);
        field.set(Application.getInstance(), null);
        UserSession.init(Application.getInstance());
        Application.getInstance().getSessionManager();
    }
}
