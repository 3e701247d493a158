/*
 * Stand-in: the sales SDK's reason given when the current cart is dropped for a new one: abandoned
 * by default, or reset with a note.
 */
package com.mindbodyonline.android.api.sales.model.pos.cart;

public class CartAbandonReason {
    private String reason = "Abandoned";
    private String note;

    public CartAbandonReason setAsReset(String note) {
        this.reason = "Reset";
        this.note = note;
        return this;
    }
}
