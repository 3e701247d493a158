/*
 * Carries a single alert type; nothing in this class sets it, so it arrives filled or stays null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * Something the studio flags on a client's account, e.g. missing billing information.
 */
public class ClientAlert implements Serializable {

    public enum ClientAlertType {
        MISSING_BILLING_INFO
    }

    private ClientAlertType type;

    public ClientAlertType getType() {
        return type;
    }
}
