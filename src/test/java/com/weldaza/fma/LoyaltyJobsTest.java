/*
 * Tests the loyalty screens opened from the side menu: points, subscribing, the perks list,
 * redeeming a perk for a voucher, the voucher list and friend invites. Each test edits the loyalty
 * JSON in state() through business() and member(), before or after opening a screen with
 * openRewards, openRedeem or openInvite. It then checks the fragment in the main content, the
 * texts of the shown dialog and the state left after the server step. The tall-screen qualifier
 * gives lists room to lay out their rows, and row and rowTitles search only the laid-out children.
 * Some tests recreate the activity while a request is pending, then wait for the server change and
 * settle.
 */
package com.weldaza.fma;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.PerkvillePerksFragment;
import com.weldaza.fma.views.fragments.PerkvilleSubscribeFragment;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loyalty: my points, subscribing, the perks, redeeming points for a voucher, my vouchers, inviting a friend. */
@Config(qualifiers = "h1600dp")
public class LoyaltyJobsTest extends AppTest {

    @Test
    public void myPointsShowTheMembersBalanceAndOfferRedeemWhenTheyCoverTheCheapestPerk() throws Exception {
        // launchSignedIn opens the main screen with a member. The drawer row then opens the points
        // summary.
        MainNavigationActivity main = openRewards();

        assertTrue(content(main) instanceof PerkvilleMainFragment);
        List<String> shown = texts(content(main).getView());
        // The shown texts are passed as the failure message, so a miss prints all of them. A
        // balance of 240 covers the cheapest perk at 150, which is why the enough-to-redeem line
        // appears.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Jamie Rivera", "member@harborfitness.example",
                "240", main.getString(R.string.pkv_enough_to_redeem))));
        assertEquals(View.VISIBLE, main.findViewById(R.id.redeem).getVisibility());
    }

    @Test
    public void belowTheCheapestPerkTheProgressShowsWhatIsLeftAndRedeemIsHidden() throws Exception {
        // With 90 points against the cheapest perk at 150, 150 - 90 = 60 points are left, and that
        // is the number the progress text shows.
        member().addProperty("balance", 90);
        MainNavigationActivity main = openRewards();

        assertTrue(texts(content(main).getView()).contains(main.getString(R.string.pkv_perks_pts_until, "60", "Free smoothie")));
        assertEquals(View.GONE, main.findViewById(R.id.redeem).getVisibility());
        // The progress bar is read only after two seconds of main-looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(60, ((ProgressBar) main.findViewById(R.id.pkv_progress)).getProgress());
    }

    @Test
    public void refusedLoyaltyCredentialsShowAnErrorInsteadOfThePoints() throws Exception {
        // Changing the business password in the state makes the app's loyalty login fail.
        business().addProperty("password", "changed");
        MainNavigationActivity main = openRewards();

        // dialogTexts lists the dialog's texts in view order, so index 0 is the title here.
        assertEquals(main.getString(R.string.dialog_error_title), dialogTexts().get(0));
        // The points panel stays hidden when the login fails.
        assertEquals(View.GONE, main.findViewById(R.id.perkville_main).getVisibility());
    }

    @Test
    public void anInactiveMemberIsSentToSubscribeAndJoins() throws Exception {
        member().addProperty("active", false);
        MainNavigationActivity main = openRewards();

        // An inactive member gets the subscribe screen in place of the points summary.
        assertTrue(content(main) instanceof PerkvilleSubscribeFragment);
        assertTrue(texts(content(main).getView()).contains("member@harborfitness.example"));
        main.findViewById(R.id.send_email).performClick();
        settle(main);

        // Index 1 is the dialog's message, the text after the title.
        assertEquals(main.getString(R.string.pkv_subscription_success), dialogTexts().get(1));
        assertTrue(member().get("active").getAsBoolean());
        // Subscribing also sets the member's home location, here "1".
        assertEquals("1", member().get("homeLocation").getAsString());
    }

    /** The screen is gone (here the device turns; the host carries no finish through to destroy) before the server answers. */
    @Test
    public void aSubscribeAnsweredAfterItsScreenIsGoneIsDropped() throws Exception {
        member().addProperty("active", false);
        MainNavigationActivity main = openRewards();

        main.findViewById(R.id.send_email).performClick();
        // The activity is recreated before the reply is handled, so the reply belongs to a screen
        // that is gone.
        main.recreate();
        // The server still applies the subscribe. The wait ends once the member is active, and
        // settle then runs the dropped reply.
        waitFor(() -> member().get("active").getAsBoolean());
        settle(main);
    }

    @Test
    public void subscribeShowsTheServersError() throws Exception {
        member().addProperty("active", false);
        MainNavigationActivity main = openRewards();
        // The subscribe screen was built while the member was inactive. Turning active now makes
        // the server refuse the join.
        member().addProperty("active", true); // joined at the desk meanwhile

        main.findViewById(R.id.send_email).performClick();
        settle(main);

        assertEquals("member@harborfitness.example is already a member.", dialogTexts().get(1));
    }

    @Test
    public void theEarningPerksListShowsRedeemPerksCheapestFirstThenEarnPerksAndRefreshes() throws Exception {
        MainNavigationActivity main = openRewards();
        main.findViewById(R.id.earning).performClick();
        settle(main);
        Fragment perks = content(main);

        // Redeem perks come first, ordered by point cost. The earn perks follow in their shown
        // order.
        assertEquals(Arrays.asList("Free smoothie", "Guest pass", "Personal training session",
                "Refer a friend", "Buy a class pack", "Check in to a class"), rowTitles(perks, R.id.perk_name));

        JsonObject perk = new JsonObject();
        perk.addProperty("id", 14);
        perk.addProperty("title", "Water bottle");
        perk.addProperty("points", 200);
        perk.addProperty("earn", false);
        perk.addProperty("redeem", true);
        // A redeem perk costing 200 falls between the smoothie at 150 and the guest pass, which
        // 240 points cannot cover. After the refresh it must therefore be the second row.
        business().getAsJsonArray("perks").add(perk);
        ((SwipeRefreshLayout.OnRefreshListener) perks).onRefresh(); // what the pull gesture calls
        settle(main);

        assertEquals("Water bottle", rowTitles(perks, R.id.perk_name).get(1));
    }

    @Test
    public void whenThePerksFailToLoadTheEarningListOpensEmpty() throws Exception {
        // Without a perks array the load fails. The perks fragment still opens, with no rows.
        business().remove("perks");
        MainNavigationActivity main = openRewards();
        main.findViewById(R.id.earning).performClick();
        settle(main);

        assertTrue(content(main) instanceof PerkvillePerksFragment);
        assertEquals(Arrays.asList(), rowTitles(content(main), R.id.perk_name));
    }

    @Test
    public void redeemingASelectedPerkDeductsItsPointsAndMakesAVoucher() throws Exception {
        MainNavigationActivity main = openRedeem();
        View redeem = main.findViewById(R.id.pkv_redeem_points);
        // Redeem stays disabled until a perk row is selected.
        assertFalse(redeem.isEnabled());

        row(content(main), "Free smoothie").performClick();
        settle(main);
        assertTrue(redeem.isEnabled());
        redeem.performClick();
        settle(main);
        assertTrue(dialogTexts().toString(), dialogTexts().get(1).startsWith("Redeem Free smoothie for 150 points?"));
        // Answering the confirmation sends the redeem request.
        AppHost.answer(AppHost.shownDialog());
        settle(main);
        assertEquals(main.getString(R.string.pkv_voucher_created), dialogTexts().get(1));
        AppHost.answer(AppHost.shownDialog());
        settle(main);

        // Redeeming costs 150 of the 240 points, so 240 - 150 = 90 remain.
        assertEquals(90, member().get("balance").getAsInt());
        JsonArray vouchers = business().getAsJsonArray("vouchers");
        // The new voucher is the last entry, and its perkId 11 is the selected perk's id.
        JsonObject voucher = vouchers.get(vouchers.size() - 1).getAsJsonObject();
        assertEquals(11, voucher.get("perkId").getAsInt());
        assertEquals("Harbor Fitness Downtown", voucher.get("locationName").getAsString());
        // back on the member's points, now less the perk
        assertTrue(content(main) instanceof PerkvilleMainFragment);
        assertTrue(texts(content(main).getView()).contains("90"));
    }

    @Test
    public void aRedeemAnsweredAfterItsScreenIsGoneIsDropped() throws Exception {
        MainNavigationActivity main = openRedeem();
        row(content(main), "Free smoothie").performClick();
        settle(main);
        main.findViewById(R.id.pkv_redeem_points).performClick();
        settle(main);
        AppHost.answer(AppHost.shownDialog());
        shadowOf(Looper.getMainLooper()).runOneTask(); // the answer's click sends the redeem
        // Recreating before the redeem reply arrives makes that reply land on a screen that is
        // gone. The balance still drops on the server.
        main.recreate();
        waitFor(() -> member().get("balance").getAsInt() == 90);
        settle(main);
    }

    @Test
    public void redeemDoesNothingWithoutASelectionOrWhenCancelled() throws Exception {
        MainNavigationActivity main = openRedeem();
        View redeem = main.findViewById(R.id.pkv_redeem_points);
        redeem.performClick();
        settle(main);
        // Pressing redeem with no row selected opens no confirmation dialog.
        assertNull(AppHost.shownDialog());

        row(content(main), "Free smoothie").performClick();
        redeem.performClick();
        settle(main);
        ((android.app.AlertDialog) AppHost.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(main);

        assertNull(AppHost.shownDialog());
        // The balance and the three vouchers in the loaded state are unchanged.
        assertEquals(240, member().get("balance").getAsInt());
        assertEquals(3, business().getAsJsonArray("vouchers").size());
    }

    @Test
    public void redeemingAPerkTheBalanceDoesNotCoverIsRefused() throws Exception {
        MainNavigationActivity main = openRedeem();
        // The guest pass costs more than the 240 points held, so the server refuses the voucher.
        row(content(main), "Guest pass").performClick();
        main.findViewById(R.id.pkv_redeem_points).performClick();
        settle(main);
        AppHost.answer(AppHost.shownDialog());
        settle(main);

        // The refusal message is shown, and the state below stays untouched.
        assertEquals(main.getString(R.string.pkv_voucher_message_not_enough), dialogTexts().get(1));
        assertEquals(240, member().get("balance").getAsInt());
        assertEquals(3, business().getAsJsonArray("vouchers").size());
    }

    @Test
    public void myVouchersAreSortedByExpiryWithBarcodesAndUsedOnesDimmed() throws Exception {
        MainNavigationActivity main = openRewards();
        main.findViewById(R.id.vouchers).performClick();
        settle(main);
        Fragment vouchers = content(main);

        // expired 5 days ago, unused for 12 more days, used (40 days)
        assertEquals(Arrays.asList("700013", "700011", "700012"), rowTitles(vouchers, R.id.voucher_id));
        // The loop checks each laid-out voucher row for a visible barcode with an image set.
        ViewGroup list = (ViewGroup) vouchers.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView barcode = (ImageView) list.getChildAt(i).findViewById(R.id.voucher_barcode);
            assertEquals(View.VISIBLE, barcode.getVisibility());
            assertNotNull(barcode.getDrawable());
        }
        // The unused voucher's title colour is the reference. Both the used and the expired
        // voucher must show a different colour.
        int unused = ((TextView) row(vouchers, "700011").findViewById(R.id.voucher_title)).getCurrentTextColor();
        assertNotEquals(unused, ((TextView) row(vouchers, "700012").findViewById(R.id.voucher_title)).getCurrentTextColor());
        assertNotEquals(unused, ((TextView) row(vouchers, "700013").findViewById(R.id.voucher_title)).getCurrentTextColor());
    }

    @Test
    public void referringAFriendRecordsTheInvite() throws Exception {
        MainNavigationActivity main = openInvite();
        // The invite screen states the 100 points to be earned and the location name, formatted
        // through the string resource.
        assertEquals(main.getString(R.string.pkv_invite_you_earn, 100, "Harbor Fitness Downtown"),
                ((TextView) main.findViewById(R.id.pkv_points_to_earn)).getText().toString());

        ((TextView) main.findViewById(R.id.invite_email)).setText("friend@example.com");
        main.findViewById(R.id.send_email).performClick();
        settle(main);
        assertEquals(main.getString(R.string.pkv_invite_success), dialogTexts().get(1));
        AppHost.answer(AppHost.shownDialog());
        settle(main);

        JsonObject invite = business().getAsJsonArray("invites").get(0).getAsJsonObject();
        assertEquals("friend@example.com", invite.get("email").getAsString());
        // The invite's from field holds the member's first name.
        assertEquals("Jamie", invite.get("from").getAsString());
        // After the success dialog is answered, the content returns to the points summary.
        assertTrue(content(main) instanceof PerkvilleMainFragment);
    }

    @Test
    public void anInviteAnsweredAfterItsScreenIsGoneIsDropped() throws Exception {
        MainNavigationActivity main = openInvite();
        ((TextView) main.findViewById(R.id.invite_email)).setText("friend@example.com");
        main.findViewById(R.id.send_email).performClick();
        main.recreate();
        // The invite is still recorded once the screen that sent it is gone. The wait ends when
        // the single invite appears.
        waitFor(() -> business().getAsJsonArray("invites").size() == 1);
        settle(main);
    }

    @Test
    public void invitingSomeoneAlreadyAMemberShowsTheServersError() throws Exception {
        MainNavigationActivity main = openInvite();
        ((TextView) main.findViewById(R.id.invite_email)).setText("sam.lee@harborfitness.example");
        main.findViewById(R.id.send_email).performClick();
        settle(main);

        assertEquals("sam.lee@harborfitness.example is already a member.", dialogTexts().get(1));
        // The server refused the already-member address, so no invite was stored.
        assertEquals(0, business().getAsJsonArray("invites").size());
    }

    // ---- the roads to the screens

    private static MainNavigationActivity openRewards() throws Exception {
        // The signed-in main screen, with the rewards row opened from the drawer.
        MainNavigationActivity main = launchSignedIn();
        drawerClick(main, main.getString(R.string.menu_perkville));
        settle(main);
        return main;
    }

    private static MainNavigationActivity openRedeem() throws Exception {
        MainNavigationActivity main = openRewards();
        // The redeem button on the points summary opens the redeem list, which needs a balance
        // covering the cheapest perk.
        main.findViewById(R.id.redeem).performClick();
        settle(main);
        return main;
    }

    private static MainNavigationActivity openInvite() throws Exception {
        MainNavigationActivity main = openRewards();
        // The refer-friends button opens the invite form.
        main.findViewById(R.id.refer_friends).performClick();
        settle(main);
        return main;
    }

    private static ViewGroup list(Fragment fragment) {
        // The fragment's list must use android.R.id.list. A fragment without one makes the cast or
        // a later call fail.
        return (ViewGroup) fragment.getView().findViewById(android.R.id.list);
    }

    /** The row of the fragment's list that shows the text. */
    private static View row(Fragment fragment, String text) {
        // A row matches only when one of its texts equals the string exactly, because
        // List.contains compares with equals. The first match wins.
        ViewGroup list = list(fragment);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // On a miss, all the list's texts are put in the error to help find the failure.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The text of the view with that id in each row of the fragment's list that has one. */
    private static List<String> rowTitles(Fragment fragment, int id) {
        // Rows that lack the view, such as section headers, are skipped, so the result can be
        // shorter than the child count.
        List<String> out = new ArrayList<>();
        ViewGroup list = list(fragment);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    private static List<String> dialogTexts() {
        // The assertion fails clearly when no dialog is up, before the window is touched.
        Dialog dialog = AppHost.shownDialog();
        assertNotNull("no dialog shows", dialog);
        return texts(dialog.getWindow().getDecorView());
    }

    private static JsonObject business() throws Exception {
        // Only the first loyalty business in the state is used.
        return state().getAsJsonObject("perkville").getAsJsonArray("businesses").get(0).getAsJsonObject();
    }

    /** The signed-in member's loyalty record (matched by e-mail). */
    private static JsonObject member() throws Exception {
        // The first member with the signed-in address is returned. Any other address throws.
        for (JsonElement m : business().getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("email").getAsString().equals("member@harborfitness.example")) return m.getAsJsonObject();
        }
        throw new AssertionError("no member");
    }
}
