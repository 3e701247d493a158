/*
 * Paged reply: messages holds one page while total counts all of them, so more remain while fewer
 * than total are loaded.
 */
package com.weldaza.fma.model;

import java.util.List;

/**
 * One page of a device's push messages and the count of all of them.
 */
public class GetAndroidMessagesResponse {
    private List<GCMMessage> messages;
    private int total;

    public List<GCMMessage> getMessages() {
        return messages;
    }

    public int getTotal() {
        return total;
    }
}
