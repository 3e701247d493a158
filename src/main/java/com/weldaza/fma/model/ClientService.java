/*
 * Read-only record of one held pricing option; every field is filled from outside and this class
 * only exposes it.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A pricing option a client holds: bought on the payment date, usable from the active date to
 * the expiration date, remaining of count sessions left. Current is false once it is used up.
 */
public class ClientService implements Serializable {

    private String name;
    private Date paymentDate;
    private Date activeDate;
    private Date expirationDate;
    /**
     * Primitive counts read 0 when not set, so 0 alone cannot tell a used-up option from a missing
     * value.
     */
    private int count;
    private int remaining;
    /**
     * Primitive too, so an unset value reads as false.
     */
    private boolean current;

    public String getName() {
        return name;
    }

    public Date getPaymentDate() {
        return paymentDate;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getCount() {
        return count;
    }

    public int getRemaining() {
        return remaining;
    }

    public boolean getCurrent() {
        return current;
    }
}
