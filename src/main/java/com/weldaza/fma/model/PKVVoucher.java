/*
 * Read-only holder whose one derived value is isUnused.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * A voucher made by redeeming points: its code, perk, location, expiry and state.
 */
public class PKVVoucher {
    private String voucherCode;
    private String perkTitle;
    private String locationName;
    private String finePrint;
    private Date expireDate;
    /** "Unused", "Used" or "Expired". */
    private String voucherStatus;

    public String getVoucherCode() {
        return voucherCode;
    }

    public String getPerkTitle() {
        return perkTitle;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getFinePrint() {
        return finePrint;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getVoucherStatus() {
        return voucherStatus;
    }

    public boolean isUnused() {
        // Exact, case-sensitive match against "Unused". The literal comes first so that a null
        // status returns false instead of throwing. "unused", "Used" and "Expired" all give false.
        return "Unused".equals(voucherStatus);
    }
}
