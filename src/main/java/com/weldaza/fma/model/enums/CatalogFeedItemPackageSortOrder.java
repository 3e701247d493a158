/*
 * Builds comparators for a mixed list of containers, each holding either a catalog item or a
 * package. Each constant picks a primary key through the two private helpers and falls back to an
 * optional tie-breaker.
 */
package com.weldaza.fma.model.enums;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * The order of catalog items and packages (a gym setting): by the price shown (an item's sale
 * price, a contract's autopay price, a package's discount price), or deals first.
 */
public enum CatalogFeedItemPackageSortOrder {
    PRICE_ASC,
    DEALS_FIRST;

    public Comparator<CatalogItemOrPackageContainer> getComparator() {
        return getComparator(null);
    }

    /** This order, with ties broken by the given comparator (when not null). */
    public Comparator<CatalogItemOrPackageContainer> getComparator(final Comparator<CatalogItemOrPackageContainer> then) {
        return new Comparator<CatalogItemOrPackageContainer>() {
            @Override
            public int compare(CatalogItemOrPackageContainer lhs, CatalogItemOrPackageContainer rhs) {
                // DEALS_FIRST compares rhs before lhs so that true sorts ahead of false; a deal as
                // lhs against a non-deal gives -1, putting the deal first. The other constant
                // compares prices ascending.
                int result = CatalogFeedItemPackageSortOrder.this == DEALS_FIRST
                        ? Boolean.compare(isDeal(rhs), isDeal(lhs))
                        : price(lhs).compareTo(price(rhs));
                return result != 0 || then == null ? result : then.compare(lhs, rhs);
            }
        };
    }

    private static boolean isDeal(CatalogItemOrPackageContainer container) {
        // A container without an item is treated as holding a package.
        return container.getItem() != null ? container.getItem().isDeal() : CartItemUtil.isDeal(container.getPackage());
    }

    private static BigDecimal price(CatalogItemOrPackageContainer container) {
        if (container.getItem() != null) {
            return container.getItem().getSalePrice();
        }
        CatalogPackage catalogPackage = container.getPackage();
        // Contracts are ranked by their autopay price, other packages by their discount price.
        return catalogPackage.isContract() ? catalogPackage.getPricing().getAutopayPrice()
                : catalogPackage.getPricing().getDiscountPrice();
    }
}
