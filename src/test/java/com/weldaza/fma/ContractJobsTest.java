/*
 * Walks a signed-in member through buying a membership contract: contract details, start date,
 * terms, signature and checkout with autopay. openContract reaches the details screen from the
 * main screen. Each test then presses through the later screens and checks two things: the texts
 * each screen shows, and the JSON read back through cart(), sales() and lastSale(). Sign-in,
 * presses, date picking and card payment come from PurchaseJobsTest. After each step the test
 * calls settle and inspects the activity it returns. openContract and sign are static, so other
 * tests can reuse the road to the details screen and the signature stroke.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weldaza.fma.views.ContractDetailsActivity;
import com.weldaza.fma.views.ContractSignatureActivity;
import com.weldaza.fma.views.ContractTermsConditionsActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.realfc.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.weldaza.fma.PurchaseJobsTest.backToMain;
import static com.weldaza.fma.PurchaseJobsTest.cart;
import static com.weldaza.fma.PurchaseJobsTest.click;
import static com.weldaza.fma.PurchaseJobsTest.lastSale;
import static com.weldaza.fma.PurchaseJobsTest.payWithCard;
import static com.weldaza.fma.PurchaseJobsTest.pickDate;
import static com.weldaza.fma.PurchaseJobsTest.press;
import static com.weldaza.fma.PurchaseJobsTest.sales;
import static com.weldaza.fma.PurchaseJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a membership contract: details, start date, terms, signature, checkout with autopay. */
public class ContractJobsTest extends AppTest {

    @Test
    public void aMemberSignsTheMembershipAndPaysItWithAutopayOnAStoredCard() throws Exception {
        // The main activity is kept so backToMain can return to it after checkout.
        Activity main = signIn();
        Activity details = openContract(main);
        // The totals are read while still on the details screen. today formats the total the way
        // the screen does, so a total of 98.5 becomes "$98.50". It is checked again at checkout
        // and also gives the membership's prorated share below.
        JsonObject totals = cart().getAsJsonObject("totals");
        String today = String.format("$%.2f", totals.get("total").getAsDouble());
        // containsAll ignores order and any extra texts. The subtotal $168.00 is the $119.00
        // membership plus the $49 fee that the sale items check later.
        assertTrue(texts(details).containsAll(Arrays.asList("Unlimited classes for 12 months, paid monthly by autopay on the 1st.",
                "Recurring payment", "$119.00", "Unlimited monthly membership", "Recurring", "Membership registration fee", "One-time",
                "Subtotal", "$168.00", "Today's total", today)));

        press(details, R.id.contract_details_button_next);
        // settle returns the activity the press brought up, which must be the terms screen.
        Activity terms = settle(details);
        assertTrue(terms instanceof ContractTermsConditionsActivity);
        assertTrue(texts(terms).contains("Terms and conditions of Unlimited membership (12 months)"));
        press(terms, R.id.activity_contract_terms_button_next);
        Activity signature = settle(terms);
        // Moving on to the signature finishes the terms activity, so it does not stay on the back
        // stack.
        assertTrue(terms.isFinishing());
        // Drawing a stroke is what shows the submit item. The test without a signature finds the
        // item hidden.
        sign(signature);
        assertTrue(((ContractSignatureActivity) signature).getSubmitMenuItem().isVisible());
        shadowOf(signature).clickMenuItem(R.id.menu_item);
        // Submitting does not finish the signature screen at once. Waiting on isFinishing before
        // settle makes the next activity the checkout and not the signature screen itself.
        waitFor(signature::isFinishing);
        Activity checkout = settle(signature);
        assertTrue(checkout instanceof POSCheckoutActivity);
        // The first cart package's signed flag is set only once the signature has been submitted.
        assertTrue(cart().getAsJsonArray("packages").get(0).getAsJsonObject().get("signed").getAsBoolean());
        assertTrue(texts(checkout).containsAll(Arrays.asList("Unlimited membership (12 months)", "Recurring payment", "$119.00", today)));

        // the card chosen pays today's total and becomes the autopay card
        checkout = payWithCard(checkout, "Card ending in 1111");
        press(checkout, R.id.button_checkout);
        backToMain(main);
        // The first saved contract ties package 7001 to payment method 501, the stored card picked
        // at checkout.
        JsonObject contract = sales().getAsJsonArray("contracts").get(0).getAsJsonObject();
        assertEquals(Arrays.asList(7001, 501), Arrays.asList(contract.get("packageId").getAsInt(),
                contract.getAsJsonObject("paymentMethod").get("id").getAsInt()));
        // The autopay price is the full monthly $119, not the prorated amount charged today.
        assertEquals(119.0, contract.get("autopayPrice").getAsDouble(), 0);
        // each item at what was charged for it: the fee in full, the rest (the first, prorated month) on the membership
        JsonArray items = lastSale().getAsJsonArray("items");
        // The membership's amountPaid is the total minus the $49 fee, rounded to cents. A total of
        // 98.37 gives round(4937.0) / 100.0 = 49.37, which avoids comparing raw floating-point
        // differences.
        assertEquals(Arrays.asList("Unlimited monthly membership", Math.round((totals.get("total").getAsDouble() - 49) * 100) / 100.0, "Membership registration fee", 49.0),
                Arrays.asList(items.get(0).getAsJsonObject().get("description").getAsString(), items.get(0).getAsJsonObject().get("amountPaid").getAsDouble(),
                        items.get(1).getAsJsonObject().get("description").getAsString(), items.get(1).getAsJsonObject().get("amountPaid").getAsDouble()));
    }

    @Test
    public void aNewStartDateIsSavedToTheCartAndItsPricesShown() throws Exception {
        Activity details = openContract(signIn());
        // The start date is read before the change so the new value can be compared with it.
        String before = cart().getAsJsonArray("packages").get(0).getAsJsonObject().getAsJsonObject("catalogPackage")
                .getAsJsonObject("contractTemplate").get("startDate").getAsString();
        press(details, R.id.contract_details_button_change_date);
        // Two months ahead keeps the picked month clear of the current start month. pickDate takes
        // only a month and a year.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 2);
        pickDate(details, next.get(Calendar.MONTH), next.get(Calendar.YEAR));
        // Settling lets the date change reach the cart and redraw the prices before they are read.
        settle(details);
        JsonObject template = cart().getAsJsonArray("packages").get(0).getAsJsonObject().getAsJsonObject("catalogPackage")
                .getAsJsonObject("contractTemplate");
        assertNotEquals(before, template.get("startDate").getAsString());
        // The shown total must match the cart total recomputed for the new start date.
        assertTrue(texts(details).contains(String.format("$%.2f", cart().getAsJsonObject("totals").get("total").getAsDouble())));
    }

    @Test
    public void withoutASignatureNothingIsUploadedAndLeavingTheDetailsResetsTheCart() throws Exception {
        Activity details = openContract(signIn());
        press(details, R.id.contract_details_button_next);
        Activity terms = settle(details);
        press(terms, R.id.activity_contract_terms_button_next);
        Activity signature = settle(terms);
        // Nothing has been drawn, so the submit item is hidden. The click below still reaches the
        // menu handler through the shadow.
        assertFalse(((ContractSignatureActivity) signature).getSubmitMenuItem().isVisible());
        shadowOf(signature).clickMenuItem(R.id.menu_item);
        // Idling the main looper lets the required-signature message be shown before the texts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(signature).contains(signature.getString(R.string.required_signature)));
        assertFalse(cart().getAsJsonArray("packages").get(0).getAsJsonObject().get("signed").getAsBoolean());
        assertTrue(signature instanceof ContractSignatureActivity && !signature.isFinishing());

        // The current cart object is kept. The wait below compares by reference, so it ends as
        // soon as cart() returns a different object.
        JsonObject cart = cart();
        shadowOf(details).clickMenuItem(android.R.id.home);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and destroying the details activity through Instrumentation acts out leaving it
        // after the home press.
        instrumentation.callActivityOnPause(details);
        instrumentation.callActivityOnDestroy(details);
        waitFor(() -> cart() != cart);
        // The old cart object is now marked Abandoned, and the fresh cart holds no packages.
        assertEquals("Abandoned", cart.get("state").getAsString());
        assertEquals(0, cart().getAsJsonArray("packages").size());
    }

    /** Buy services, the autopay category, the contract. */
    static Activity openContract(Activity main) throws Exception {
        drawerClick(main, main.getString(R.string.menu_buy_services));
        settle(main);
        click(main, "Autopay contracts");
        Activity services = settle(main);
        // subList(2, 5) takes the third to fifth texts of the services screen: the price, the
        // contract name and its category label.
        assertEquals(Arrays.asList("$119.00", "Unlimited membership (12 months)", "Autopay"), texts(services).subList(2, 5));
        click(services, "Unlimited membership (12 months)");
        Activity details = settle(services);
        assertTrue(details instanceof ContractDetailsActivity);
        return details;
    }

    /** A stroke across the signature pad. */
    static void sign(Activity signature) {
        // Touch events go straight to the pad view, so no layout hit-testing is involved.
        View pad = signature.findViewById(R.id.signature_view_signature);
        long t = android.os.SystemClock.uptimeMillis();
        // The three events share one down time t and follow it 10 ms apart. They run down at
        // (10,10), move to (60,40) and lift at (90,30), which gives the pad a single non-empty
        // stroke.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
    }
}
