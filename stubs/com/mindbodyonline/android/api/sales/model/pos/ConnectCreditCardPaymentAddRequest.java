/*
 * Stand-in: the sales SDK's request body that adds a credit card as a payment method.
 */
package com.mindbodyonline.android.api.sales.model.pos;

import com.mindbodyonline.android.api.sales.model.payments.BillingInfo;

public class ConnectCreditCardPaymentAddRequest {
    private final String cardNumber;
    private final String cardType;
    private final int expirationMonth;
    private final int expirationYear;
    private final BillingInfo billingInfo;
    private final boolean exchangeCard;
    private final boolean temporarilyStore;

    public ConnectCreditCardPaymentAddRequest(String cardNumber, String cardType, int expirationMonth,
            int expirationYear, BillingInfo billingInfo, boolean exchangeCard, boolean temporarilyStore) {
        this.cardNumber = cardNumber;
        this.cardType = cardType;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.billingInfo = billingInfo;
        this.exchangeCard = exchangeCard;
        this.temporarilyStore = temporarilyStore;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public BillingInfo getBillingInfo() {
        return billingInfo;
    }

    public boolean isExchangeCard() {
        return exchangeCard;
    }

    public boolean isTemporarilyStore() {
        return temporarilyStore;
    }
}
