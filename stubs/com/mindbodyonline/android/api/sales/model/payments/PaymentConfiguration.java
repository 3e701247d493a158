/*
 * Stand-in: the sales SDK's payment setup of a site for the signed-in user: the user's payment
 * methods (account credit, stored cards) and the card types the site accepts.
 */
package com.mindbodyonline.android.api.sales.model.payments;

import java.util.ArrayList;
import java.util.List;

public class PaymentConfiguration {
    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    private CreditCardRules creditCardRules;

    public static class CreditCardRules {
        private String[] creditCardTypesAccepted;

        public String[] getCreditCardTypesAccepted() {
            return creditCardTypesAccepted;
        }
    }

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public CreditCardRules getCreditCardRules() {
        return creditCardRules;
    }

    /** Marks each payment method that is an entry of the billing profile with that entry's id. */
    public void assignBillingInfoItemIds(BillingInfoItem[] items) {
        for (PaymentMethod method : paymentMethods) {
            for (BillingInfoItem item : items) {
                if (item.paymentMethodId == method.getId() && method.isCreditCard()) {
                    method.setBillingInfoItemId(item.id);
                }
            }
        }
    }
}
