/*
 * Stand-in: the sales SDK's named set of key/value metadata attached to a catalog item (e.g. its
 * "Series" terms or its "ContractItem" role in a contract).
 */
package com.mindbodyonline.android.api.sales.model.pos.catalog;

import java.util.Map;

public class ItemMetadataTemplate {
    private String templateType;
    private Map<String, String> metadata;

    public String getTemplateType() {
        return templateType;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
