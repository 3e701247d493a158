/*
 * Keeps checkout payment state in four fields and moves it through Bundles as JSON strings.
 * toBundle writes one key per field, and the Bundle constructor reads the same keys back. The
 * balance is stored as its total plus two parallel lists, applied methods and amounts, and is
 * rebuilt by re-applying each pair. With no saved or set balance, getCartBalance creates one from
 * the cart on first use, and getPaymentSelector returns that same object.
 */
package com.weldaza.fma.util;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment side of a checkout or of the payment cards screen: the cart, how its balance is
 * paid, the client's payment methods and the site's payment configuration. It travels in Bundles
 * (saved state, the payment selection screen) as JSON.
 */
public class ViewStateHolder {

    /** Key of the state bundle in a saved-instance-state bundle. */
    public static final String STATE_KEY = "ViewStateHolder.STATE_KEY";

    private static final Gson GSON = new Gson();
    /**
     * Type tokens make Gson rebuild the lists with PaymentMethod and BigDecimal elements; a raw
     * list would come back holding generic maps and numbers.
     */
    private static final Type METHOD_LIST = new TypeToken<ArrayList<PaymentMethod>>() {}.getType();
    private static final Type AMOUNT_LIST = new TypeToken<ArrayList<BigDecimal>>() {}.getType();

    private Cart cart;
    private CartBalance cartBalance;
    /**
     * Never null: the constructor, the setter and reset all leave a list.
     */
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private PaymentConfiguration paymentConfiguration;

    /** Restores the state written by toBundle(); a null bundle gives an empty state. */
    public ViewStateHolder(Bundle state) {
        if (state == null) {
            return;
        }
        cart = fromJson(state.getString("cart"), Cart.class);
        paymentConfiguration = fromJson(state.getString("configuration"), PaymentConfiguration.class);
        ArrayList<PaymentMethod> methods = fromJson(state.getString("methods"), METHOD_LIST);
        if (methods != null) {
            paymentMethods = methods;
        }
        // balanceTotal is present only when a balance was saved; otherwise getCartBalance later
        // builds one from the cart. Pairs are re-applied by index: methods [gift card, card] with
        // amounts [10.00, 25.50] become two payments.
        if (state.containsKey("balanceTotal")) {
            // The total is stored as a plain decimal string, so it comes back with its exact value
            // and scale.
            cartBalance = new CartBalance(new BigDecimal(state.getString("balanceTotal")));
            ArrayList<PaymentMethod> applied = fromJson(state.getString("balanceMethods"), METHOD_LIST);
            ArrayList<BigDecimal> amounts = fromJson(state.getString("balanceAmounts"), AMOUNT_LIST);
            for (int i = 0; applied != null && amounts != null && i < applied.size(); i++) {
                cartBalance.applyPayment(applied.get(i), amounts.get(i));
            }
        }
    }

    /** The state saved under STATE_KEY in a saved-instance-state bundle (empty when there is none). */
    public static ViewStateHolder fromBundle(Bundle savedInstanceState) {
        return new ViewStateHolder(savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // A null cart or configuration is written as a null string, which fromJson turns back into
        // null.
        bundle.putString("cart", cart != null ? GSON.toJson(cart) : null);
        bundle.putString("configuration", paymentConfiguration != null ? GSON.toJson(paymentConfiguration) : null);
        bundle.putString("methods", GSON.toJson(paymentMethods, METHOD_LIST));
        // Only an existing balance is saved; calling getCartBalance before toBundle creates one,
        // so its total is then saved too.
        if (cartBalance != null) {
            List<PaymentMethod> applied = cartBalance.getAppliedPaymentMethods();
            ArrayList<BigDecimal> amounts = new ArrayList<>();
            // Amounts are collected in the order of applied, which keeps the two lists paired by
            // index.
            for (PaymentMethod method : applied) {
                amounts.add(cartBalance.getAppliedAmount(method));
            }
            bundle.putString("balanceTotal", cartBalance.getTotal().toPlainString());
            bundle.putString("balanceMethods", GSON.toJson(applied, METHOD_LIST));
            bundle.putString("balanceAmounts", GSON.toJson(amounts, AMOUNT_LIST));
        }
        return bundle;
    }

    private static <T> T fromJson(String json, Type type) {
        // Null JSON gives null; T comes from the assignment, so the caller's variable must match
        // type.
        return json != null ? GSON.<T>fromJson(json, type) : null;
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }

    /** The balance of the current cart; made from the cart when none was set. */
    public CartBalance getCartBalance() {
        // Built once from the cart as it is at that moment; a later setCart does not replace an
        // existing balance.
        if (cartBalance == null) {
            cartBalance = new CartBalance(cart);
        }
        return cartBalance;
    }

    public void setCartBalance(CartBalance cartBalance) {
        this.cartBalance = cartBalance;
    }

    public PaymentSelector getPaymentSelector() {
        return getCartBalance();
    }

    /**
     * Returns the live list, so changes made by callers go straight into the state.
     */
    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods != null ? paymentMethods : new ArrayList<PaymentMethod>();
    }

    /** Adds a method the client did not have yet; false when it is already known. */
    public boolean addPaymentMethod(PaymentMethod method) {
        // Duplicates are judged by PaymentMethod.equals; null is refused.
        if (method == null || paymentMethods.contains(method)) {
            return false;
        }
        return paymentMethods.add(method);
    }

    public PaymentConfiguration getPaymentConfiguration() {
        return paymentConfiguration;
    }

    public void setPaymentConfiguration(PaymentConfiguration paymentConfiguration) {
        this.paymentConfiguration = paymentConfiguration;
    }

    /** Forgets the cart, its balance, the payment methods and the configuration. */
    public void reset() {
        cart = null;
        cartBalance = null;
        paymentMethods = new ArrayList<>();
        paymentConfiguration = null;
    }
}
