/*
 * Static per-build switches that screens read to decide whether a feature is offered.
 */
package com.weldaza.fma.config;

/**
 * Switches for features that are turned on or off per build.
 */
public class FeatureFlags {
    public static boolean reviewsEnabled = true;

    /** When set, a loaded cart's expiration is replaced by cartExpiration (minutes). */
    public static boolean overrideCartExpiration = false;
    /**
     * Counted in minutes, and read only while overrideCartExpiration is true.
     */
    public static int cartExpiration = 15;

    /** Lets a contract's start date be changed on the contract details screen. */
    public static boolean changeDateEnabled = true;
}
