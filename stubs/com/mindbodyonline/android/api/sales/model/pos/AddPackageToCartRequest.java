/*
 * Stand-in: the sales SDK's request body that puts a catalog package into the cart.
 */
package com.mindbodyonline.android.api.sales.model.pos;

import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;

public class AddPackageToCartRequest {
    private CatalogPackage catalogPackage;

    public void setCatalogPackage(CatalogPackage catalogPackage) {
        this.catalogPackage = catalogPackage;
    }
}
