/*
 * Sends app analytics to New Relic, Flurry, Google Analytics and Amplitude through a lazily
 * created singleton whose constructor starts each service once per process. String events go
 * through trackEventWithParams, which merges base app, site and client parameters from
 * buildEventParams with the caller's map and forwards the result to Flurry and to a Google
 * Analytics event built from its Action, Label and UserID entries. Amplitude events and user
 * properties accept either maps or flat key/value argument lists. Owner, site, studio and package
 * properties are added to them, and they are converted to JSON before sending. trackCheckout
 * derives payment-split and first-item details from a Cart and reports them as one Amplitude
 * event.
 */
package com.weldaza.fma.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.realfc.R;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mindbodyonline.android.api.sales.model.payments.CartPaymentItem;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.util.CartPaymentUtils;
import com.mindbodyonline.android.util.EventSerializer;
import com.mindbodyonline.data.services.UserSession;
import com.newrelic.agent.android.NewRelic;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around the analytics services (New Relic, Flurry, Google Analytics and Amplitude).
 * The services are started once, when the singleton is first created.
 */
public class AnalyticsTracker {

    /**
     * Created on the first getInstance call from the Application singleton and reused afterwards.
     */
    private static AnalyticsTracker instance;

    /**
     * Keys for the Google Analytics tracker cache; getTracker builds every key, including this
     * single constant, from the global_tracker XML config.
     */
    public enum TrackerType {
        GLOBAL_TRACKER
    }

    /**
     * Holds at most one Google Analytics Tracker per type, so the same Tracker object is reused
     * for every hit.
     */
    private HashMap<TrackerType, Tracker> trackers = new HashMap<>();
    private Application application;
    /**
     * Static rather than per instance, so the constructor skips startTrackers if a second instance
     * is ever built in the same process.
     */
    private static boolean initialized = false;

    /**
     * The application is stored before starting trackers because every start method reads
     * resources or passes it as the context.
     */
    private AnalyticsTracker(Application application) {
        this.application = application;
        if(false == initialized) {
            startTrackers();
            initialized = true;
        }
    }

    /**
     * The first call builds the instance with Application.getInstance(), which starts all
     * trackers; later calls return the same object.
     */
    public static AnalyticsTracker getInstance() {
        if (instance == null){
            instance = new AnalyticsTracker(Application.getInstance());
        }
        return instance;
    }

    /**
     * Later Amplitude events are tied to this user; the numeric id is sent as its decimal string,
     * for example 42 becomes "42".
     */
    public synchronized void setUserId(long userId) {
        Amplitude.getInstance().setUserId(String.valueOf(userId));
    }

    /**
     * Starts New Relic, then Flurry, then the Google Analytics tracker, and finally Amplitude. The
     * getTracker result is discarded; the call is made only to create and cache the tracker.
     */
    private void startTrackers() {
        Logger.debug("Starting Trackers");
        startNewRelic();
        startFlurry();
        getTracker(TrackerType.GLOBAL_TRACKER);
        startAmplitude();
    }

    /**
     * Creates the tracker only the first time a type is requested. Every later call returns the
     * cached Tracker, although the debug line is logged on each call.
     */
    private Tracker getTracker(TrackerType trackerId) {
        Logger.debug("Starting Google Analytics Tracker (%1$s)", trackerId.name());

        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            Tracker t;
            switch (trackerId) {
                case GLOBAL_TRACKER:
                default:
                    t = analytics.newTracker(R.xml.global_tracker);
                    break;
            }
            trackers.put(trackerId, t);
        }

        return trackers.get(trackerId);
    }

    public synchronized Tracker getGlobalTracker() {
        return getTracker(TrackerType.GLOBAL_TRACKER);
    }

    /**
     * Sends an event to Google Analytics.
     *
     * @param userId   set to zero if there is no userId
     */
    private void sendGoogleEvent(String category, String action, String label, long userId) {
        // The event name passed in becomes the category, and the action is set unconditionally.
        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) {
            hitBuilder.setLabel(label);
        }
        // A zero user id means "no user", so no value is attached in that case. Any other id is
        // sent as the event's numeric value.
        if (userId != 0) {
            hitBuilder.setValue(userId);
        }

        // Goes through getGlobalTracker, which creates and caches the tracker if it does not exist
        // yet.
        getGlobalTracker().send(hitBuilder.build());
    }

    private void startNewRelic() {
        // The application token is read from string resources, so it can differ between builds
        // without code changes.
        NewRelic.withApplicationToken(application.getString(R.string.newrelic_application_token))
                .withLogLevel(1)
                .start(application);
    }

    private void startAmplitude() {
        String amplitudeKey = application.getString(R.string.amplitude_key);
        Logger.debug("Starting Amplitude Tracker");

        // Stays null when no user is logged in, so Amplitude starts without a user id until
        // setUserId is called.
        String id = null;
        if (UserSession.isLoggedIn() && UserSession.getUser() != null) {
            id = String.valueOf(UserSession.getUser().getId());
        }

        Amplitude.getInstance().initialize(application, amplitudeKey, id)
                .enableForegroundTracking(application);
        // Session events are turned on in addition to the foreground tracking enabled on the line
        // above.
        Amplitude.getInstance().trackSessionEvents(true);
    }

    private void startFlurry() {
        FlurryAgent.setVersionName("v4.0.1");
        String apiKeyToUse = AppFlags.FLURRY_API_KEY;
        Logger.debug("Starting Flurry Tracker");
        // configure Flurry
        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(false)
                .withLogEnabled(false)
                .withListener(new FlurryAgentListener() {
                    // Each Flurry session start goes through trackEvent. The launch event
                    // therefore also reaches Google Analytics, carrying the same base parameters.
                    @Override
                    public void onSessionStarted() {
                        trackEvent("ApplicationLaunched");
                    }
                })
                .build(application, apiKeyToUse);
    }

    /**
     * Returns without tracking for a null cart. Payment items are grouped by the type strings
     * "GiftCard", "Account" and "CreditCard", and exchange cards are counted among the credit-card
     * items.
     */
    public void trackCheckout(Cart cart, boolean errorOccured) {
        if (cart == null){
            return;
        }

        int numGiftCards = CartPaymentUtils.getPaymentItems(cart, "GiftCard").size();
        boolean usedUserAccount = CartPaymentUtils.getPaymentItems(cart, "Account").size() > 0;
        List<CartPaymentItem> creditCardItems = CartPaymentUtils.getPaymentItems(cart, "CreditCard");
        int numCreditCards = creditCardItems.size();
        int exchangeCardsUsed = 0;
        for (CartPaymentItem item : creditCardItems) {
            if (item.getPaymentMethod().isExchangeCard()) {
                exchangeCardsUsed++;
            }
        }
        boolean redeemedGiftCard = numGiftCards > 0;
        String splitCards = "No split";
        // The label depends on the count. For example, 2 credit cards give "User split 2 credit
        // cards", 3 or more give the "more than 2" text, and 0 or 1 keep "No split". Gift cards
        // follow the same rule below.
        if (numCreditCards == 2) {
            splitCards = "User split 2 credit cards";
        } else if (numCreditCards > 2) {
            splitCards = "User split more than 2 credit cards";
        }
        String splitGiftCards = "No split";
        if (numGiftCards == 2) {
            splitGiftCards = "User split 2 gift cards";
        } else if (numGiftCards > 2) {
            splitGiftCards = "User split more than 2 gift cards";
        }

        // Overrides the credit-card split text. An exchange card combined with another credit card
        // or any gift card takes priority over a plain gift-card-plus-credit-card mix. For
        // example, 1 exchange credit card plus 1 gift card gives "User split exchange card".
        if (exchangeCardsUsed > 0 && (numCreditCards > 1 || numGiftCards > 0)) {
            splitCards = "User split exchange card";
        } else if (numGiftCards > 0 && numCreditCards > 0) {
            splitCards = "User split gift card with credit card";
        }
        boolean usedExchangeCard = exchangeCardsUsed > 0;

        // for analytics - determine if the item is a contract item and set boolean
        CartPackage pckg = null;
        CatalogItem item = null;
        // When the cart has items, only the first item is described and the package stays null.
        // Otherwise the first package is taken, so a cart without items is expected to hold at
        // least one package.
        if (cart.getItems() != null && cart.getItems().length > 0){
            pckg = null;
            item = cart.getItems()[0].getItem();
        } else {
            pckg = cart.getPackages()[0];
        }

        boolean isContractPackage = false;
        // Can only be true when the cart had no items, because pckg stays null whenever items
        // exist.
        if (pckg != null && pckg.getCatalogPackage() != null && cart.getPackages()[0].getCatalogPackage().isContract()) {
            isContractPackage = true;
        }

        // Item-derived fields are null when the cart had no items. "Intro Offer Type" reports
        // "n/a" for IntroOfferType.None and the enum name otherwise. "Is non-contract package" is
        // true only for a package cart whose package is not a contract.
        AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("Checkout | Complete",
            "Split cards", splitCards,
            "Split gift cards", splitGiftCards,
            "Number of gift cards used", numGiftCards,
            "Number of credit cards used", numCreditCards,
            "Is contract", isContractPackage,
            "Is non-contract package", pckg != null && !isContractPackage,
            "Redeemed gift card", redeemedGiftCard,
            "Used account credit", usedUserAccount,
            "Cart total amount", cart.getCartTotal(),
            "Currency", CurrencyFormats.getInstance().getCurrencyCode(),
            "Used MINDBODY card", usedExchangeCard,
            "Program type", item == null ? null : item.getServiceCategoryType(),
            "Item type", item == null ? null : item.getType(),
            "Error", errorOccured,
            "Free", BigDecimal.ZERO.equals(cart.getCartTotal()), //Will be true if free
            "Intro Offer", item == null ? null : item.isIntroOffer(),
            "Intro Offer Type", item == null ? null : item.getIntroOfferType() == CatalogItem.IntroOfferType.None ? "n/a" :  item.getIntroOfferType().name(),
            "Promoted", item == null ? null : item.isPromotedInConnect(),
            "Pricing option activation type", item == null ? null :item.getMetadataFromSeriesTemplate("ActivationType"),
            "Duration value", item == null ? null :item.getMetadataFromSeriesTemplate("DurationValue"),
            "Duration type", item == null ? null : item.getMetadataFromSeriesTemplate("DurationType"),
            "Session count", item == null ? null :item.getMetadataFromSeriesTemplate("SessionCount"),
            "Subscriber ID", cart.getLocation().getSubscriberId()
        );

    }

    /**
     * Returns a new mutable map on each call, so callers can add to it. The site and location IDs
     * appear only when a contact is set, and ClientID falls back to "Anonymous" when there is no
     * client or it has no id. It also sets the Flurry user id when a user is logged in.
     */
    private synchronized Map<String, String> buildEventParams() {
        SessionManager sessionManager = application.getSessionManager();
        Contact contact = application.getContact();
        final Map<String, String> params = new HashMap<>();

        params.put("Package", application.packageName);
        params.put("AppName", application.getString(R.string.app_name));
        if (contact != null) {
            params.put("SiteID", contact.getSiteid());
            params.put("LocationID", contact.getLocationid());
        }
        String clientId = null;
        if (sessionManager.getClient() != null)
            clientId = sessionManager.getClient().getId();
        if (clientId != null)
            params.put("ClientID", clientId);
        else
            params.put("ClientID", "Anonymous");
        if (UserSession.getUser() != null)
            FlurryAgent.setUserId(String.valueOf(UserSession.getUser().getId()));

        return params;
    }

    @Deprecated
    synchronized public void trackEvent(String eventName) {
        // The cast selects the Map overload for the null argument; the call sends the base
        // parameters only.
        trackEventWithParams(eventName, (Map<String, String>) null);
    }

    @Deprecated
    synchronized public void trackEventWithParams(String eventName, @Nullable Map<String, String> eventParams) {
        Map<String, String> eventParamsMap = buildEventParams();

        // Caller entries are applied after the base ones, so a caller key such as "ClientID"
        // replaces the base value.
        if (eventParams != null)
            eventParamsMap.putAll(eventParams);
        Logger.debug("TrackEvent (%1$s): %2$s", eventName, EventSerializer.serialize(eventParamsMap));

        // Both services receive the same merged map. The Google event uses only the event name and
        // the map's Action, Label and UserID entries.
        logFlurryEvent(eventName, eventParamsMap);
        trackGoogleEvent(eventName, eventParamsMap);
    }

    private void logFlurryEvent(String eventName, @NonNull Map<String, String> eventParamsMap) {
        FlurryAgent.logEvent(eventName, eventParamsMap);
    }

    /**
     * Chooses the numeric value for the Google event. A parseable "UserID" entry wins. Otherwise,
     * including a null or unparseable entry, the logged-in user's id is used, or 0 when there is
     * none, which sendGoogleEvent then omits. For example, "UserID" = "abc" with no user gives 0.
     */
    private void trackGoogleEvent(String eventName, Map<String, String> eventParamsMap) {
        // check for userid to send to google analytics
        long userId;

        if (eventParamsMap.containsKey("UserID")) {
            try {
                userId = Long.valueOf(eventParamsMap.get("UserID"));
            } catch (NumberFormatException e) {
                if (UserSession.getUser() != null) {
                    userId = UserSession.getUser().getId();
                } else {
                    userId = 0;
                }
            }
        } else {
            if (UserSession.getUser() != null) {
                userId = UserSession.getUser().getId();
            } else {
                userId = 0;
            }
        }

        // A missing Action or Label arrives as null, and a null label is not set on the hit.
        sendGoogleEvent(eventName, eventParamsMap.get("Action"), eventParamsMap.get("Label"), userId);
    }

    public void trackAmplitudeEvent(String eventName, Map<String, Object> eventParams) {
        // A null map is replaced with an empty one. A non-null map belongs to the caller and is
        // modified in place by addDefaultProperties.
        if (eventParams == null) {
            eventParams = new ArrayMap<>();
        }
        addDefaultProperties(eventParams);
        JSONObject json = toJson(eventParams);
        Logger.debug("TrackAmplitudeEvent (%1$s): %2$s", eventName, EventSerializer.serialize(json));
        Amplitude.getInstance().logEvent(eventName, json);
    }

    /**
     * Always adds "Owner ID" and "Package Name". It adds "Site ID" only when a session exists with
     * a non-zero site id, and adds the studio name and location id only when a gym with a
     * non-empty studio is selected. These entries overwrite caller values with the same keys.
     */
    private void addDefaultProperties(@NonNull Map<String, Object> params) {
        params.put("Owner ID", AppFlags.OWNER_ID);

        SessionManager sessionManager = Application.getInstance().getSessionManager();
        Gym gym = Application.getInstance().getSelectedGym();
        if (sessionManager != null && sessionManager.getSiteId() != 0) {
            params.put("Site ID", sessionManager.getSiteId());
        }
        if (gym != null && !TextUtils.isEmpty(gym.getStudio())) {
            params.put("Studio Name", gym.getStudio());
            params.put("Site Location ID", gym.getLocationID());
        }
        params.put("Package Name", "com.weldaza.realfc");
    }

    public void trackAmplitudeEventWithArgs(String eventName, Object... args) {
            // Events with a null or empty name are dropped without logging anything.
            if (!TextUtils.isEmpty(eventName)) {
                Map<String, Object> params = new HashMap<>();
                // args are read as key/value pairs; a trailing unpaired key is ignored
                if (args != null) {
                    // Arguments are read as alternating key and value. For example, ("a", 1, "b")
                    // stores a=1 and drops the lone "b". A repeated key keeps its last value, and
                    // a null key becomes the string "null" through String.valueOf.
                    for (int i = 0; i < args.length - 1 && i + 1 < args.length; i += 2) {
                        params.put(String.valueOf(args[i]), args[i + 1]);
                    }
                }
                trackAmplitudeEvent(eventName, params);
            }
    }

    public void clearUserProperties() {
        Amplitude.getInstance().clearUserProperties();
    }

    public void setUserProperties(final Map<String, Object> params) {
        // As with events, a null map is replaced and a given map receives the default properties
        // in place.
        final Map<String, Object> updatedParams = params != null ? params : new ArrayMap<>();
        addDefaultProperties(updatedParams);

        final JSONObject json = toJson(updatedParams);
        Logger.debug("SetUserProperties: %1$s", EventSerializer.serialize(json));
        Amplitude.getInstance().setUserProperties(json);
    }

    public void setUserPropertiesWithArgs(Object... args) {
        Map<String, Object> params = new HashMap<>();
        if (args != null) {
            // Arguments are paired exactly as in trackAmplitudeEventWithArgs, including how an
            // unpaired last key is dropped.
            for (int i = 0; i < args.length - 1 && i + 1 < args.length; i += 2) {
                params.put(String.valueOf(args[i]), args[i + 1]);
            }
        }
        setUserProperties(params);
    }

    /**
     * Copies each entry into a JSONObject. Null values are not stored, since putting null removes
     * the key, so null checkout fields never reach Amplitude. A JSONException stops the copy, and
     * the partial object built so far is returned.
     */
    private static JSONObject toJson(final Map<String, ?> map) {
        final JSONObject json = new JSONObject();
        try {
            for (final String key : map.keySet()) {
                json.put(key, map.get(key));
            }
        } catch (JSONException exception) {
            // do nothing
        }
        return json;
    }
}
