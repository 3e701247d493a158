/*
 * Builds a GET request whose answer is read as a Boolean.
 */
package com.weldaza.fma.network.api.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.data.api.requests.PendingRequest;

/**
 * Asks the app's backend whether this build (its version code) may run on Android.
 */
public class AndroidEnabledRequest extends PendingRequest<Boolean> {
    public AndroidEnabledRequest(String baseUrl, int versionCode, Response.Listener<Boolean> listener,
                                 Response.ErrorListener errorListener) {
        // The path is appended straight to baseUrl, so baseUrl must end with a slash; no request
        // body is sent.
        super(Request.Method.GET, baseUrl + "app/android/enabled?versionCode=" + versionCode, null,
                Boolean.class, listener, errorListener);
    }
}
