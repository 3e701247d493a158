/*
 * Reply wrapping the list of start times on top of whatever BaseMindBodyResponse carries; the list
 * may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The times at which a session type can start.
 */
public class GetActiveSessionTimesResponse extends BaseMindBodyResponse {

    private List<Time> times;

    public List<Time> getTimes() {
        return times;
    }
}
