/*
 * Stand-in: the sales SDK's set-up. The app gives it its context, data adapter, session and API
 * manager at start; PaymentApi sends its requests through that manager's queue.
 */
package com.mindbodyonline.android.api.sales;

import android.content.Context;

import com.mindbodyonline.data.services.DataAdapter;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;

public final class SalesApi {
    private static Context context;
    private static DataAdapter dataAdapter;
    private static UserSession session;
    private static ApiManager apiManager;

    private SalesApi() {
    }

    public static void init(Context appContext, DataAdapter adapter) {
        context = appContext.getApplicationContext();
        dataAdapter = adapter;
    }

    public static void setSession(UserSession userSession) {
        session = userSession;
    }

    public static void setApiManager(ApiManager manager) {
        apiManager = manager;
    }

    static ApiManager getApiManager() {
        return apiManager != null ? apiManager : ApiManager.getInstance();
    }
}
