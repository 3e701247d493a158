/*
 * Stand-in: the sales SDK's answer to cart actions that return no model (abandon, checkout). The
 * callers read nothing from it; it only tells them the server accepted the action.
 */
package com.mindbodyonline.android.api.sales.model;

public class HttpResponseMessage {
}
