/*
 * Keeps at most one cancel-status lookup on record. start drops any lookup in flight and asks the
 * class service for the visit's status. The result or the error then goes to whatever callback is
 * set when the answer arrives. The request field is the only state: it is cleared on either answer
 * or on cancel, and isFinished reads it.
 */
package com.weldaza.fma.domain.view;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mindbodyonline.data.services.http.ApiRequest;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

/**
 * Loads whether a booked visit can still be cancelled (on time, late, or not at all) and reports
 * it to the callback. One instance is reused: each start replaces the request in flight.
 */
public class CheckoutContract {

    public interface CheckoutCallback {
        void onCancelStatusLoaded(VisitCancelModel model);

        void onCancelStatusError(Exception error);
    }

    /**
     * May be null or replaced at any time. An answer that arrives while it is null is dropped.
     */
    private CheckoutCallback callback;
    private ApiRequest<VisitCancelModel> request;

    public void setCallback(CheckoutCallback callback) {
        this.callback = callback;
    }

    /**
     * The site id is sent to the service as a decimal string, so 42 becomes "42".
     */
    public void start(long visitId, int siteId) {
        cancel();
        request = ApiManager.getInstance().getClassService().getCancelStatus(String.valueOf(siteId), visitId,
                new Response.Listener<VisitCancelModel>() {
                    @Override
                    public void onResponse(VisitCancelModel model) {
                        // The field is cleared before the callback runs, so the callback sees
                        // isFinished as true and may call start again.
                        request = null;
                        if (callback != null) {
                            callback.onCancelStatusLoaded(model);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        request = null;
                        if (callback != null) {
                            callback.onCancelStatusError(error);
                        }
                    }
                });
    }

    /**
     * Does nothing when no lookup is in flight. Otherwise it cancels the request and forgets it,
     * so isFinished turns true.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /** True when no status request is in flight. */
    public boolean isFinished() {
        return request == null;
    }
}
