/*
 * Pairs a display label with its address; either string may be null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A further link on a gym's contact card.
 */
public class ExtraLink implements Serializable {
    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
