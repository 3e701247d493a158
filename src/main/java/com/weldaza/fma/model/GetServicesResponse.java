/*
 * Reply wrapping the services on sale; the list may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * Pricing options on sale.
 */
public class GetServicesResponse extends BaseMindBodyResponse {

    private List<Service> services;

    public List<Service> getServices() {
        return services;
    }
}
