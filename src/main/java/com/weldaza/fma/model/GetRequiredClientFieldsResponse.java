/*
 * Names come as the server spells them, so matching them to Client fields needs a mapping, not the
 * Java field names.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The client fields the studio requires (server names, e.g. "AddressLine1", "EmergContact").
 */
public class GetRequiredClientFieldsResponse extends BaseMindBodyResponse {

    private List<String> requiredClientFields;

    public List<String> getRequiredClientFields() {
        return requiredClientFields;
    }
}
