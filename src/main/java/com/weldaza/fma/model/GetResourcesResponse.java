/*
 * Reply wrapping the free resources for one request; the list may be null.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * The resources free for a session type over a time range.
 */
public class GetResourcesResponse extends BaseMindBodyResponse {

    private List<Resource> resources;

    public List<Resource> getResources() {
        return resources;
    }
}
