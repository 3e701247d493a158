/*
 * Global, mutable build settings read through static fields. The server base URL comes from a
 * system property, and the app page URLs are built from it once, when the class first loads. The
 * display and feature switches are plain public statics, so a change made at run time is seen by
 * every later read.
 */
package com.weldaza.fma.config;

/**
 * Build-time settings of the app. Every server address comes from the "fma.server" system
 * property (the base URL, ending with "/"), read when this class is first loaded.
 */
public class AppFlags {
    public static String baseUrl = System.getProperty("fma.server", "http://localhost:8080/");

    // Pages served by the app's own backend.
    public static String faqUrl = baseUrl + "app/faq";
    /**
     * These URLs are fixed at class load, so reassigning baseUrl later does not change them.
     */
    public static String privacyUrl = baseUrl + "app/privacy";
    public static String supportUrl = baseUrl + "app/support";

    // Analytics keys: placeholders, no account is named.
    public static String FLURRY_API_KEY = "FLURRY_API_KEY";
    public static String OWNER_ID = "OWNER_ID";

    /** Built for a studio with several locations: the home location is then a required field. */
    public static boolean MULTI_LOCATION = false;

    // Lightness of the grey time columns in the lists: black is shaded by 1 - x for the column
    // and by 1 - 0.8 x for its darker border.
    public static float colorScale = 0.8f;
    /**
     * Not final, so code that reads these fields at draw time sees any change made at run time.
     */
    public static float timeColumnAlpha = 0.8f;
    public static float shadeFactor = 0.8f;

    /**
     * Plain switches whose defaults leave each behaviour on.
     */
    public static boolean catalogSelectionDisabled = false;
    public static boolean selectionDisabled = false;
    public static boolean alwaysShowInstructor = false;
    public static boolean disablePhoneFormatting = false;
    public static boolean posDisabled = false;
}
