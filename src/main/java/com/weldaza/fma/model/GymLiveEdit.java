/*
 * Pairs a button label with the page address it opens; either string may be null.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * The gym's live-edit page for a class: the button that opens it and its address.
 */
public class GymLiveEdit implements Serializable {
    private String buttonName;
    private String url;

    public String getButtonName() {
        return buttonName;
    }

    public String getUrl() {
        return url;
    }
}
