/*
 * Gives service categories a total order usable for sorting.
 */
package com.weldaza.fma.model.helpers;

import com.mindbodyonline.domain.ServiceCategory;

import java.util.Comparator;

/**
 * Orders service categories by name (ignoring case), then by id.
 */
public class ServiceCategoryComparator implements Comparator<ServiceCategory> {

    @Override
    public int compare(ServiceCategory lhs, ServiceCategory rhs) {
        // Null names compare as empty text; names equal apart from case fall back to id order.
        String l = lhs.getName() != null ? lhs.getName() : "";
        String r = rhs.getName() != null ? rhs.getName() : "";
        int byName = l.compareToIgnoreCase(r);
        return byName != 0 ? byName : Integer.compare(lhs.getId(), rhs.getId());
    }
}
