/*
 * Reply with purchase lines and a comparator that sorts them by the time of their sale.
 */
package com.weldaza.fma.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The lines of a client's purchases.
 */
public class GetPurchasesResponse extends BaseMindBodyResponse {

    private List<SaleItem> saleItems;

    public List<SaleItem> getSaleItems() {
        return saleItems;
    }

    /** By the time of the sale, earliest first; items without one go last. */
    public static Comparator<SaleItem> getSaleItemComparatorByDate() {
        return new Comparator<SaleItem>() {
            @Override
            public int compare(SaleItem lhs, SaleItem rhs) {
                // A line with no sale, or a sale with no time, counts as undated and goes after
                // every dated line; two undated lines compare equal.
                Date l = lhs.getSale() != null ? lhs.getSale().getSaleDateTime() : null;
                Date r = rhs.getSale() != null ? rhs.getSale().getSaleDateTime() : null;
                if (l == null || r == null) {
                    return l == null ? (r == null ? 0 : 1) : -1;
                }
                return l.compareTo(r);
            }
        };
    }
}
