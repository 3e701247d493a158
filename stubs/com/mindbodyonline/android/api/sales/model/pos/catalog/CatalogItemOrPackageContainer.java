/*
 * Stand-in: the sales SDK's catalog feed entry: either a pricing option or a package.
 */
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import com.google.gson.annotations.SerializedName;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;

public class CatalogItemOrPackageContainer {
    private CatalogItem item;
    @SerializedName("package")
    private CatalogPackage catalogPackage;

    public CatalogItem getItem() {
        return item;
    }

    public CatalogPackage getPackage() {
        return catalogPackage;
    }
}
