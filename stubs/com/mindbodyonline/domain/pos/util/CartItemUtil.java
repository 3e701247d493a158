/*
 * Stand-in: the SDK's helper over catalog feeds, packages and cards for the point of sale.
 */
package com.mindbodyonline.domain.pos.util;

import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogFeedResponse;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.android.api.sales.utils.ContractApiUtils;

import java.util.ArrayList;
import java.util.List;

public final class CartItemUtil {
    private CartItemUtil() {
    }

    /** The page's entries as a new list the caller may sort. */
    public static List<CatalogItemOrPackageContainer> getListFromCatalogFeedResponse(CatalogFeedResponse response) {
        List<CatalogItemOrPackageContainer> list = new ArrayList<>();
        if (response != null && response.getItems() != null) {
            list.addAll(response.getItems());
        }
        return list;
    }

    /** A package sold below its base price, or holding a deal. */
    public static boolean isDeal(CatalogPackage catalogPackage) {
        if (catalogPackage.getPricing() != null
                && catalogPackage.getPricing().getDiscountPrice().compareTo(catalogPackage.getPricing().getBasePrice()) < 0) {
            return true;
        }
        for (CatalogItem item : catalogPackage.getItems()) {
            if (item.isDeal()) {
                return true;
            }
        }
        return false;
    }

    /** Whether a package item is paid once rather than by autopay. */
    public static boolean hasOneTimeItems(CatalogPackage catalogPackage) {
        for (CatalogItem item : catalogPackage.getItems()) {
            ItemMetadataTemplate template = ContractApiUtils.findItemMetadata(item, "ContractItem");
            if (template == null || !"true".equalsIgnoreCase(ContractApiUtils.getMetadataValue(template, "IsAutoPayItem"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether today's total pays more than the contract's autopay: other cart items or one-time package items. */
    public static boolean hasOneTimeItems(Cart cart, CartPackage cartPackage) {
        return cart.getItems().length > 0 || hasOneTimeItems(cartPackage.getCatalogPackage());
    }

    /** The studio's card on file for the client (deleting it removes it from the client's profile). */
    public static boolean isSubscriberCard(PaymentMethod method) {
        return method.isSubscriberCard();
    }
}
