/*
 * Tests the member's account screen and member card: each test adjusts the backing JSON from
 * state(), signs in, opens a screen through the menu, and checks labelled rows, dialogs and data
 * changes. Shared helpers such as signIn, row, studio, str, date and nextId come from
 * MyActivityJobsTest, so both classes read the same seeded data. The Facebook test drives both
 * paths of linking, an existing device login and a cancelled login activity, and reads the stored
 * token after each. The member-card test decodes the rendered barcode with ZXing rather than
 * trusting the drawable alone.
 */
package com.weldaza.fma;

import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.CreateAccountFragment;
import com.weldaza.fma.views.fragments.MemberCardFragment;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static com.weldaza.fma.MyActivityJobsTest.date;
import static com.weldaza.fma.MyActivityJobsTest.nextId;
import static com.weldaza.fma.MyActivityJobsTest.row;
import static com.weldaza.fma.MyActivityJobsTest.signIn;
import static com.weldaza.fma.MyActivityJobsTest.str;
import static com.weldaza.fma.MyActivityJobsTest.studio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member's account (card, balance, unpaid classes, services, Facebook link) and member card. */
@Config(qualifiers = "w400dp-h2000dp")
public class MyAccountJobsTest extends AppTest {

    @Test
    public void myAccountShowsTheCardTheBalanceWithUnpaidClassesAndTheServices() throws Exception {
        // Account credit is keyed by the member id 100015; 42.5 must be shown as "$42.50".
        state().getAsJsonObject("sales").getAsJsonObject("accountCredit").addProperty("100015", 42.5);
        JsonObject unpaid = null;
        // The loop keeps the last unpaid visit it meets; with none, unpaid stays null and deepCopy
        // fails.
        for (JsonElement e : studio("visits")) {
            if (e.getAsJsonObject().get("unpaid").getAsBoolean()) unpaid = e.getAsJsonObject();
        }
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Three copies one, two and three weeks earlier make four unpaid visits; for weeks = 3 the
        // shift is 3 * 7 * 86400000 = 1,814,400,000 ms, and the long literal keeps the product in
        // long arithmetic.
        for (int weeks = 1; weeks <= 3; weeks++) {
            JsonObject earlier = unpaid.deepCopy();
            earlier.addProperty("id", nextId());
            earlier.addProperty("startDateTime", at.format(new Date(date(unpaid).getTime() - weeks * 7 * 86400000L)));
            // The end is moved by the same amount so each copy keeps the original's length.
            earlier.addProperty("endDateTime", at.format(new Date(date(unpaid, "endDateTime").getTime() - weeks * 7 * 86400000L)));
            studio("visits").add(earlier);
        }

        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_account);

        row(main, "Jamie Rivera", "member", "18 Harbor Street", "San Diego");
        row(main, main.getString(R.string.account_balance_label), "$42.50");
        row(main, "10-class pass", main.getString(R.string.profile_myaccount_item_active), "6 of 10 remaining");
        row(main, "Intro offer: 3 classes", main.getString(R.string.profile_myaccount_item_inactive), "0 of 3 remaining");

        // three unpaid classes show, all four in the list behind them
        android.widget.TextView unpaidClasses = (android.widget.TextView) main.findViewById(R.id.unpaid_classes);
        // The summary shows three unpaid classes, one per line, though four exist.
        assertEquals(3, unpaidClasses.getText().toString().split("\n").length);
        unpaidClasses.performClick();
        settle(main);
        ListView names = ((AlertDialog) AppHost.shownDialog()).getListView();
        // The dialog behind the summary lists all four unpaid visits, the original first.
        assertEquals(4, names.getAdapter().getCount());
        assertTrue(names.getAdapter().getItem(0).toString().startsWith(str(unpaid, "name")));
        AppHost.shownDialog().dismiss();

        main.findViewById(R.id.profile_edit).performClick();
        settle(main);
        assertTrue(content(main) instanceof CreateAccountFragment);
    }

    @Test
    public void linkFacebookLinksTheDevicesFacebookLoginToTheAccountOrTellsOfACancel() throws Exception {
        JsonObject member = state().getAsJsonArray("users").get(0).getAsJsonObject();
        // Starting with no stored token makes the link button perform a fresh link.
        member.add("facebookToken", null);
        MainNavigationActivity main = signIn();
        openMenu(main, R.string.menu_my_account);

        // signed in to Facebook on this device: its token is linked at once
        AccessToken.setCurrentAccessToken(new AccessToken("fb-demo-jamie", "fma-app", "10001", null, null, null, null, null, null));
        main.findViewById(R.id.fb_button).performClick();
        // The link asks for confirmation first; answering it lets the current device token be
        // stored.
        AppHost.answer(AppHost.shownDialog());
        settle(main);
        assertEquals("fb-demo-jamie", str(member, "facebookToken"));
        assertTrue(texts(AppHost.shownDialog().getWindow().getDecorView()).contains(main.getString(R.string.profile_link_facebook_success)));
        AppHost.shownDialog().dismiss();

        // not signed in: Facebook's login opens; backing out of it is told
        member.add("facebookToken", null);
        AccessToken.setCurrentAccessToken(null);
        // Each call takes one recorded start off the queue, so draining it here leaves the
        // Facebook login as the next one read.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // what the app started before
        }
        main.findViewById(R.id.fb_button).performClick();
        AppHost.answer(AppHost.shownDialog());
        // Runs queued main-thread work only, enough for the login activity start to be recorded
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(com.facebook.FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Returning RESULT_CANCELED with no data stands for the user backing out of the login.
        shadowOf(main).receiveResult(login.intent, android.app.Activity.RESULT_CANCELED, null);
        settle(main);
        assertTrue(texts(AppHost.shownDialog().getWindow().getDecorView()).contains(main.getString(R.string.dialog_facebook_user_cancel)));
        assertEquals(null, str(member, "facebookToken"));
    }

    @Test
    public void theMemberCardShowsTheMemberWithTheIdAsABarcodeInTheGymsFormat() throws Exception {
        MainNavigationActivity main = signIn();
        ((ExpandableListView) main.findViewById(R.id.menu_drawer)).findViewById(R.id.member_card_button).performClick();
        settle(main);

        assertTrue(content(main) instanceof MemberCardFragment);
        assertTrue(texts(content(main).getView()).containsAll(Arrays.asList(
                "Jamie Rivera", "member@harborfitness.example", "(619) 555-0142", "18 Harbor Street", "San Diego", "US", "100015")));
        final ImageView barcode = (ImageView) main.findViewById(R.id.member_card_barcode);
        // The barcode is checked only once a drawable is set.
        waitFor(() -> barcode.getDrawable() != null);
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) barcode.getDrawable()).getBitmap();
        // Pixels are copied row by row with the bitmap width as stride, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // With no hints the one-dimensional reader tries every supported format, so the format
        // assertion checks what was drawn.
        Result read = new MultiFormatOneDReader(null).decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals(com.google.zxing.BarcodeFormat.CODE_128, read.getBarcodeFormat());
        assertEquals("100015", read.getText());
    }
}
