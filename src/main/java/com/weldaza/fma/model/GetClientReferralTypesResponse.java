/*
 * Reply wrapping the referral answers as plain strings; the list may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The answers a client can give to "referred by".
 */
public class GetClientReferralTypesResponse extends BaseMindBodyResponse {

    private List<String> clientReferralTypes;

    public List<String> getClientReferralTypes() {
        return clientReferralTypes;
    }
}
