/*
 * Stand-in: the sales SDK's package in a cart: the catalog package (with its contract dates), its
 * cart prices and the card that pays the contract's autopay.
 */
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;

public class CartPackage {
    private long id;
    private CatalogPackage catalogPackage;
    private PackagePricing pricing;
    private PaymentMethod contractPaymentMethod;

    public long getId() {
        return id;
    }

    public CatalogPackage getCatalogPackage() {
        return catalogPackage;
    }

    public PackagePricing getPricing() {
        return pricing;
    }

    public PaymentMethod getContractPaymentMethod() {
        return contractPaymentMethod;
    }

    public void setContractPaymentMethod(PaymentMethod contractPaymentMethod) {
        this.contractPaymentMethod = contractPaymentMethod;
    }
}
