/*
 * Reply with the client record and its alerts; check client for null before use, and clientAlerts
 * too, since nothing here fills it.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;

/**
 * The signed-in user's client record at the studio (null when the user has none there), with what
 * the studio flags on the account.
 */
public class GetClientsResponse extends BaseMindBodyResponse {

    private Client client;
    private ArrayList<ClientAlert> clientAlerts;

    public Client getClient() {
        return client;
    }

    public ArrayList<ClientAlert> getClientAlerts() {
        return clientAlerts;
    }
}
