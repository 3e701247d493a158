/*
 * Stand-in: the sales SDK's billing address of a card.
 */
package com.mindbodyonline.android.api.sales.model.payments;

public class Address {
    private String[] street = new String[0];
    private String city;
    private String postalCode;
    private String stateCode;
    private String countryCode;

    public String[] getStreet() {
        return street;
    }

    public void setStreet(String... street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
