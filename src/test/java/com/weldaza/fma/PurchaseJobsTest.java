/*
 * Robolectric tests drive the app's buying screens end to end: the service catalog, checkout with
 * promo codes, gift cards, account credit and stored cards, abandoning a cart, workshop passes,
 * and adding, deleting or updating payment cards. Each test signs in through the drawer, walks the
 * screens with text-based clicks and id-based presses, and then checks both the visible texts and
 * the server's JSON state. That state, read through state(), is shared: tests change it before
 * signIn to shape the fixture and read it afterwards to see what was sold or stored. A child
 * screen is always left through returnTo or backToMain, which replay the lifecycle calls and
 * result delivery the test runner does not make by itself.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.POSCheckoutActivity;
import com.weldaza.fma.views.fragments.RecyclerListFragment;
import com.weldaza.realfc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.weldaza.fma.BookingJobsTest.busy;
import static com.weldaza.fma.BookingJobsTest.dialog;
import static com.weldaza.fma.BookingJobsTest.dialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying services: the catalog, checkout with its payments, the legacy list, payment cards. */
public class PurchaseJobsTest extends AppTest {

    /**
     * Tax here is 8.75%: the $160.00 pass carries $14.00 tax, so the card payment is the full
     * $174.00 and the finalized sale records that as amountPaid.
     */
    @Test
    public void aMemberBuysAPassWithAStoredCardAndMyPurchasesListsIt() throws Exception {
        Activity main = signIn();
        drawerClick(main, main.getString(R.string.menu_buy_services));
        settle(main);
        // The four categories only appear once settle has run the drawer's navigation; Autopay
        // contracts shows because the default fixture has packages.
        assertTrue(texts(main).containsAll(Arrays.asList("Class passes", "Personal training", "Workshops", "Autopay contracts")));
        click(main, "Class passes");
        Activity services = settle(main);
        // price, deal, series count; the intro offer is for new clients, the membership is a time series
        assertEquals(Arrays.asList("SELECT A PASS", "$160.00", "10-class pass", "10 classes", "Deal", "$22.00", "Single class", "1 class",
                "$30.00", "Intro offer: 3 classes", "3 classes", "$119.00", "Unlimited monthly membership", "Unlimited"),
                texts(services).subList(1, texts(services).size()));

        click(services, "10-class pass");
        Activity checkout = settle(services);
        assertTrue(texts(checkout).containsAll(Arrays.asList("Subtotal", "$160.00", "Tax", "$14.00", "Today's total", "$174.00")));
        checkout = payWithCard(checkout, "Card ending in 1111");
        // Choosing the card alone already records a payment on the server cart, before the
        // checkout button is pressed.
        assertEquals(174.0, payments().get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        press(checkout, R.id.button_checkout);
        backToMain(main);

        // back on the categories, the success note shows, then dismisses itself
        assertEquals(Arrays.asList(main.getString(R.string.checkout_success_message)), texts(dialog().getWindow().getDecorView()));
        assertTrue(texts(main).contains("Class passes"));
        // The checkout's result is read on the server: the cart turns Finalized and a sale is
        // appended whose first item is the pass.
        assertEquals("Finalized", cart().get("state").getAsString());
        JsonObject sale = lastSale();
        assertEquals("10-class pass", sale.getAsJsonArray("items").get(0).getAsJsonObject().get("description").getAsString());
        assertEquals(174.0, sale.getAsJsonArray("items").get(0).getAsJsonObject().get("amountPaid").getAsDouble(), 0);
        drawerClick(main, "My purchases");
        settle(main);
        assertEquals(Arrays.asList("10-class pass", "Harbor Fitness Downtown", "Price", "$160.00", "Tax", "$14.00", "Total", "$174.00"),
                texts(main).subList(5, 13));
    }

    /**
     * An empty packages array on the sales side is enough to hide the autopay category while the
     * others stay listed.
     */
    @Test
    public void theAutopayCategoryShowsOnlyWhenTheStudioSellsContracts() throws Exception {
        sales().add("packages", new JsonArray());
        Activity main = signIn();
        drawerClick(main, main.getString(R.string.menu_buy_services));
        settle(main);
        assertTrue(texts(main).contains("Class passes"));
        assertFalse(texts(main).contains("Autopay contracts"));
    }

    /**
     * Starts from the $174.00 cart of the 10-class pass, so every total below is derived from
     * $160.00 at 8.75% tax.
     */
    @Test
    public void aPromoCodeIsIgnoredEmptyRefusedUnknownAppliedAndRemoved() throws Exception {
        Activity checkout = checkout(signIn(), "Class passes", "10-class pass");
        click(checkout, "Add promo code");
        enter("");
        settle(checkout);
        // An empty code is dropped silently: no dialog opens and the cart keeps no discounts.
        assertNull(dialog());
        assertEquals(0, cart().getAsJsonArray("discounts").size());

        click(checkout, "Add promo code");
        enter("NOPE");
        settle(checkout);
        assertEquals(checkout.getString(R.string.generic_messsage_cart_error), dialogTexts().get(0));
        // The negative button closes the cart error so the next promo attempt starts without an
        // open dialog.
        dialog().findViewById(R.id.button_negative).performClick();

        click(checkout, "Add promo code");
        enter("WELCOME10");
        settle(checkout);
        // WELCOME10 takes 10% off: $160.00 − $16.00 = $144.00, tax 8.75% of $144.00 = $12.60,
        // total $156.60, which the server cart's totals agree with.
        assertTrue(texts(checkout).containsAll(Arrays.asList("Discount", "-$16.00", "Tax", "$12.60", "$156.60")));
        assertEquals(156.60, cart().getAsJsonObject("totals").get("total").getAsDouble(), 0);

        // Pressing the applied promo row removes the code, restoring the $174.00 total and an
        // empty discounts array.
        press(checkout, R.id.layout_applied_promo_code);
        settle(checkout);
        assertTrue(texts(checkout).containsAll(Arrays.asList("Add promo code", "$174.00")));
        assertEquals(0, cart().getAsJsonArray("discounts").size());
    }

    /**
     * Worked split of the $174.00 total: gift card $25.00, account credit $15.00, leaving $134.00
     * for the card.
     */
    @Test
    public void giftCardAndAccountCreditPayPartAndACardTheRest() throws Exception {
        Activity checkout = checkout(signIn(), "Class passes", "10-class pass");
        // Each refused number shows its reason as the last text on the checkout and adds no
        // payment to the cart.
        for (String[] refused : new String[][]{{"123", "This gift card number is not valid."},
                {"6000123400037", "This gift card has no balance left."},
                {"6000123400045", "Gift cards cannot be used in the app at this studio."}}) {
            click(checkout, "Add gift card");
            enter(refused[0]);
            settle(checkout);
            assertEquals(refused[1], last(texts(checkout)));
        }
        assertEquals(0, payments().size());
        click(checkout, "Add gift card");
        enter("6000123400011");
        settle(checkout);
        // the account credit asks first
        press(checkout, R.id.layout_applied_account_balance);
        assertEquals(checkout.getString(R.string.message_account_credit_usage), dialogTexts().get(0));
        dialog().findViewById(R.id.button_positive).performClick();
        settle(checkout);
        assertTrue(texts(checkout).containsAll(Arrays.asList("Gift card", "-$25.00", "Account credit", "-$15.00", "$134.00")));

        // what is still due blocks the checkout until a card pays it
        press(checkout, R.id.button_checkout);
        // The checkout refuses to proceed while $134.00 is uncovered and names the count of
        // payment methods already applied.
        assertEquals("Your 2 payment methods do not cover the total. $134.00 is still due.", dialogTexts().get(0));
        dialog().findViewById(R.id.button_positive).performClick();
        click(checkout, "Change");
        Activity select = settle(checkout);
        click(select, "Card ending in 1111");
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the card on the select screen assigns it exactly the remaining $134.00, giving
        // three payments in all.
        assertTrue(texts(select).contains("$134.00"));
        press(select, R.id.done);
        checkout = returnTo(select, checkout);
        assertEquals(3, payments().size());

        press(checkout, R.id.button_checkout);
        waitFor(() -> "Finalized".equals(cart().get("state").getAsString()));
        // After finalizing, the gift card and the account credit are both drawn to zero while the
        // sale still records the whole $174.00 as paid.
        assertEquals(0.0, giftCard("6000123400011").get("balance").getAsDouble(), 0);
        assertEquals(0.0, sales().getAsJsonObject("accountCredit").get("100015").getAsDouble(), 0);
        assertEquals(174.0, lastSale().getAsJsonArray("items").get(0).getAsJsonObject().get("amountPaid").getAsDouble(), 0);
    }

    /**
     * A gift card with $200 covers the whole $174.00 on its own, so the cart holds a single
     * payment of that amount.
     */
    @Test
    public void theServersRefusalOfTheCheckoutIsShownAndNothingIsSold() throws Exception {
        Activity checkout = checkout(signIn(), "Class passes", "10-class pass");
        giftCard("6000123400029").addProperty("balance", 200);
        click(checkout, "Add gift card");
        enter("6000123400029");
        settle(checkout);
        assertEquals(174.0, payments().get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        int sales = studio().getAsJsonArray("sales").size();
        // the card is spent elsewhere meanwhile
        giftCard("6000123400029").addProperty("balance", 20);
        press(checkout, R.id.button_checkout);
        settle(checkout);
        assertEquals(Arrays.asList(checkout.getString(R.string.error_checkout_failed_title), checkout.getString(R.string.error_checkout_failed_message), "OK"), dialogTexts());
        // The refused cart stays Active and the studio's sales list keeps its earlier size.
        assertEquals("Active", cart().get("state").getAsString());
        assertEquals(sales, studio().getAsJsonArray("sales").size());
    }

    /**
     * Leaving through the home button must abandon the open cart on the server and leave the
     * member with a fresh, empty one.
     */
    @Test
    public void leavingTheCheckoutAbandonsItsCart() throws Exception {
        Activity checkout = checkout(signIn(), "Class passes", "Single class");
        JsonObject cart = cart();
        assertEquals(1, cart.getAsJsonArray("items").size());
        // The activity only marks itself finishing; the pause and destroy calls after it run the
        // lifecycle that Robolectric does not run on its own.
        shadowOf(checkout).clickMenuItem(android.R.id.home);
        assertTrue(checkout.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(checkout);
        instrumentation.callActivityOnDestroy(checkout);
        // Compares by identity: the wait ends once cart() returns a different JSON object, which
        // the old reference then shows as Abandoned.
        waitFor(() -> cart() != cart);
        assertEquals("Abandoned", cart.get("state").getAsString());
        assertEquals(0, cart().getAsJsonArray("items").size());
    }

    @Test
    public void aFreeCartIsShownOnceAndChecksOutWithoutPayment() throws Exception {
        // The Single class service sits at index 2 of the fixture's services, as the checkout
        // below picks it and shows $0.00.
        studio().getAsJsonArray("services").get(2).getAsJsonObject().addProperty("price", 0);
        Activity main = signIn();
        Activity checkout = checkout(main, "Class passes", "Single class");
        assertTrue(texts(checkout).containsAll(Arrays.asList("Today's total", "$0.00")));
        // No payment dialog or prompt appears for a zero total, and the checkout goes straight
        // through to the main screen.
        assertNull(dialog());
        press(checkout, R.id.button_checkout);
        backToMain(main);
        assertEquals("Finalized", cart().get("state").getAsString());
        assertEquals("Single class", lastSale().getAsJsonArray("items").get(0).getAsJsonObject().get("description").getAsString());
    }

    /**
     * Emptying clientServices leaves the member without a pass, so booking the workshop asks for
     * one.
     */
    @Test
    public void aWorkshopThatNeedsPaymentListsTheServicesOfTheClientsLocationAndTheChosenOneIsBoughtForIt() throws Exception {
        studio().add("clientServices", new JsonArray());
        JsonArray services = studio().getAsJsonArray("services");
        // a second workshop pass, sold only at Riverside (the member's home is Downtown), and a cheaper one
        JsonObject riverside = services.get(3).getAsJsonObject().deepCopy();
        riverside.addProperty("id", 9);
        riverside.addProperty("productId", 1102);
        riverside.addProperty("name", "Riverside workshop pass");
        riverside.addProperty("locationId", 2);
        services.add(riverside);
        JsonObject single = services.get(3).getAsJsonObject().deepCopy();
        single.addProperty("id", 10);
        single.addProperty("productId", 1103);
        single.addProperty("name", "Any workshop session");
        single.addProperty("price", 40);
        services.add(single);
        Activity main = signIn();
        drawerClick(main, "Workshops");
        settle(main);
        click(main, "10K running series");
        settle(main);
        press(main, R.id.class_button);
        // The Riverside pass is absent because the list holds only services of the member's home
        // location; the $40.00 pass shows tax $3.50 at 8.75%.
        Activity list = busy(main);

        // the server lists them by id; the gym's order is by name
        assertEquals(Arrays.asList("Almost there! Buy a pass for 1 session to finish booking.", "WORKSHOPS",
                "Any workshop session", "$40.00", "$3.50", "Workshop pass (4 sessions)", "$96.00", "$8.40"),
                texts(list).subList(1, texts(list).size()));
        click(list, "Workshop pass (4 sessions)");
        settle(list);
        click(list, "Checkout");
        Activity checkout = settle(list);
        assertTrue(checkout instanceof POSCheckoutActivity);
        // The checkout carries the workshop's name and time with the pass: $96.00 plus $8.40 tax
        // gives $104.40.
        assertTrue(texts(checkout).containsAll(Arrays.asList("10K running series", "7:00 PM - 8:00 PM",
                "Workshop pass (4 sessions)", "$96.00", "$8.40", "$104.40")));
        checkout = payWithCard(checkout, "Card ending in 1111");
        press(checkout, R.id.button_checkout);
        backToMain(main);
        // the workshop screen notes the purchase and enrolls with it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        busy(main);
        assertEquals("You are booked for 10K running series.", dialogTexts().get(1));
        JsonObject visit = last(studio().getAsJsonArray("visits")).getAsJsonObject();
        assertEquals("10K running series", visit.get("name").getAsString());
        // The new visit is stored as paid because the pass bought above covers it.
        assertFalse(visit.get("unpaid").getAsBoolean());
    }

    @Test
    public void paymentCardsAreListedAndAStoredOneIsDeletedAfterConfirmation() throws Exception {
        Activity main = openPaymentCards();
        // Rows come from the recycler in the content fragment: the credit row with its balance,
        // the studio's card on file (4242), the stored card (1111) and the add row.
        assertEquals(Arrays.asList("Account credit", "Balance: $15.00", "4242", "1111", "Add a new card"), cardRows(main));
        press(main, R.id.info_icon);
        assertEquals(Arrays.asList(main.getString(R.string.accepted_here_title), "Visa\nMasterCard\nAmericanExpress\nDiscover", "OK"), dialogTexts());
        dialog().findViewById(R.id.button_positive).performClick();
        // the studio's card on file is the studio's to remove
        click(main, "4242");
        assertEquals(main.getString(R.string.delete_subscriber_card_message, main.getString(R.string.app_name)), dialogTexts().get(0));
        dialog().findViewById(R.id.button_positive).performClick();
        click(main, "1111");
        // Declining the delete keeps the stored card, so the sales side still holds one card after
        // settling.
        dialog().findViewById(R.id.button_negative).performClick();
        settle(main);
        assertEquals(1, sales().getAsJsonArray("cards").size());
        click(main, "1111");
        assertEquals(main.getString(R.string.pos_delete_card_message), dialogTexts().get(1));
        dialog().findViewById(R.id.button_positive).performClick();
        settle(main);
        assertEquals(Arrays.asList("Account credit", "Balance: $15.00", "4242", "Add a new card"), cardRows(main));
        assertEquals(0, sales().getAsJsonArray("cards").size());
        assertTrue(studio().getAsJsonArray("clients").get(0).getAsJsonObject().get("clientCreditCard").isJsonObject());
    }

    @Test
    public void aCardIsAddedAfterItsNameNumberExpiryBrandAndBillingAddressAreChecked() throws Exception {
        // Only Visa and AmericanExpress are accepted, which makes the later MasterCard-brand
        // number fail on brand rather than on form.
        sales().add("acceptedCardTypes", new com.google.gson.Gson().toJsonTree(new String[]{"Visa", "AmericanExpress"}));
        Activity main = openPaymentCards();
        click(main, "Add a new card");
        Activity add = settle(main);

        // Pressing next on an empty form flags the name, expiry and number fields at once without
        // leaving the page.
        press(add, R.id.next_button);
        assertEquals(Arrays.asList("Please enter the full name on the card.", "Please enter the expiration date."),
                Arrays.asList(fieldError(add, R.id.full_name_edit_text), fieldError(add, R.id.add_card_expiration_et)));
        assertEquals(add.getString(R.string.invalid_card_number), fieldError(add, R.id.credit_card_edit_text));
        ((EditText) add.findViewById(R.id.full_name_edit_text)).setText("Jamie Rivera");
        // A touch, not a click, opens the expiry picker, since the field takes focus first as in
        // touch mode; the click after it checks the picker opens again.
        tap(add.findViewById(R.id.add_card_expiration_et));
        settle(add);
        AppHost.answer(dialog());
        // tapped again, the expiry opens its picker again
        add.findViewById(R.id.add_card_expiration_et).performClick();
        settle(add);
        assertTrue(AppHost.answer(dialog()));
        ((EditText) add.findViewById(R.id.credit_card_edit_text)).setText("4111111111111112");
        press(add, R.id.next_button);
        assertEquals(add.getString(R.string.invalid_card_number), fieldError(add, R.id.credit_card_edit_text));
        // a valid number of a brand the studio does not take
        ((EditText) add.findViewById(R.id.credit_card_edit_text)).setText("5555555555554444");
        press(add, R.id.next_button);
        settle(add);
        assertEquals("Harbor Fitness Downtown does not accept this card type. Please use another card.", dialogTexts().get(0));
        dialog().findViewById(R.id.button_positive).performClick();
        // After the brand refusal the number field is cleared so the member must type another
        // card.
        assertEquals("", ((EditText) add.findViewById(R.id.credit_card_edit_text)).getText().toString());

        cardPage(add, "378282246310005");
        android.widget.Spinner country = (android.widget.Spinner) add.findViewById(R.id.country_spinner);
        android.widget.Spinner state = (android.widget.Spinner) add.findViewById(R.id.state_spinner);
        assertEquals("United States", country.getSelectedItem());
        // Saving with no billing data flags the address field and the state spinner's selected
        // row, while the country already defaults to United States.
        press(add, R.id.save_button);
        assertEquals(add.getString(R.string.error_field_required), fieldError(add, R.id.address_edit_text));
        assertEquals(add.getString(R.string.error_field_required), ((TextView) state.getSelectedView()).getError().toString());
        billingPage(add);
        press(add, R.id.save_button);
        main = returnTo(add, main);

        // the studio already keeps a card for the client: the new one replaces it there
        JsonObject onFile = studio().getAsJsonArray("clients").get(0).getAsJsonObject().getAsJsonObject("clientCreditCard");
        // The new card's last four, brand, billing state and holder replace the studio's card on
        // file, and the 4242 row gives way to 0005.
        assertEquals(Arrays.asList("0005", "AmericanExpress", "CA", "Jamie Rivera"), Arrays.asList(onFile.get("lastFour").getAsString(),
                onFile.get("cardType").getAsString(), onFile.get("state").getAsString(), onFile.get("cardHolder").getAsString()));
        assertEquals(Arrays.asList("Account credit", "Balance: $15.00", "0005", "1111", "Add a new card"), cardRows(main));
    }

    @Test
    public void aMemberWithoutACardAddsOneAtCheckoutAndPaysWithIt() throws Exception {
        // Clearing both the stored cards and the studio's card on file makes the checkout offer
        // only adding a payment method.
        sales().add("cards", new JsonArray());
        studio().getAsJsonArray("clients").get(0).getAsJsonObject().remove("clientCreditCard");
        Activity checkout = checkout(signIn(), "Class passes", "Single class");
        click(checkout, "Add a payment method");
        Activity add = settle(checkout);
        assertTrue(add instanceof com.weldaza.fma.views.AddPaymentCardActivity);
        cardPage(add, "4111111111111111");
        // billed to a country without states or provinces
        android.widget.Spinner country = (android.widget.Spinner) add.findViewById(R.id.country_spinner);
        // Loops over every entry without stopping; the last match wins, which is the single United
        // Kingdom entry.
        for (int i = 0; i < country.getCount(); i++) if ("United Kingdom".equals(country.getItemAtPosition(i))) country.setSelection(i);
        settle(add);
        billingPage(add);
        press(add, R.id.save_button);
        checkout = returnTo(add, checkout);
        // the card goes on file with the studio and pays the total
        assertEquals("1111", studio().getAsJsonArray("clients").get(0).getAsJsonObject().getAsJsonObject("clientCreditCard")
                .get("lastFour").getAsString());
        assertEquals(Arrays.asList(checkout.getString(R.string.card_added_message)), dialogTexts());
        // The card-added message is read first; the four seconds of delayed work then run before
        // the payment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        settle(checkout);
        // The card pays the Single class total: $22.00 plus 8.75% tax is $23.925, rounded to
        // $23.93.
        assertEquals(23.93, payments().get(0).getAsJsonObject().get("amount").getAsDouble(), 0);
        assertTrue(texts(checkout).contains("Card ending in 1111"));
        press(checkout, R.id.button_checkout);
        waitFor(() -> "Finalized".equals(cart().get("state").getAsString()));
        assertEquals("Single class", lastSale().getAsJsonArray("items").get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void theStudiosCardOnFileIsUpdatedAfterItsNumberAndExpiryAreChecked() throws Exception {
        Activity main = signIn();
        // the billing form opens from the booking's "missing billing info" note
        new com.weldaza.fma.util.DialogHelper(main).showMissingBillingInfoDialog();
        AppHost.answer(dialog());
        settle(main);
        assertTrue(texts(main).containsAll(Arrays.asList("Name on card: Jamie Rivera\nVisa ending in 4242, expires 09/2029",
                "Jamie Rivera", "18 Harbor Street", "San Diego", "92101")));

        // Pressing update with the unchanged card data is refused with the profile card error.
        press(main, R.id.update);
        assertEquals(main.getString(R.string.profile_update_cc_card_error), dialogTexts().get(1));
        AppHost.answer(dialog());
        ((EditText) main.findViewById(R.id.card_number)).setText("4111111111111112");
        press(main, R.id.update);
        assertEquals(main.getString(R.string.checkout_cc_number_invalid), dialogTexts().get(1));
        AppHost.answer(dialog());
        ((EditText) main.findViewById(R.id.card_number)).setText("4111111111111111");
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Skipped in January, when no earlier month of the same year exists and the month argument
        // would be −1.
        if (now.get(java.util.Calendar.MONTH) > 0) {
            // a month already past is refused and the field keeps its date
            String before = ((EditText) main.findViewById(R.id.expiration_date)).getText().toString();
            press(main, R.id.expiration_date);
            pickDate(main, now.get(java.util.Calendar.MONTH) - 1, now.get(java.util.Calendar.YEAR));
            assertEquals(main.getString(R.string.dialog_expiration_date_invalid), dialogTexts().get(1));
            AppHost.answer(dialog());
            assertEquals(before, ((EditText) main.findViewById(R.id.expiration_date)).getText().toString());
        }
        press(main, R.id.expiration_date);
        // Month 5 is June in 0-based terms, so the server stores expMonth "06" and an expiry two
        // years ahead.
        pickDate(main, 5, now.get(java.util.Calendar.YEAR) + 2);
        press(main, R.id.update);
        settle(main);
        assertEquals(main.getString(R.string.profile_updatemyinfo_success), dialogTexts().get(1));
        AppHost.answer(dialog());
        settle(main);
        // After the success message is answered, the update form is no longer the content
        // fragment.
        assertFalse(content(main) instanceof com.weldaza.fma.views.fragments.UpdateCreditCardFragment);
        JsonObject onFile = studio().getAsJsonArray("clients").get(0).getAsJsonObject().getAsJsonObject("clientCreditCard");
        assertEquals("1111", onFile.get("lastFour").getAsString());
        assertEquals(Arrays.asList("06", String.valueOf(now.get(java.util.Calendar.YEAR) + 2)),
                Arrays.asList(onFile.get("expMonth").getAsString(), onFile.get("expYear").getAsString()));
    }

    /** Turns the shown date picker's year and month wheels to the values (month 0-based) and presses OK. */
    static void pickDate(Activity activity, int month, int year) {
        // Idling first lets the picker fragment, tagged dialogExpDate, be attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        com.weldaza.fma.views.dialogs.DatePickerDialogFragment2 picker = (com.weldaza.fma.views.dialogs.DatePickerDialogFragment2)
                ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialogExpDate");
        Dialog dialog = picker.getDialog();
        // Year is set before month; setValue on a NumberPicker does not notify its listener, so
        // onValueChange is called by hand with the old and new values.
        for (int[] wheel : new int[][]{{R.id.year, year}, {R.id.month, month}}) {
            android.widget.NumberPicker numbers = (android.widget.NumberPicker) dialog.findViewById(wheel[0]);
            int old = numbers.getValue();
            numbers.setValue(wheel[1]);
            picker.onValueChange(numbers, old, wheel[1]);
        }
        AppHost.answer(dialog);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the way there

    /** Signs in as member through the drawer's login screen; returns the main screen. */
    static Activity signIn() throws Exception {
        // Credentials are typed only after the sign-in button has opened the login form and the
        // looper has idled.
        Activity main = launch();
        drawerClick(main, main.getString(R.string.menu_login));
        Activity login = settle(main);
        press(login, R.id.sign_in);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.username)).setText("member");
        ((EditText) login.findViewById(R.id.password)).setText("Member2024");
        press(login, R.id.login);
        // The login screen finishes and hands its result back to the main screen, which is what
        // every test then works on.
        return returnTo(login, main);
    }

    /** Signs in, opens Buy services, the category and the item; returns the checkout screen. */
    static Activity checkout(Activity main, String category, String item) throws Exception {
        // The caller must already be signed in; each settle returns the screen that the previous
        // click opened.
        drawerClick(main, main.getString(R.string.menu_buy_services));
        settle(main);
        click(main, category);
        Activity services = settle(main);
        click(services, item);
        return settle(services);
    }

    /** Chooses the stored card on the select-payment screen the checkout's payment row opens. */
    static Activity payWithCard(Activity checkout, String card) throws Exception {
        // Only valid while no payment is set; once one is, the row reads Change and this text is
        // not found.
        click(checkout, "Add a payment method");
        Activity select = settle(checkout);
        click(select, card);
        shadowOf(Looper.getMainLooper()).idle();
        press(select, R.id.done);
        return returnTo(select, checkout);
    }

    /**
     * Signs in, then reaches the payment cards list through My account and the member card button
     * on the same main activity.
     */
    static Activity openPaymentCards() throws Exception {
        Activity main = signIn();
        drawerClick(main, "My account");
        settle(main);
        press(main, R.id.member_card_button);
        settle(main);
        return main;
    }

    /**
     * Expects the content fragment to be a RecyclerListFragment; any other fragment makes the cast
     * fail.
     */
    static List<String> cardRows(Activity main) {
        RecyclerView list = ((RecyclerListFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content)).getRecyclerView();
        return texts(list);
    }

    /** Fills a valid card for Jamie Rivera (expiring this month) and goes on to the billing page. */
    static void cardPage(Activity add, String number) throws Exception {
        ((EditText) add.findViewById(R.id.full_name_edit_text)).setText("Jamie Rivera");
        ((EditText) add.findViewById(R.id.credit_card_edit_text)).setText(number);
        // Answering the picker as opened keeps its preselected date, this month, which passes the
        // expiry check.
        tap(add.findViewById(R.id.add_card_expiration_et));
        settle(add);
        AppHost.answer(dialog());
        shadowOf(Looper.getMainLooper()).idle();
        press(add, R.id.next_button);
        settle(add);
    }

    /**
     * The billing fields are typed directly; the state loop starts at position 1, skipping
     * whatever entry sits at position 0, and finds nothing for countries without California.
     */
    static void billingPage(Activity add) throws Exception {
        ((EditText) add.findViewById(R.id.address_edit_text)).setText("18 Harbor Street");
        ((EditText) add.findViewById(R.id.city_edit_text)).setText("San Diego");
        ((EditText) add.findViewById(R.id.zip_edit_text)).setText("92101");
        android.widget.Spinner state = (android.widget.Spinner) add.findViewById(R.id.state_spinner);
        for (int i = 1; i < state.getCount(); i++) if ("California".equals(state.getItemAtPosition(i))) state.setSelection(i);
        settle(add);
    }

    // ---- the user's hands

    /** Clicks the nearest clickable view around the first view showing exactly this text. */
    static void click(Activity activity, String text) {
        // Searches the whole window, so the first visible match in depth-first order wins; the
        // assertion message lists the screen's texts when nothing matches.
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue(texts(activity) + " lacks " + text, view != null);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        // Climbs from a plain text view to its nearest clickable ancestor, such as a list row, so
        // a label stands for its row.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first over visible views only: a hidden or gone parent hides its whole subtree, and
     * texts are compared trimmed and exactly.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks the view with this id in the activity and idles the main looper so posted work runs;
     * the id must exist on screen.
     */
    static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap on the view (it takes the focus first, as in touch mode). */
    static void tap(View view) {
        // The down and up events share a start time and land 50 ms apart at (2, 2) in the view's
        // coordinates.
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
    }

    /** Types into the shown input dialog and presses its positive button. */
    static void enter(String text) throws Exception {
        // Requires a dialog that holds an EditText somewhere below its decor view.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = dialog();
        View field = dialog.getWindow().getDecorView();
        while (!(field instanceof EditText)) field = find((ViewGroup) field);
        ((EditText) field).setText(text);
        dialog.findViewById(R.id.button_positive).performClick();
    }

    /**
     * Returns the direct child that is an EditText or a group containing one, so the loop in enter
     * descends one level per call.
     */
    private static View find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText || child instanceof ViewGroup && find((ViewGroup) child) != null) return child;
        }
        return null;
    }

    /**
     * Reads the EditText's own error first; when none is set, walks up to the enclosing
     * TextInputLayout and takes its error instead, returning null if neither has one.
     */
    static String fieldError(Activity activity, int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        if (error == null) {
            View layout = activity.findViewById(field);
            while (!(layout instanceof android.support.design.widget.TextInputLayout)) layout = (View) layout.getParent();
            error = ((android.support.design.widget.TextInputLayout) layout).getError();
        }
        return error == null ? null : error.toString();
    }

    /**
     * An empty list has no last element and the get fails.
     */
    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Same as the list version for JSON arrays; the array must not be empty.
     */
    static JsonElement last(JsonArray list) {
        return list.get(list.size() - 1);
    }

    // ---- Android's part: results, the return to the main screen, waiting

    /** Returns from a finishing activity to the one that started it for a result, as Android does. */
    static Activity returnTo(Activity from, Activity to) throws Exception {
        // The caller's screen is paused and then gets the result before resuming, the order in
        // which Android delivers onActivityResult.
        waitFor(from::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(to);
        // The result is matched to the request through the intent that started the finishing
        // screen.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        resume(to);
        return settle(to);
    }

    /** Runs the app (its delayed tasks too) until it starts the main screen again, delivered as CLEAR_TOP|SINGLE_TOP does. */
    static Activity backToMain(Activity main) throws Exception {
        // Each round advances the main looper by 100 ms so delayed tasks fire, until some activity
        // start is queued.
        android.app.Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainNavigationActivity.class.getName(), intent.getComponent().getClassName());
        // The start must target MainNavigationActivity with CLEAR_TOP, so it is delivered to the
        // existing main screen through onNewIntent instead of a new instance.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnNewIntent(main, intent);
        resume(main);
        return settle(main);
    }

    /**
     * Calls Activity's performResume(boolean, String) by reflection, passing false and the reason
     * "result", so the full resume runs for a screen paused by hand.
     */
    static void resume(Activity activity) {
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "result"));
    }

    // ---- the server's state

    static JsonObject sales() throws Exception {
        // Sales-side state of the fake server: carts, cards, gift cards, account credit, packages
        // and accepted card types.
        return state().getAsJsonObject("sales");
    }

    /**
     * Studio-side state: services, clients, client services, visits and the sales list.
     */
    static JsonObject studio() throws Exception {
        return state().getAsJsonObject("studio");
    }

    /**
     * Settings of the first gym under the app section.
     */
    static JsonObject settings() throws Exception {
        return state().getAsJsonObject("app").getAsJsonArray("gyms").get(0).getAsJsonObject()
                .getAsJsonObject("info").getAsJsonObject("settings");
    }

    /**
     * The member's open cart, keyed by the same id as the account credit map; it is looked up
     * afresh on each call, so a replaced cart shows at once.
     */
    static JsonObject cart() throws Exception {
        return sales().getAsJsonObject("carts").getAsJsonObject("100015");
    }

    static JsonArray payments() throws Exception {
        return cart().getAsJsonArray("payments");
    }

    /**
     * Linear search by number; returns null when no gift card matches.
     */
    static JsonObject giftCard(String number) throws Exception {
        for (JsonElement e : sales().getAsJsonArray("giftCards")) {
            if (e.getAsJsonObject().get("number").getAsString().equals(number)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * The newest sale, taken as the last entry of the studio's sales list, which must not be
     * empty.
     */
    static JsonObject lastSale() throws Exception {
        return last(studio().getAsJsonArray("sales")).getAsJsonObject();
    }
}
