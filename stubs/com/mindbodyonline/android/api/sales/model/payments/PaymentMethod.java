/*
 * Stand-in: the sales SDK's payment method: a credit card (stored, temporary or the studio card on
 * file), a gift card or the user's account credit. Two objects are the same method when their
 * unique identifiers match.
 */
package com.mindbodyonline.android.api.sales.model.payments;

import java.math.BigDecimal;
import java.util.Calendar;

public class PaymentMethod {
    private long id;
    private String type;
    private String cardType;
    private String cardLastFour;
    private int expirationMonth;
    private String expirationYear;
    private String externalId;
    private BigDecimal balance;
    private boolean exchangeCard;
    private boolean restricted;
    private boolean subscriberCard;
    private long billingInfoItemId;

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardLastFour() {
        return cardLastFour;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public String getExternalId() {
        return externalId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public long getBillingInfoItemId() {
        return billingInfoItemId;
    }

    void setBillingInfoItemId(long billingInfoItemId) {
        this.billingInfoItemId = billingInfoItemId;
    }

    public boolean isCreditCard() {
        return "CreditCard".equals(type);
    }

    public boolean isGiftCard() {
        return "GiftCard".equals(type);
    }

    public boolean isAccount() {
        return "Account".equals(type);
    }

    public boolean isExchangeCard() {
        return exchangeCard;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isSubscriberCard() {
        return subscriberCard;
    }

    /** A card is expired after the last day of its expiration month. */
    public boolean isExpired() {
        if (!isCreditCard() || expirationYear == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = Integer.parseInt(expirationYear.trim());
        int thisYear = now.get(Calendar.YEAR);
        return year < thisYear || year == thisYear && expirationMonth < now.get(Calendar.MONTH) + 1;
    }

    public String getUniqueIdentifier() {
        return type + ":" + (isGiftCard() ? externalId : String.valueOf(id));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaymentMethod && getUniqueIdentifier().equals(((PaymentMethod) o).getUniqueIdentifier());
    }

    @Override
    public int hashCode() {
        return getUniqueIdentifier().hashCode();
    }
}
