/*
 * Stand-in: the sales SDK's checkout request body: the location the sale is made at.
 */
package com.mindbodyonline.android.api.sales.model.pos;

public class ConsumerCheckoutRequest {
    private final int locationId;

    public ConsumerCheckoutRequest(int locationId) {
        this.locationId = locationId;
    }
}
