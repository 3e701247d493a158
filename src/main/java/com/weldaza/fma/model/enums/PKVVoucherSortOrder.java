/*
 * Supplies a comparator that orders vouchers by expiry date, earliest first.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.PKVVoucher;

import java.util.Comparator;

/**
 * Orders of a voucher list: soonest expiry first, vouchers without one last.
 */
public enum PKVVoucherSortOrder {
    EXP_DATE_ASC;

    public Comparator<PKVVoucher> getComparator() {
        return new Comparator<PKVVoucher>() {
            @Override
            public int compare(PKVVoucher a, PKVVoucher b) {
                if (a.getExpireDate() == null || b.getExpireDate() == null) {
                    // When either date is null: both null gives 0, only a null gives 1 so a goes
                    // after, only b null gives -1 so a goes first.
                    return a.getExpireDate() == null ? (b.getExpireDate() == null ? 0 : 1) : -1;
                }
                return a.getExpireDate().compareTo(b.getExpireDate());
            }
        };
    }
}
