package com.weldaza.fma.model;

/**
 * The signed-in user's client record at the studio (null when the user has none there).
 */
public class GetClientsResponse extends BaseMindBodyResponse {

    private Client client;

    public Client getClient() {
        return client;
    }
}
