/*
 * Read-only push message with its text, sending location and creation time. Unlike most models
 * here it does not implement Serializable.
 */
package com.weldaza.fma.model;

import java.util.Date;

/**
 * A push message a gym sent, as listed on the notifications screen.
 */
public class GCMMessage {
    private String text;
    private String location;
    private Date dateCreated;

    public String getText() {
        return text;
    }

    public String getLocation() {
        return location;
    }

    public Date getDateCreated() {
        return dateCreated;
    }
}
