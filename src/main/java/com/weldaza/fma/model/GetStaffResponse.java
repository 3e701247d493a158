/*
 * Reply wrapping the staff list; the list may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Staff members.
 */
public class GetStaffResponse extends BaseMindBodyResponse {

    private List<Staff> staffMembers;

    public List<Staff> getStaffMembers() {
        return staffMembers;
    }
}
