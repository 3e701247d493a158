/*
 * Read-only holder for a promo's title, image url, tap link and flurryIdentifier. With no setters,
 * each field stays null until filled.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * One promo page: its image, caption and the link a tap opens.
 */
public class Promo implements Serializable {
    private String title;
    private String url;
    private String link;
    private String flurryIdentifier;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return link;
    }

    public String getFlurryIdentifier() {
        return flurryIdentifier;
    }
}
