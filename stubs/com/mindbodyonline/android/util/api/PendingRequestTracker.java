/*
 * Stand-in: the SDK's tracker for a request that the server answers with "pending" (outside SDK,
 * not available): start() runs the request, retry() runs it again after a back-off that doubles
 * from 500 ms up to 8 s, on the main thread.
 */
package com.mindbodyonline.android.util.api;

import android.os.Handler;
import android.os.Looper;

public class PendingRequestTracker {
    private static final long FIRST_DELAY_MS = 500, MAX_DELAY_MS = 8000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable request;
    private long delay = FIRST_DELAY_MS;

    public void setRequest(Runnable request) {
        this.request = request;
    }

    public void start() {
        delay = FIRST_DELAY_MS;
        handler.removeCallbacks(request);
        request.run();
    }

    public void retry() {
        handler.postDelayed(request, delay);
        delay = Math.min(delay * 2, MAX_DELAY_MS);
    }
}
