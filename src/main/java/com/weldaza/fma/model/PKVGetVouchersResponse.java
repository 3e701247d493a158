/*
 * Adds the voucher list to the inherited success and errors fields; expanded stays null unless
 * filled.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * A member's vouchers, each with its perk and location spelled out.
 */
public class PKVGetVouchersResponse extends PKVGenericResponse {
    private List<PKVVoucher> expanded;

    public List<PKVVoucher> getExpanded() {
        return expanded;
    }
}
