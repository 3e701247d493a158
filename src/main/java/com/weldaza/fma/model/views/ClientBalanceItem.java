package com.weldaza.fma.model.views;

import com.weldaza.fma.model.Visit;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of the balance row in My Account: the formatted account balance and the unpaid classes.
 */
public class ClientBalanceItem {

    private String balance;
    private List<Visit> unpaidClasses = new ArrayList<>();

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public List<Visit> getUnpaidClasses() {
        return unpaidClasses;
    }

    public void setUnpaidClasses(List<Visit> unpaidClasses) {
        this.unpaidClasses = unpaidClasses != null ? unpaidClasses : new ArrayList<Visit>();
    }
}
