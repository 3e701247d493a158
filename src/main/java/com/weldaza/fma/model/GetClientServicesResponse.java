/*
 * Reply with a client's pricing options and a comparator that orders them by payment date.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The pricing options a client holds.
 */
public class GetClientServicesResponse extends BaseMindBodyResponse {

    private List<ClientService> clientServices;

    public List<ClientService> getClientServices() {
        return clientServices;
    }

    /** By payment date, earliest first; services without one go last. */
    public static Comparator<ClientService> getSaleItemComparatorByDate() {
        return new Comparator<ClientService>() {
            @Override
            public int compare(ClientService lhs, ClientService rhs) {
                Date l = lhs.getPaymentDate();
                Date r = rhs.getPaymentDate();
                if (l == null || r == null) {
                    // An lhs without a date returns 1, so it goes after; an rhs without one
                    // returns -1. Example: payment days 3, none and 1 sort as 1, 3, none.
                    return l == null ? (r == null ? 0 : 1) : -1;
                }
                return l.compareTo(r);
            }
        };
    }
}
