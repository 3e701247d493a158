/*
 * Stand-in: the sales SDK's card holder and address sent with a new card.
 */
package com.mindbodyonline.android.api.sales.model.payments;

public class BillingInfo {
    private String name;
    private Address address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
