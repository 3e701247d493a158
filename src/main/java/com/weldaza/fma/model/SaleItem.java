/*
 * Read-only record of a purchase line. The nested Sale adds a derived day for the purchase time.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * One line of a purchase: what was bought, its price, tax and quantity, and the amount paid for
 * the line (price times quantity plus tax, less discounts). getSale() is the purchase it belongs
 * to.
 */
public class SaleItem implements Serializable {

    /** A purchase: when and where it was made. */
    public static class Sale implements Serializable {
        private Date saleDateTime;
        private Location location;

        /** The day of the purchase (its time cleared). */
        public Date getSaleDate() {
            // A purchase without a time has no day either, so null passes straight through.
            if (saleDateTime == null) {
                return null;
            }
            // Calendar.getInstance() uses the device's default time zone and locale, so the result
            // is that zone's calendar day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(saleDateTime);
            // HOUR_OF_DAY rather than HOUR clears the full 24-hour clock. For example,
            // 14:35:12.250 becomes 00:00:00.000 of the same day, so two purchases made on one day
            // give equal Dates.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        public Date getSaleDateTime() {
            return saleDateTime;
        }

        public Location getLocation() {
            return location;
        }
    }

    private Sale sale;
    private String description;
    private BigDecimal price;
    private BigDecimal amountPaid;
    private BigDecimal tax;
    private int quantity;

    public Sale getSale() {
        return sale;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public BigDecimal getAmountPaid() {
        return amountPaid;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public int getQuantity() {
        return quantity;
    }
}
