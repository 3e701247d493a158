/*
 * Stand-in: the SDK's locally kept record of a gift card the user redeemed.
 */
package com.mindbodyonline.domain.dataModels;

public class GiftCard {
    private String name;
    private String number;
    private double amount;
    private double balance;
    private int siteID;
    private String businessName;
    private long userId;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setSiteID(int siteID) {
        this.siteID = siteID;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
