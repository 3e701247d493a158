/*
 * Carries the balance and unpaid visits shown in one My Account row.
 */
package com.weldaza.fma.model.views;

import com.weldaza.fma.model.Visit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Data of the balance row in My Account: the account balance and the unpaid classes.
 */
public class ClientBalanceItem {

    private BigDecimal balance;
    /**
     * Starts empty, and the setter replaces null with an empty list, so getUnpaidClasses never
     * returns null.
     */
    private List<Visit> unpaidClasses = new ArrayList<>();

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public List<Visit> getUnpaidClasses() {
        return unpaidClasses;
    }

    public void setUnpaidClasses(List<Visit> unpaidClasses) {
        this.unpaidClasses = unpaidClasses != null ? unpaidClasses : new ArrayList<Visit>();
    }
}
