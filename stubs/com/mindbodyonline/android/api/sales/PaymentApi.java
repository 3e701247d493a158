/*
 * Stand-in: the sales SDK's API (catalog feeds, cart, discounts, payments, checkout, payment
 * methods, contract signature). Each call is a Volley request to the "sales/" routes under the
 * SDK environment's base URL, sent with the signed-in user's bearer token; answers are read with
 * Gson into the sales models.
 */
package com.mindbodyonline.android.api.sales;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mindbodyonline.android.api.sales.model.HttpResponseMessage;
import com.mindbodyonline.android.api.sales.model.enums.CServiceCategoryType;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.AddPackageToCartRequest;
import com.mindbodyonline.android.api.sales.model.pos.ConnectCreditCardPaymentAddRequest;
import com.mindbodyonline.android.api.sales.model.pos.ConsumerCheckoutRequest;
import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartAbandonReason;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.AppointmentSearchDefinition;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogFeedResponse;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogFeedReference;
import com.mindbodyonline.android.util.api.request.RequestHandle;
import com.mindbodyonline.android.util.environment.Environment;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.Token;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PaymentApi {
    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    private PaymentApi() {
    }

    public static RequestHandle<CatalogFeedReference> createCatalogFeed(int siteId, ODataFilters filter,
            Response.Listener<CatalogFeedReference> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("filter", filter.toString());
        return send(Request.Method.POST, site(siteId) + "catalogfeeds", body, CatalogFeedReference.class, listener, errorListener);
    }

    public static RequestHandle<CatalogFeedReference> createClassCatalogFeed(int siteId, long classId,
            CServiceCategoryType categoryType, Response.Listener<CatalogFeedReference> listener,
            Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("classId", classId);
        body.addProperty("categoryType", categoryType.name());
        return send(Request.Method.POST, site(siteId) + "catalogfeeds", body, CatalogFeedReference.class, listener, errorListener);
    }

    public static RequestHandle<CatalogFeedReference> createAppointmentCatalogFeed(int siteId,
            AppointmentSearchDefinition search, Response.Listener<CatalogFeedReference> listener,
            Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.add("appointment", GSON.toJsonTree(search));
        return send(Request.Method.POST, site(siteId) + "catalogfeeds", body, CatalogFeedReference.class, listener, errorListener);
    }

    public static RequestHandle<CatalogFeedResponse> getCatalogFeedPage(int siteId, String catalogFeedId, int skip, int top,
            Response.Listener<CatalogFeedResponse> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.GET, site(siteId) + "catalogfeeds/" + encode(catalogFeedId) + "?skip=" + skip + "&top=" + top,
                null, CatalogFeedResponse.class, listener, errorListener);
    }

    /** Builds a feed for the filter (in the given sort order, null = the server's) and answers its first page. */
    public static RequestHandle<CatalogFeedResponse> getCatalogFeed(int siteId, ODataFilters filter, String sort, int skip, int top,
            final Response.Listener<CatalogFeedResponse> listener, Response.ErrorListener errorListener) {
        String url = site(siteId) + "catalog?filter=" + encode(filter.toString()) + (sort == null ? "" : "&sort=" + encode(sort))
                + "&skip=" + skip + "&top=" + top;
        return send(Request.Method.GET, url, null, CatalogFeedResponse.class, new Response.Listener<CatalogFeedResponse>() {
            @Override
            public void onResponse(CatalogFeedResponse response) {
                if (response.getExpiresIn() != null) {
                    response.setExpirationTime(response.getExpiresIn(), 30);
                }
                listener.onResponse(response);
            }
        }, errorListener);
    }

    public static RequestHandle<Cart> getCart(int siteId, Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.GET, site(siteId) + "cart", null, Cart.class, listener, errorListener);
    }

    /** Drops the current cart (abandoned, or reset when the reason says so); the next cart starts empty. */
    public static RequestHandle<HttpResponseMessage> abandonCart(int siteId, CartAbandonReason reason,
            Response.Listener<HttpResponseMessage> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.POST, site(siteId) + "cart/abandon", reason, HttpResponseMessage.class, listener, errorListener);
    }

    public static RequestHandle<CartItem> addCatalogItemToCart(int siteId, CatalogItem item,
            Response.Listener<CartItem> listener, Response.ErrorListener errorListener) {
        return addItemIdToCart(siteId, item.getId(), listener, errorListener);
    }

    public static RequestHandle<CartItem> addItemIdToCart(int siteId, long catalogItemId,
            Response.Listener<CartItem> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("catalogItemId", catalogItemId);
        return send(Request.Method.POST, site(siteId) + "cart/items", body, CartItem.class, listener, errorListener);
    }

    public static RequestHandle<CartPackage> addPackageToCart(int siteId, AddPackageToCartRequest request,
            Response.Listener<CartPackage> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.POST, site(siteId) + "cart/packages", request, CartPackage.class, listener, errorListener);
    }

    /** Saves the package's contract dates and autopay card; answers the package with its new prices. */
    public static RequestHandle<CartPackage> saveCartPackage(int siteId, CartPackage cartPackage,
            Response.Listener<CartPackage> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.PUT, site(siteId) + "cart/packages/" + cartPackage.getId(), cartPackage, CartPackage.class,
                listener, errorListener);
    }

    public static RequestHandle<Void> uploadContractSignature(int siteId, long cartPackageId, byte[] png,
            Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.POST, site(siteId) + "cart/packages/" + cartPackageId + "/signature", png, Void.class,
                listener, errorListener);
    }

    public static RequestHandle<CartDiscountItem> applyDiscountCode(int siteId, String code,
            Response.Listener<CartDiscountItem> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return send(Request.Method.POST, site(siteId) + "cart/discounts", body, CartDiscountItem.class, listener, errorListener);
    }

    public static RequestHandle<Void> removeDiscount(int siteId, Long discountId,
            Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.DELETE, site(siteId) + "cart/discounts/" + discountId, null, Void.class, listener, errorListener);
    }

    /** Replaces the cart's applied payments with these methods and amounts; answers the cart. */
    public static RequestHandle<Cart> setCartPayments(int siteId, Map<PaymentMethod, BigDecimal> payments,
            Response.Listener<Cart> listener, Response.ErrorListener errorListener) {
        JsonArray body = new JsonArray();
        for (Map.Entry<PaymentMethod, BigDecimal> payment : payments.entrySet()) {
            JsonObject item = new JsonObject();
            item.add("paymentMethod", GSON.toJsonTree(payment.getKey()));
            item.addProperty("amount", payment.getValue());
            body.add(item);
        }
        return send(Request.Method.PUT, site(siteId) + "cart/payments", body, Cart.class, listener, errorListener);
    }

    public static RequestHandle<HttpResponseMessage> checkout(int siteId, ConsumerCheckoutRequest request,
            Response.Listener<HttpResponseMessage> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.POST, site(siteId) + "cart/checkout", request, HttpResponseMessage.class, listener, errorListener);
    }

    public static RequestHandle<PaymentConfiguration> getPaymentConfiguration(int siteId,
            Response.Listener<PaymentConfiguration> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.GET, site(siteId) + "paymentconfiguration", null, PaymentConfiguration.class, listener, errorListener);
    }

    public static RequestHandle<PaymentMethod[]> getPaymentMethods(int siteId,
            Response.Listener<PaymentMethod[]> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.GET, site(siteId) + "paymentmethods", null, PaymentMethod[].class, listener, errorListener);
    }

    /** Looks a payment method up by its id, e.g. a gift card by its number. */
    public static RequestHandle<PaymentMethod> getPaymentMethod(String id, int siteId,
            Response.Listener<PaymentMethod> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.GET, site(siteId) + "paymentmethods/" + encode(id), null, PaymentMethod.class, listener, errorListener);
    }

    public static RequestHandle<PaymentMethod> addPaymentMethod(int siteId, ConnectCreditCardPaymentAddRequest request,
            Response.Listener<PaymentMethod> listener, Response.ErrorListener errorListener) {
        return send(Request.Method.POST, site(siteId) + "paymentmethods", request, PaymentMethod.class, listener, errorListener);
    }

    private static String site(int siteId) {
        return Environment.getBaseUrl() + "sales/sites/" + siteId + "/";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> RequestHandle<T> send(int method, String url, Object body, Type type,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        SalesRequest<T> request = new SalesRequest<>(method, url, body, type, listener, errorListener);
        SalesApi.getApiManager().getRequestQueue().add(request);
        return new RequestHandle<>(request);
    }

    /** A sales request: JSON (or PNG) body, bearer token, Gson answer; null listeners are allowed. */
    private static final class SalesRequest<T> extends Request<T> {
        private final byte[] body;
        private final String contentType;
        private final Type type;
        private final Response.Listener<T> listener;

        SalesRequest(int method, String url, Object body, Type type, Response.Listener<T> listener,
                Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.type = type;
            this.listener = listener;
            this.contentType = body instanceof byte[] ? "image/png" : "application/json; charset=utf-8";
            this.body = body == null ? null : body instanceof byte[] ? (byte[]) body
                    : GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            Token token = UserSession.getToken();
            if (token != null && token.getAccessToken() != null) {
                headers.put("Authorization", "Bearer " + token.getAccessToken());
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return contentType;
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                String json = new String(response.data, StandardCharsets.UTF_8);
                T result = type == Void.class || json.trim().isEmpty() ? null : GSON.<T>fromJson(json, type);
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (RuntimeException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }
}
