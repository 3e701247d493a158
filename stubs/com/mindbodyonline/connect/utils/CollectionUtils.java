/*
 * Stand-in: the SDK's checkout and payment-method helper (also the callers' PaymentUtils and
 * PaymentMethodUtils, pointed here): list and cart checks, payment-method look-ups and sums, the
 * gift card / account credit toggles on a checkout balance, the checkout status of a cart, card
 * icons, and sending a balance's payments to the cart.
 */
package com.mindbodyonline.connect.utils;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mindbodyonline.android.api.sales.PaymentApi;
import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.utils.CreditCardUtils;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.weldaza.fma.util.CartBalance;
import com.weldaza.realfc.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isNullOrEmpty(collection);
    }

    public static NumberFormat getCurrencyFormat() {
        return NumberFormat.getCurrencyInstance();
    }

    // ---- carts

    /** A cart whose order went through (being created, created or finalized). */
    public static boolean isCartCompleted(Cart cart) {
        if (cart == null || cart.getState() == null) {
            return false;
        }
        switch (cart.getState()) {
            case Creating:
            case Created:
            case Finalized:
                return true;
            default:
                return false;
        }
    }

    public static CartPackage getCartPackage(Cart cart) {
        return cart == null || cart.getPackages() == null || cart.getPackages().length == 0 ? null : cart.getPackages()[0];
    }

    public static CartDiscountItem getDiscountItem(Cart cart) {
        return cart == null || cart.getDiscounts() == null || cart.getDiscounts().length == 0 ? null : cart.getDiscounts()[0];
    }

    /** Whether the cart costs anything. */
    public static boolean requiresPayment(Cart cart) {
        return cart.getTotals().getTotal().compareTo(BigDecimal.ZERO) > 0;
    }

    /** Whether the cart holds a contract with a recurring autopay, which needs a card on file. */
    public static boolean requiresContractPaymentMethod(Cart cart) {
        CartPackage cartPackage = getCartPackage(cart);
        return cartPackage != null && cartPackage.getCatalogPackage() != null && cartPackage.getCatalogPackage().isContract()
                && cartPackage.getPricing().getAutopayPrice().compareTo(BigDecimal.ZERO) > 0;
    }

    /** The sum of the cart's payments of the type, or with excludeType of all other types. */
    public static BigDecimal getPaymentTotal(Cart cart, String type, boolean excludeType) {
        BigDecimal sum = BigDecimal.ZERO;
        for (CartPaymentItem payment : cart.getPayments()) {
            if (type.equals(payment.getPaymentMethod().getType()) != excludeType) {
                sum = sum.add(payment.getAmount());
            }
        }
        return sum;
    }

    /**
     * 0 ready to check out; 1 the applied payments do not match the total; 2 nothing in the cart;
     * 3 the cart is no longer open; 4 a payment method is needed; 6 the contract's autopay card is
     * missing.
     */
    public static int getCheckoutStatus(Cart cart) {
        if (cart == null || cart.getItems().length == 0 && cart.getPackages().length == 0) {
            return 2;
        }
        if (cart.getState() != Cart.State.Active) {
            return 3;
        }
        CartPackage cartPackage = getCartPackage(cart);
        if (requiresContractPaymentMethod(cart) && cartPackage.getContractPaymentMethod() == null) {
            return 6;
        }
        BigDecimal paid = BigDecimal.ZERO;
        for (CartPaymentItem payment : cart.getPayments()) {
            paid = paid.add(payment.getAmount());
        }
        int due = cart.getTotals().getTotal().compareTo(paid);
        if (due > 0 && cart.getPayments().length == 0) {
            return 4;
        }
        return due == 0 ? 0 : 1;
    }

    /** Explains a payment mismatch: how many methods are applied and what is left to pay. */
    public static String getPaymentErrorMessage(Context context, CartBalance balance, int pluralsRes) {
        int count = balance.getAppliedPaymentMethods().size();
        return context.getResources().getQuantityString(pluralsRes, count, count,
                getCurrencyFormat().format(balance.getRemaining()));
    }

    /** For a contract: what today's total pays and what autopay charges afterwards. */
    public static String getTodaysTotalMessage(Cart cart) {
        NumberFormat format = getCurrencyFormat();
        String message = "Today's total of " + format.format(cart.getTotals().getTotal())
                + " pays the first payment of your contract and its one-time items.";
        CartPackage cartPackage = getCartPackage(cart);
        if (cartPackage != null && cartPackage.getPricing().getAutopayPrice().compareTo(BigDecimal.ZERO) > 0) {
            message += " After that, autopay charges " + format.format(cartPackage.getPricing().getAutopayPrice())
                    + " per payment.";
        }
        return message;
    }

    public static int getErrorMessageRes(Exception e) {
        return e instanceof NoConnectionError || e instanceof NetworkError || e instanceof TimeoutError
                ? R.string.network_operation_error : 0;
    }

    /** Sends the payments to the cart; the callback gets whether the cart took them. */
    public static void processPayments(Cart cart, Map<PaymentMethod, BigDecimal> payments, int siteId,
            final TaskCallback<Boolean> callback) {
        PaymentApi.setCartPayments(siteId, payments, new Response.Listener<Cart>() {
            @Override
            public void onResponse(Cart response) {
                callback.onTaskComplete(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onTaskComplete(false);
            }
        });
    }

    // ---- payment methods

    public static List<PaymentMethod> getPaymentMethodsOfType(List<PaymentMethod> methods, String type) {
        List<PaymentMethod> result = new ArrayList<>();
        if (methods != null) {
            for (PaymentMethod method : methods) {
                if (type.equals(method.getType())) {
                    result.add(method);
                }
            }
        }
        return result;
    }

    public static List<PaymentMethod> getGiftCards(List<PaymentMethod> methods) {
        return getPaymentMethodsOfType(methods, "GiftCard");
    }

    public static PaymentMethod getAccountCredit(List<PaymentMethod> methods) {
        List<PaymentMethod> accounts = getPaymentMethodsOfType(methods, "Account");
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public static BigDecimal getTotalBalance(List<PaymentMethod> methods, String type) {
        BigDecimal sum = BigDecimal.ZERO;
        for (PaymentMethod method : getPaymentMethodsOfType(methods, type)) {
            if (method.getBalance() != null) {
                sum = sum.add(method.getBalance());
            }
        }
        return sum;
    }

    public static PaymentMethod findById(List<PaymentMethod> methods, long id) {
        for (PaymentMethod method : methods) {
            if (method.getId() == id) {
                return method;
            }
        }
        return null;
    }

    /** The method with this unique identifier among the known methods and the configuration's. */
    public static PaymentMethod findPaymentMethod(PaymentConfiguration configuration, List<PaymentMethod> methods,
            String uniqueIdentifier) {
        if (uniqueIdentifier == null) {
            return null;
        }
        List<PaymentMethod> all = new ArrayList<>();
        if (methods != null) {
            all.addAll(methods);
        }
        if (configuration != null) {
            all.addAll(configuration.getPaymentMethods());
        }
        for (PaymentMethod method : all) {
            if (uniqueIdentifier.equals(method.getUniqueIdentifier())) {
                return method;
            }
        }
        return null;
    }

    /** A gift card that only the studio's staff may take. */
    public static boolean isRestrictedGiftCard(PaymentMethod method) {
        return method.isGiftCard() && method.isRestricted();
    }

    /** Applies the gift cards (each up to its balance) to what is left to pay, or removes them when applied. */
    public static void applyGiftCards(List<PaymentMethod> methods, CartBalance balance) {
        List<PaymentMethod> giftCards = getGiftCards(methods);
        if (!getGiftCards(balance.getAppliedPaymentMethods()).isEmpty()) {
            for (PaymentMethod card : giftCards) {
                balance.removePayment(card);
            }
            return;
        }
        for (PaymentMethod card : giftCards) {
            applyUpToBalance(card, balance);
        }
    }

    /** Applies the account credit (up to its balance) to what is left to pay, or removes it when applied. */
    public static void addAccountCredit(List<PaymentMethod> methods, CartBalance balance) {
        PaymentMethod account = getAccountCredit(methods);
        if (account == null) {
            return;
        }
        if (balance.getAppliedAmount(account) != null) {
            balance.removePayment(account);
        } else {
            applyUpToBalance(account, balance);
        }
    }

    private static void applyUpToBalance(PaymentMethod method, CartBalance balance) {
        BigDecimal amount = method.getBalance() == null ? BigDecimal.ZERO : method.getBalance().min(balance.getRemaining());
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            balance.applyPayment(method, amount);
        }
    }

    /** 0 the card can be used; 2 it has expired; 3 the site does not accept its type. */
    public static int getSelectionStatus(PaymentConfiguration configuration, PaymentMethod method) {
        if (method.isExpired()) {
            return 2;
        }
        String[] accepted = configuration == null || configuration.getCreditCardRules() == null ? null
                : configuration.getCreditCardRules().getCreditCardTypesAccepted();
        if (method.isCreditCard() && accepted != null && !method.isExchangeCard()) {
            for (String type : accepted) {
                if (type.equalsIgnoreCase(method.getCardType())) {
                    return 0;
                }
            }
            return 3;
        }
        return 0;
    }

    /** Usable cards first, then newest first. */
    public static Comparator<PaymentMethod> getMethodComparator(final PaymentConfiguration configuration) {
        return new Comparator<PaymentMethod>() {
            @Override
            public int compare(PaymentMethod left, PaymentMethod right) {
                int byStatus = getSelectionStatus(configuration, left) - getSelectionStatus(configuration, right);
                return byStatus != 0 ? byStatus : Long.compare(right.getId(), left.getId());
            }
        };
    }

    // ---- card icons

    public static String getCardType(PaymentMethod method) {
        return method.getCardType();
    }

    public static Drawable getCardIcon(String cardType, Context context) {
        return CreditCardUtils.getCardIcon(cardType);
    }

    /** The card icon, faded when disabled and drawn in grey when greyed. */
    public static Drawable getStyledCardIcon(String cardType, Context context, boolean disabled, boolean greyed) {
        Drawable icon = getCardIcon(cardType, context).mutate();
        if (disabled) {
            icon.setAlpha(97);
        }
        if (greyed) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            icon.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        return icon;
    }
}
