/*
 * Reply wrapping the appointment types; the list may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Appointment types.
 */
public class GetSessionTypesResponse extends BaseMindBodyResponse {

    private List<SessionType> sessionTypes;

    public List<SessionType> getSessionTypes() {
        return sessionTypes;
    }
}
