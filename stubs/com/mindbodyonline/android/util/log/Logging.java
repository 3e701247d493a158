/*
 * Stand-in: the SDK's log facade (outside SDK, not available). The SDK logs through it; the app
 * routes it with setCallback.
 */
package com.mindbodyonline.android.util.log;

public final class Logging {
    /** Receives the SDK's log lines. */
    public interface Callback {
        void log(int priority, String message, Throwable error);
    }

    private static Callback callback;

    private Logging() {
    }

    public static void setCallback(Callback logCallback) {
        callback = logCallback;
    }

    public static void log(int priority, String message, Throwable error) {
        if (callback != null) {
            callback.log(priority, message, error);
        }
    }
}
