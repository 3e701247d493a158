/*
 * Stand-in: the SDK's data adapter handed to the sales API at start-up (outside SDK, not
 * available).
 */
package com.mindbodyonline.data.services;

public class DataAdapter {
}
