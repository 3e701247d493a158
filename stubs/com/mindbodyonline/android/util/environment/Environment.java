/*
 * Stand-in: the SDK's environment (outside SDK, not available). It keeps the application context
 * and the base URL of the SDK's servers, read from the system property "fma.server".
 */
package com.mindbodyonline.android.util.environment;

import android.app.Application;
import android.content.Context;

public final class Environment {
    private static Context context;

    private Environment() {
    }

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Base URL of the SDK's servers (ends with "/"); the services live under "sdk/" and "sales/". */
    public static String getBaseUrl() {
        String base = System.getProperty("fma.server", "http://localhost:8080/");
        return base.endsWith("/") ? base : base + "/";
    }
}
