/*
 * Stand-in: the sales SDK's contract helper: item metadata look-up and the start date a contract's
 * start type makes of a picked date.
 */
package com.mindbodyonline.android.api.sales.utils;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ContractItemMetadataTemplate;
import com.mindbodyonline.android.api.sales.model.pos.catalog.ItemMetadataTemplate;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public final class ContractApiUtils {
    private ContractApiUtils() {
    }

    public static ItemMetadataTemplate findItemMetadata(CatalogItem item, String templateType) {
        if (item.getMetadataTemplates() != null) {
            for (ItemMetadataTemplate template : item.getMetadataTemplates()) {
                if (templateType.equals(template.getTemplateType())) {
                    return template;
                }
            }
        }
        return null;
    }

    public static String getMetadataValue(ItemMetadataTemplate template, String key) {
        Map<String, String> metadata = template.getMetadata();
        return metadata == null ? null : metadata.get(key);
    }

    /**
     * The first billing date on or after the picked date: the next 1st of a month for
     * "FirstOfMonth", the next 1st or 15th for "FirstOrFifteenth", the picked date otherwise.
     */
    public static Date calculateStartDate(ContractItemMetadataTemplate template, Date picked) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(picked);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if ("FirstOfMonth".equals(template.getStartType()) && day != 1) {
            cal.add(Calendar.MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else if ("FirstOrFifteenth".equals(template.getStartType()) && day != 1 && day != 15) {
            if (day > 15) {
                cal.add(Calendar.MONTH, 1);
            }
            cal.set(Calendar.DAY_OF_MONTH, day > 15 ? 1 : 15);
        }
        return cal.getTime();
    }
}
