/*
 * An exception whose message doubles as the text shown to the user. getUserMessage returns exactly
 * what the constructor received, and the no-argument form leaves both the message and that text
 * null.
 */
package com.weldaza.fma.error;

/**
 * A failure that carries the text to show the user in a message dialog.
 */
public class MessageDialog extends Exception {
    private final String userMessage;

    public MessageDialog() {
        this(null);
    }

    public MessageDialog(String userMessage) {
        super(userMessage);
        this.userMessage = userMessage;
    }

    public MessageDialog(String userMessage, Throwable cause) {
        super(userMessage, cause);
        this.userMessage = userMessage;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
