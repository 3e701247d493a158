/*
 * Stand-in: the sales SDK's package of catalog items sold together; with a contract template it
 * is a contract (autopay) package.
 */
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;

import java.util.ArrayList;
import java.util.List;

public class CatalogPackage {
    private long id;
    private String name;
    private List<CatalogItem> items = new ArrayList<>();
    private PackagePricing pricing;
    private ContractItemMetadataTemplate contractTemplate;

    public String getName() {
        return name;
    }

    public List<CatalogItem> getItems() {
        return items;
    }

    public PackagePricing getPricing() {
        return pricing;
    }

    public ContractItemMetadataTemplate getContractTemplate() {
        return contractTemplate;
    }

    public boolean isContract() {
        return contractTemplate != null;
    }
}
