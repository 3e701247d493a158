/*
 * Supplies a case-insensitive name comparator for the service list.
 */
package com.weldaza.fma.model.enums;

import com.weldaza.fma.model.Service;

import java.util.Comparator;

/**
 * The order in which the legacy service list is shown (a gym setting).
 */
public enum GetServicesSortOrder {
    ALPHABETICALLY;

    public Comparator<Service> getComparator() {
        return new Comparator<Service>() {
            @Override
            public int compare(Service lhs, Service rhs) {
                // A null name compares as empty text, so unnamed services sort before named ones
                // instead of throwing.
                String l = lhs.getName() != null ? lhs.getName() : "";
                String r = rhs.getName() != null ? rhs.getName() : "";
                return l.compareToIgnoreCase(r);
            }
        };
    }
}
