package com.weldaza.fma.model;

/**
 * The studio shopping cart a checkout answer refers to.
 */
public class ShoppingCart {
}
