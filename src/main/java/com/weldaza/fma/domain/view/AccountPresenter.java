/*
 * Drives an in-app purchase flow against a remote sales API: it loads and caches service
 * categories and paged catalog feeds, filters and sorts the catalog items, edits the shopping
 * cart, submits checkout and then polls the cart until it settles. Each public method starts an
 * asynchronous Volley request and reports the outcome through one of several listener fields that
 * the view sets and that reset clears, and each delivery is skipped when its listener is null.
 * Catalog feeds are first created on the server and then read through a PendingRequestTracker,
 * which retries while the server still reports the feed as pending. Catalog results accumulate in
 * one shared items list, and categories stay cached until resetCatalog runs. Checkout is
 * submitCheckout, then delayed pollCartState calls, then a client refresh before
 * onCheckoutComplete fires.
 */
package com.weldaza.fma.domain.view;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.config.FeatureFlags;
import com.weldaza.fma.data.api.requests.ClientRequest;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.enums.CatalogFeedItemPackageSortOrder;
import com.weldaza.fma.model.helpers.ServiceCategoryComparator;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.CheckoutStateHolder;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;
import com.mindbodyonline.android.api.sales.PaymentApi;
import com.mindbodyonline.android.api.sales.model.HttpResponseMessage;
import com.mindbodyonline.android.api.sales.model.enums.CServiceCategoryType;
import com.mindbodyonline.android.api.sales.model.payments.BillingInfoItem;
import com.mindbodyonline.android.api.sales.model.payments.PaymentConfiguration;
import com.mindbodyonline.android.api.sales.model.payments.PaymentMethod;
import com.mindbodyonline.android.api.sales.model.pos.AddPackageToCartRequest;
import com.mindbodyonline.android.api.sales.model.pos.ConsumerCheckoutRequest;
import com.mindbodyonline.android.api.sales.model.pos.ODataFilters;
import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartAbandonReason;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartDiscountItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.AppointmentSearchDefinition;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogFeedResponse;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;
import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItemOrPackageContainer;
import com.mindbodyonline.android.api.sales.model.pos.odata.FilterGrouping;
import com.mindbodyonline.android.api.sales.model.pos.odata.FilterPair;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogFeedReference;
import com.mindbodyonline.android.api.sales.model.pos.packages.CatalogPackage;
import com.mindbodyonline.contracts.interfaces.TaskCallback;
import com.mindbodyonline.android.util.api.PendingRequestTracker;
import com.mindbodyonline.android.util.api.request.RequestHandle;
import com.mindbodyonline.connect.utils.CollectionUtils;
import com.mindbodyonline.data.services.http.api.ApiManager;
import com.mindbodyonline.data.services.local.region.RegionRepository;
import com.mindbodyonline.domain.ClassTypeObject;
import com.mindbodyonline.domain.Enrollment;
import com.mindbodyonline.android.util.api.model.ProgramType;
import com.mindbodyonline.domain.ServiceCategory;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.pos.util.CartItemUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import timber.log.Timber;

/**
 * Holds per-screen listener references plus catalog caches, so one instance can serve several
 * views in turn as long as each view sets its callbacks before it starts a request.
 */
public class AccountPresenter extends ViewDomain {

    /**
     * Receives category lists, category items and catalog load errors; it is always read through
     * getCatalogListener, so a view that replaces the listener mid-request gets the late result.
     */
    private CatalogListener catalogListener;
    private CheckoutCallback checkoutCallback;
    /**
     * Notified by loadPaymentConfiguration with either the finished configuration or the first
     * error from its two chained requests.
     */
    private AccountPresenterListener paymentConfigCallback;
    private BillingInfoCallback billingInfoCallback;
    /**
     * Shared by the cart editing methods and by checkout; success, general errors and
     * discount-code errors arrive on separate methods.
     */
    private CartCallback cartCallback;
    private CatalogCallback catalogCallback;
    private CheckoutErrorCallback checkoutErrorCallback;
    private CountryListCallback countryCallback;
    private PaymentMethodCallback paymentMethodCallback;
    /**
     * The in-flight client reload started after checkout; it is kept so that a second completed
     * checkout can cancel the earlier reload before starting its own, and it is set back to null
     * when that reload finishes either way.
     */
    private ClientRequest clientRequest;
    /**
     * Catalog entries collected so far; deliverItems appends to it and always passes the whole
     * list, so successive pages build up until clearItems or resetCatalog empties it.
     */
    private ArrayList<CatalogItemOrPackageContainer> items = new ArrayList<>();
    /**
     * Cached category list; while it is non-null loadCategories answers from it without any
     * request, and the class and appointment loaders overwrite it with a single pricing category.
     */
    private ServiceCategory[] categories;
    /**
     * Checked by pollCartState, which returns without a request while it is true; submitCheckout
     * clears it just before scheduling the first poll.
     */
    private boolean polling;
    /**
     * Last catalog feed page received by loadCategoryItems; its skip value decides where the next
     * page starts.
     */
    private CatalogFeedResponse catalogFeed;
    /**
     * Expiry time copied from the last feed that carried one; loadCategoryItems reuses the stored
     * feed only while this lies in the future.
     */
    private Calendar catalogExpiration;
    /**
     * Server-side id of the stored feed, needed to request further pages of it without building a
     * new feed.
     */
    private String catalogFeedId;

    /**
     * Common error hook for listeners that take a single failure; the exception passed in is the
     * Volley error of the request that failed.
     */
    public interface ErrorCallback {
        void onError(Exception volleyError);
    }

    /**
     * Category results: onCategories gets the whole category array, and onCategoryItems gets the
     * accumulated items list, not only the newest page.
     */
    public interface CatalogListener extends ErrorCallback {
        void onCategoryItems(ServiceCategory category, List<CatalogItemOrPackageContainer> items);
        void onCategories(ServiceCategory[] categories);
    }

    /**
     * Result of loadPaymentConfiguration; onPaymentError covers a failure in either the
     * configuration request or the billing info request.
     */
    public interface AccountPresenterListener {
        void onPaymentConfiguration(PaymentConfiguration paymentConfiguration);
        void onPaymentError(Exception volleyError);
    }

    /**
     * onBillingInfoRemoved reports the id captured before the delete request, so the caller can
     * drop the matching row.
     */
    public interface BillingInfoCallback extends ErrorCallback {
        void onBillingInfoRemoved(long billingInfoItemId);
    }

    public interface CatalogCallback extends ErrorCallback {
    }

    public interface CheckoutErrorCallback extends ErrorCallback {
    }

    /**
     * defaultCountryIndex is computed by RegionRepository from the same list that is passed in, so
     * it indexes into that list.
     */
    public interface CountryListCallback {
        void onCountries(List<WorldRegionCountry> countries, int defaultCountryIndex);
        void onError(Exception volleyError);
    }

    /**
     * onError covers cart loading, item adding, discount removal, package saving and checkout
     * payment failures, while onCartError is used only when applying a discount code fails, so the
     * view can treat a rejected code apart from other errors.
     */
    public interface CartCallback {
        void onCartLoaded(Cart cart);
        void onError(Exception volleyError);
        void onSuccess();
        void onCartError(Exception volleyError);
    }

    /**
     * Fired by submitCheckout, pollCartState and fetchClientAfterCheckout; onCheckoutComplete
     * comes only after the cart reached a finished state and the client step ended.
     */
    public interface CheckoutCallback {
        void onCheckoutError(Exception volleyError);
        void onCheckoutComplete();
    }

    /**
     * onPaymentMethod passes back the retrieval code that was requested, so the caller can match
     * the result; failures of loadPaymentMethod arrive on onGiftCardError.
     */
    public interface PaymentMethodCallback {
        void onPaymentMethod(PaymentMethod paymentMethod, String retrievalCode);
        void onGiftCardError(Exception volleyError);
    }

    /**
     * Drops every listener so that responses still in flight reach no view; their null checks then
     * discard the results. It does not call resetCatalog, so cached categories, feed and items
     * remain.
     */
    @Override
    public void reset() {
        super.reset();
        setCatalogListener(null);
        setCheckoutCallback(null);
        setCatalogCallback(null);
        setCountryCallback(null);
        setCheckoutErrorCallback(null);
        setPaymentMethodCallback(null);
        setBillingInfoCallback(null);
        setPaymentConfigCallback(null);
        setCartCallback(null);
    }

    public void setPaymentMethodCallback(PaymentMethodCallback paymentMethodCallback) {
        this.paymentMethodCallback = paymentMethodCallback;
    }

    public CatalogListener getCatalogListener() {
        return catalogListener;
    }

    public void setCatalogListener(CatalogListener catalogListener) {
        this.catalogListener = catalogListener;
    }

    public void setCheckoutCallback(final CheckoutCallback checkoutCallback) {
        this.checkoutCallback = checkoutCallback;
    }

    public void setCatalogCallback(CatalogCallback catalogCallback) {
        this.catalogCallback = catalogCallback;
    }

    public void setCheckoutErrorCallback(CheckoutErrorCallback checkoutErrorCallback) {
        this.checkoutErrorCallback = checkoutErrorCallback;
    }

    public void setCountryCallback(CountryListCallback countryCallback) {
        this.countryCallback = countryCallback;
    }

    public void setCartCallback(CartCallback cartCallback) {
        this.cartCallback = cartCallback;
    }

    public void setPaymentConfigCallback(AccountPresenterListener paymentConfigCallback) {
        this.paymentConfigCallback = paymentConfigCallback;
    }

    public void setBillingInfoCallback(BillingInfoCallback billingInfoCallback) {
        this.billingInfoCallback = billingInfoCallback;
    }

    /*
        Filter out any categories that don't make sense for the current gym
     */
    private ServiceCategory[] filterCategories(ServiceCategory[] categories) {
        // A null or empty id filter from the gym settings means no id restriction; otherwise only
        // categories whose id appears in the filter are kept.
        String[] serviceCategoriesIdsFilter = Application.getInstance().getSessionManager()
                .getGymInfo().getSettings().getServiceCategoriesIdsFilter();
        List<ServiceCategory> results = new ArrayList<ServiceCategory>();
        for(ServiceCategory category : categories) {
            boolean isMedia = category.getType() == ProgramType.MEDIA;
            boolean isIncludedInIdFilter;
            // The null and empty cases both let every category through, so only the MEDIA check
            // can reject a category here.
            if(null == serviceCategoriesIdsFilter || 0 >= serviceCategoriesIdsFilter.length){
                isIncludedInIdFilter = true;
            } else {
                isIncludedInIdFilter = false;
                // Each entry is parsed as an integer and compared with the category id; the loop
                // goes on through the remaining entries, but the flag stays true once set.
                // Example: with filter {"5", "x"}, category 5 is kept and category 7 is dropped.
                for (String stringId : serviceCategoriesIdsFilter) {
                    try{
                        int id = Integer.valueOf(stringId);
                        if (category.getId() == id) {
                            isIncludedInIdFilter = true;
                            continue;
                        }
                    }catch (NumberFormatException nfe){
                        // A non-numeric entry is logged and skipped, so the other entries still
                        // apply; the parse and the log repeat for each category checked.
                        Timber.e(nfe);
                    }
                }
            }
            // MEDIA categories are left out even when their id is in the filter.
            if (isIncludedInIdFilter && !isMedia){
                results.add(category);
            }
        }
        // Sorting happens before loadCategories appends the autopay category, so that one always
        // lands after the sorted list.
        Collections.sort(results, new ServiceCategoryComparator());
        return results.toArray(new ServiceCategory[results.size()]);
    }

    /**
     * Resets cached categories and items.
     */
    public void resetCatalog() {
        // Clears the feed state as well, so the next loadCategoryItems builds a new feed from
        // offset zero instead of paging on from the stored one.
        categories = null;
        catalogFeed = null;
        catalogExpiration = null;
        catalogFeedId = null;
        clearItems();
    }

    /**
     * Clears cached items. Categories will still be used cached.
     */
    public void clearItems() {
        // Only the items list is emptied; categories and the stored feed stay, so the next
        // loadCategoryItems still continues the stored feed if it has not expired.
        items.clear();
    }

    /**
     * Two chained requests: the category list, then a package feed whose count decides whether the
     * autopay category is added; categories is cached only when both succeed.
     */
    public void loadCategories() {
        // A cached array is delivered at once without a network call; after an error nothing is
        // cached, so the next call tries again.
        if (categories != null) {
            if (getCatalogListener() != null) {
                getCatalogListener().onCategories(categories);
            }
            return;
        }

        // The site id is read once here and passed to fetchPackageFeed, which converts it with
        // StringUtils.toInt.
        String siteId = Application.getInstance().getSessionManager().getContact().getSiteid();
        // One error listener serves both the category request and the package feed chain, so the
        // view cannot tell which step failed.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getCatalogListener() != null) {
                    getCatalogListener().onError(volleyError);
                }
            }
        };

        ApiManager.getInstance().getServiceCategoryApi().getServiceCategories(
                siteId,
                new Response.Listener<ServiceCategory[]>() {
                    @Override
                    public void onResponse(ServiceCategory[] serviceCategories) {
                        // Copied into an ArrayList because the list from Arrays.asList has fixed
                        // size and the autopay category may be appended next.
                        final List<ServiceCategory> list = new ArrayList<>(Arrays.asList(filterCategories(serviceCategories)));
                        fetchPackageFeed(siteId, new Response.Listener<CatalogFeedResponse>() {
                                    @Override
                                    public void onResponse(CatalogFeedResponse feed) {
                                        // Only the count is read; when the contract package feed
                                        // holds at least one entry the autopay category is
                                        // appended, otherwise it stays out.
                                        if (feed.getCount() > 0) {
                                            // createAutopayCategory builds the entry with the id
                                            // that loadCategoryItems later checks to switch to the
                                            // contract package filter.
                                            list.add(createAutopayCategory());
                                        }

                                        // Cached only at this point, after both requests returned,
                                        // so a failure in either leaves categories null.
                                        categories = list.toArray(
                                                new ServiceCategory[list.size()]);
                                        if (getCatalogListener() != null) {
                                            getCatalogListener()
                                                    .onCategories(categories);
                                        }
                                    }
                                },
                                errorListener);
                    }
                },
                errorListener
        );
    }

    /**
     * Builds a filter for packages that have a contract, limited to the selected gym's location
     * when it has one, asks the server to create a feed from it, then reads the feed once it is
     * ready and hands the response to listener with its id and expiry filled in. The returned
     * filter is the one sent with the create request.
     */
    @NonNull
    private ODataFilters fetchPackageFeed(final String sSiteID, final Response.Listener<CatalogFeedResponse> listener, final Response.ErrorListener errorListener) {
        final ODataFilters filter = new ODataFilters();
        // Both pairs sit in one AND grouping, so only entries that are packages and have a
        // contract match; loadCategoryItems builds the same grouping for the autopay category.
        filter.addOrSet(new FilterGrouping(ODataFilters.Operator.AND)
                .add(new FilterPair("ItemType", ODataFilters.FilterType.EQ, "Package"))
                .add(new FilterPair("HasContract", ODataFilters.FilterType.EQ, true)));
        final Integer locationId = Application.getInstance().getSelectedGym().getLocationID();
        // A null or zero location id means no location restriction, so the feed then covers all
        // locations.
        if (locationId != null && locationId != 0) {
            filter.addOrSet(new FilterPair("UsedAtLocationId", ODataFilters.FilterType.EQ, locationId));
        }

        // Creating the feed returns only a reference holding the feed id and its lifetime; the
        // entries are read afterwards through fetchCatalogFeed.
        PaymentApi.createCatalogFeed(
                StringUtils.toInt(sSiteID),
                filter,
                new Response.Listener<CatalogFeedReference>() {
                    @Override
                    public void onResponse(final CatalogFeedReference catalogFeedReference) {
                        // A new tracker per feed; its runnable performs the read, and
                        // fetchCatalogFeed calls retry on this same tracker while the server still
                        // reports the feed as pending.
                        PendingRequestTracker pendingRequestTracker = new PendingRequestTracker();
                        pendingRequestTracker.setRequest(new Runnable() {
                            @Override
                            public void run() {
                                fetchCatalogFeed(pendingRequestTracker,
                                        StringUtils.toInt(sSiteID),
                                        catalogFeedReference.getCatalogFeedId(),
                                        new Response.Listener<CatalogFeedResponse>() {
                                            @Override
                                            public void onResponse(CatalogFeedResponse catalogFeedResponse) {
                                                // The page response does not carry these values
                                                // itself, so they are copied from the reference; the
                                                // null check only guards the setters, and a null
                                                // response is still passed on.
                                                if (catalogFeedResponse != null) {
                                                    catalogFeedResponse.setCatalogFeedId(catalogFeedReference.getCatalogFeedId());
                                                    // Expiry comes from the reference's expires-in value
                                                    // together with the constant passed alongside it,
                                                    // set once per fetched feed.
                                                    catalogFeedResponse.setExpirationTime(catalogFeedReference.getExpiresIn(), 30);
                                                }
                                                listener.onResponse(catalogFeedResponse);

                                            }
                                        }, errorListener);
                            }
                        });
                        // Starts the first attempt; any later retries go through the tracker as
                        // well.
                        pendingRequestTracker.start();
                    }
                },
                errorListener);
        return filter;
    }

    /**
     * Requests one page of an existing feed with arguments 1 and 1; loadCategories uses this path
     * and reads only the count from it. While the server reports the feed as pending, the tracker
     * is asked to retry instead of passing anything on.
     */
    private static RequestHandle<CatalogFeedResponse> fetchCatalogFeed(
            final PendingRequestTracker pendingRequestTracker,
            final int sSiteID,
            final String catalogFeedId,
            final Response.Listener<CatalogFeedResponse> responseListener,
            final Response.ErrorListener errorListener) {

        return PaymentApi.getCatalogFeedPage(
                sSiteID,
                catalogFeedId,
                1,
                1,
                new Response.Listener<CatalogFeedResponse>() {
                    @Override
                    public void onResponse(CatalogFeedResponse catalogFeedResponse) {
                        // A pending answer means the server has not finished building the feed, so
                        // it is never delivered to responseListener.
                        if (catalogFeedResponse.requestPending()) {
                            pendingRequestTracker.retry();
                        } else {
                            responseListener.onResponse(catalogFeedResponse);
                        }
                    }
                },
                errorListener
        );
    }

    public ServiceCategory[] getCategories() {
        return categories;
    }

    /**
     * Static so it needs no presenter state; the id is the same value loadCategoryItems compares
     * against, and the label comes from the app's string resources.
     */
    public static ServiceCategory createAutopayCategory() {
        return new ServiceCategory(42096, Application.getInstance().getString(R.string.pos_autopay_category), ProgramType.OTHER);
    }


    /**
     * Id zero with the account pricing label; the class and appointment loaders make it the only
     * category and deliver their items under it.
     */
    public ServiceCategory createAccountPricingCategory() {
        return new ServiceCategory(0,
                Application.getInstance().getString(R.string.profile_myaccount_pricing_options),
                ProgramType.OTHER);

    }


    /**
     * Loads the next page of items for category and appends it to items through deliverItems,
     * keeping contract packages. The filter is only sent when a new feed is built; a stored,
     * unexpired feed is paged on instead, whatever category is passed, until resetCatalog clears
     * it.
     */
    public void loadCategoryItems(final ServiceCategory category) {
        ODataFilters filter = new ODataFilters();
        // The autopay id selects packages with a contract instead of a service category match,
        // mirroring the filter that fetchPackageFeed used to count them.
        if (category.getId() == 42096) {
            filter.addOrSet(new FilterGrouping(ODataFilters.Operator.AND)
                    .add(new FilterPair("ItemType", ODataFilters.FilterType.EQ, "Package"))
                    .add(new FilterPair("HasContract", ODataFilters.FilterType.EQ, true)));
        } else {
            filter.addOrSet(new FilterPair("ServiceCategoryId", ODataFilters.FilterType.EQ, category.getId()));
        }
        // Same location rule as fetchPackageFeed: null or zero adds no location pair.
        final Integer locationId = Application.getInstance().getSelectedGym().getLocationID();
        if (locationId != null && locationId != 0) {
            filter.addOrSet(new FilterPair("UsedAtLocationId", ODataFilters.FilterType.EQ, locationId));
        }

        // Converted later with StringUtils.toInt for both the page and the new-feed request.
        final String siteId = Application.getInstance().getSessionManager().getContact().getSiteid();

        Response.Listener<CatalogFeedResponse> catalogFeedResponseListener = new Response.Listener<CatalogFeedResponse>() {
            @Override
            public void onResponse(CatalogFeedResponse catalogFeedResponse) {
                // Every response replaces the stored feed, so its skip value always reflects the
                // page just received.
                catalogFeed = catalogFeedResponse;
                if (catalogFeed.getExpirationDate() != null) {
                    catalogExpiration = catalogFeed.getExpirationDate();
                }
                // Id and expiry are only overwritten when present, so a page without them keeps
                // the earlier values for paging.
                if (catalogFeed.getCatalogFeedId() != null) {
                    catalogFeedId = catalogFeed.getCatalogFeedId();
                }

                // false keeps contract packages in the list; the class and appointment loaders
                // pass true instead.
                deliverItems(CartItemUtil.getListFromCatalogFeedResponse(catalogFeedResponse), category, false);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getCatalogListener() != null) {
                    getCatalogListener().onError(volleyError);
                }
            }
        };

        // A stored feed is reused only while its expiry lies ahead of now; otherwise a new feed is
        // requested from the start.
        if (catalogFeed != null && catalogExpiration.after(Calendar.getInstance())) {
            // Pages by 50: the next page starts 50 past the stored page's skip. Example: after a
            // page with skip 0 this requests skip 50, take 50, and after that page skip 100.
            PaymentApi.getCatalogFeedPage(StringUtils.toInt(siteId), catalogFeedId, catalogFeed.getSkip() + 50, 50,
                    catalogFeedResponseListener, errorListener);
        } else {
            // A new feed built from the filter, starting at offset zero with 50 entries.
            PaymentApi.getCatalogFeed(StringUtils.toInt(siteId), filter, null, 0, 50, catalogFeedResponseListener, errorListener);
        }
    }

    /**
     * Replaces categories with the single account pricing category, then, only while items is
     * empty, builds a class catalog feed for classItem and delivers its first page under that
     * category without contract packages. Returns true when items was already filled and no
     * request was made, false when a request started.
     */
    public boolean loadClassPackages(ClassTypeObject classItem) {
        CServiceCategoryType serviceCategoryType;

        // An Enrollment is looked up as an enrollment catalog, every other class object as a class
        // catalog; loadForSchedule relies on this by wrapping its id in an Enrollment.
        if (classItem instanceof Enrollment) {
            serviceCategoryType = CServiceCategoryType.Enrollment;
        } else {
            serviceCategoryType = CServiceCategoryType.Class;
        }

        // A fresh instance each call; the same instance is captured by the callback below, so the
        // items are delivered under the category that was just cached.
        final ServiceCategory accountPricingCategory = createAccountPricingCategory();

        // Set before the emptiness check, so categories becomes the pricing category even when no
        // request follows.
        this.categories = new ServiceCategory[]{ accountPricingCategory };

        // A non-empty items list means results are already there; callers use the true return to
        // show them without reloading.
        if (items.size() == 0) {
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (getCatalogListener() != null) {
                        getCatalogListener().onError(volleyError);
                    }
                }
            };


            final int siteId = StringUtils.toInt(Application.getInstance().
                    getSessionManager().getContact().getSiteid());

            // The created feed is read through fetchCatalogFeedPage, which asks for the first 50
            // entries and retries while the feed is pending.
            PaymentApi.createClassCatalogFeed(
                    siteId,
                    classItem.getId(),
                    serviceCategoryType,
                    new Response.Listener<CatalogFeedReference>() {
                        @Override
                        public void onResponse(final CatalogFeedReference catalogFeedReference) {
                            PendingRequestTracker pendingRequestTracker = new PendingRequestTracker();
                            pendingRequestTracker.setRequest(new Runnable() {
                                @Override
                                public void run() {
                                    fetchCatalogFeedPage(pendingRequestTracker,
                                            siteId,
                                            catalogFeedReference.getCatalogFeedId(),
                                            new Response.Listener<CatalogFeedResponse>() {
                                                @Override
                                                public void onResponse(CatalogFeedResponse catalogFeedResponse) {
                                                    if (catalogFeedResponse != null) {
                                                        catalogFeedResponse.setCatalogFeedId(catalogFeedReference.getCatalogFeedId());
                                                        catalogFeedResponse.setExpirationTime(catalogFeedReference.getExpiresIn(), 30);
                                                    }

                                                    // true drops every package with a contract as well
                                                    // as those without, so only entries without a
                                                    // package reach the list here.
                                                    deliverItems(CartItemUtil.
                                                            getListFromCatalogFeedResponse(catalogFeedResponse),
                                                            accountPricingCategory, true);

                                                }
                                            }, errorListener);
                                }
                            });
                            pendingRequestTracker.start();
                        }
                    },
                    errorListener);
        } else {
            // Taken when items already holds entries; nothing is fetched and the listener is not
            // called.
            return true;
        }
        // A request is in flight; the result arrives later through onCategoryItems or onError.
        return false;
    }

    /**
     * A schedule is looked up as an enrollment: only its id is copied into a new Enrollment, and
     * the boolean from loadClassPackages is discarded.
     */
    public void loadForSchedule(ClassSchedule classSchedule) {
        Enrollment enrollment = new Enrollment();
        enrollment.setId(classSchedule.getId());
        loadClassPackages(enrollment);
    }

    /**
     * Same flow as loadClassPackages, but the feed is built from an appointment search, so the
     * same return rule applies: true for already loaded, false for request started.
     */
    public boolean loadForAppointment(Appointment appointment) {
        final ServiceCategory accountPricingCategory = createAccountPricingCategory();

        // As in loadClassPackages, categories is replaced before the emptiness check.
        this.categories = new ServiceCategory[]{ accountPricingCategory };

        // A non-empty items list skips the request entirely, so clearItems must run first to load
        // a different appointment's packages.
        if (items.size() == 0) {
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (getCatalogListener() != null) {
                        getCatalogListener().onError(volleyError);
                    }
                }
            };


            final int siteId = StringUtils.toInt(Application.getInstance().
                    getSessionManager().getContact().getSiteid());

            // The appointment is turned into a search definition by buildAppointmentSearch before
            // the feed is created.
            PaymentApi.createAppointmentCatalogFeed(
                    siteId,
                    buildAppointmentSearch(appointment),
                    new Response.Listener<CatalogFeedReference>() {
                        @Override
                        public void onResponse(final CatalogFeedReference catalogFeedReference) {
                            PendingRequestTracker pendingRequestTracker = new PendingRequestTracker();
                            pendingRequestTracker.setRequest(new Runnable() {
                                @Override
                                public void run() {
                                    fetchCatalogFeedPage(pendingRequestTracker,
                                            siteId,
                                            catalogFeedReference.getCatalogFeedId(),
                                            new Response.Listener<CatalogFeedResponse>() {
                                                @Override
                                                public void onResponse(CatalogFeedResponse catalogFeedResponse) {
                                                    if (catalogFeedResponse != null) {
                                                        catalogFeedResponse.setCatalogFeedId(catalogFeedReference.getCatalogFeedId());
                                                        catalogFeedResponse.setExpirationTime(catalogFeedReference.getExpiresIn(), 30);
                                                    }

                                                    // Contracts are excluded here too, so this list
                                                    // matches what loadClassPackages would show for a
                                                    // class.
                                                    deliverItems(CartItemUtil.
                                                            getListFromCatalogFeedResponse(catalogFeedResponse),
                                                            accountPricingCategory, true);

                                                }
                                            }, errorListener);
                                }
                            });
                            pendingRequestTracker.start();
                        }
                    },
                    errorListener);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Reads the first page of up to 50 entries of an existing feed for the class and appointment
     * loaders; a pending answer triggers a retry through the tracker instead of a delivery.
     */
    private static RequestHandle<CatalogFeedResponse> fetchCatalogFeedPage(
            final PendingRequestTracker pendingRequestTracker,
            final int sSiteID,
            final String catalogFeedId,
            final Response.Listener<CatalogFeedResponse> responseListener,
            final Response.ErrorListener errorListener) {

        // Arguments 0 and 50 mean the first 50 entries; no further pages of these feeds are
        // requested.
        return PaymentApi.getCatalogFeedPage(
                sSiteID,
                catalogFeedId,
                0,
                50,
                new Response.Listener<CatalogFeedResponse>() {
                    @Override
                    public void onResponse(CatalogFeedResponse catalogFeedResponse) {
                        if (catalogFeedResponse.requestPending()) {
                            pendingRequestTracker.retry();
                        } else {
                            responseListener.onResponse(catalogFeedResponse);
                        }
                    }
                },
                errorListener
        );
    }


    /**
     * The start time and session type are required, since both are read without a null check,
     * while end time, staff and location are added only when present. Times are formatted with the
     * API_DATE_TIME format.
     */
    private AppointmentSearchDefinition buildAppointmentSearch(Appointment appointment) {
        AppointmentSearchDefinition searchDefinition = new AppointmentSearchDefinition();
        searchDefinition.setStart(com.mindbodyonline.connect.utils.time.TimeFormats.API_DATE_TIME.format(
                appointment.getStartDateTime()));
        // A null end leaves the end unset on the search definition.
        if (appointment.getEndDateTime() != null) {
            searchDefinition.setEnd(com.mindbodyonline.connect.utils.time.TimeFormats.API_DATE_TIME
                    .format(appointment.getEndDateTime()));
        }
        if (appointment.getStaff() != null) {
            searchDefinition.setStaffId(appointment.getStaff().getId());
        }
        if (appointment.getLocation() != null) {
            searchDefinition.setLocationId(appointment.getLocation().getId());
        }
        // A null session type would throw here, so callers must pass appointments that have one.
        searchDefinition.setSessionTypeId(appointment.getSessionType().getId());
        return searchDefinition;
    }

    /**
     * Sorts the page in place, appends the entries that pass the package rule to items, and hands
     * the whole accumulated list to the listener.
     */
    private void deliverItems(List<CatalogItemOrPackageContainer> feed, ServiceCategory category,
                              boolean excludeContracts) {
        GymSettings settings =
                Application.getInstance().getSessionManager().getGymSettings();
        // Without gym settings the order falls back to ascending price; otherwise the gym's
        // configured order is used.
        CatalogFeedItemPackageSortOrder comparator = settings == null ?
                CatalogFeedItemPackageSortOrder.PRICE_ASC :
                settings.getCatalogFeedItemPackageSortOrder();
        // The DEALS_FIRST comparator wraps the chosen order, so deals come first and the
        // configured order breaks ties among the rest.
        Collections.sort(feed,
                CatalogFeedItemPackageSortOrder.DEALS_FIRST.getComparator(comparator.getComparator()));

        // Traced cases: an entry without a package is always kept; a contract package is kept only
        // when excludeContracts is false; a package without a contract is never kept.
        for (CatalogItemOrPackageContainer item : feed) {
            // Packages are skipped unless they are contracts and contracts are not excluded
            if (item.getPackage() != null
                    && (excludeContracts && item.getPackage().isContract() || !item.getPackage().isContract())) {
                continue;
            }
            // Appended, not replaced, so repeated pages and repeated loads grow the same list.
            items.add(item);
        }
        // The listener receives the shared list object itself.
        if (getCatalogListener() != null) {
            getCatalogListener().onCategoryItems(category, items);
        }
    }

    /**
     * Delivers the payment configuration only after the billing info items are fetched and their
     * ids assigned to it. A failure in either request goes to onPaymentError and no configuration is
     * delivered. The site id must be numeric, since Integer.valueOf throws NumberFormatException
     * otherwise.
     */
    public void loadPaymentConfiguration() {
        PaymentApi.getPaymentConfiguration(Integer.valueOf(Application.getInstance().getSessionManager()
                        .getContact().getSiteid()),
                new Response.Listener<PaymentConfiguration>() {
                    @Override
                    public void onResponse(final PaymentConfiguration configuration) {
                        ApiManager.getInstance().getBillingApi().getBillingInfoItems(
                                new Response.Listener<BillingInfoItem[]>() {
                                    @Override
                                    public void onResponse(BillingInfoItem[] response) {
                                        // Billing info item ids are assigned to the configuration
                                        // before it is delivered, so the view gets the
                                        // configuration only in that combined form.
                                        configuration.assignBillingInfoItemIds(response);
                                        if (paymentConfigCallback != null) {
                                            paymentConfigCallback.onPaymentConfiguration(configuration);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        if (paymentConfigCallback != null) {
                                            paymentConfigCallback.onPaymentError(volleyError);
                                        }
                                    }
                                }

                        );
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (paymentConfigCallback != null) {
                            paymentConfigCallback.onPaymentError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Abandons whatever cart exists, then adds each of item, id and pkg that is non-null to a
     * fresh cart through a CheckoutStateHolder that reports to listener. The site id must be
     * numeric, as Integer.valueOf throws otherwise.
     */
    public void addItemsToCart(final CatalogItem item, final Long id, final CatalogPackage pkg, final CheckoutStateHolder.CheckoutListener listener) {
        final int siteId = Integer.valueOf(Application.getInstance().getSessionManager()
                .getContact().getSiteid());

        // Abandon any existing cart before adding the items
        PaymentApi.abandonCart(
                siteId,
                new CartAbandonReason(),
                new Response.Listener<HttpResponseMessage>() {
                    @Override
                    public void onResponse(HttpResponseMessage httpResponseMessage) {

                        // Created only after the abandon succeeded, so the add requests always
                        // target a fresh cart.
                        CheckoutStateHolder checkoutStateHolder = new CheckoutStateHolder(listener);

                        // Each of the three arguments is optional; a null one simply adds no
                        // request.
                        if (item != null) {
                            checkoutStateHolder.addRequest(
                                    PaymentApi.addCatalogItemToCart(
                                            siteId,
                                            item,
                                            checkoutStateHolder.getResponseListener(),
                                            checkoutStateHolder.getErrorListener()));
                        }

                        // The Long id is narrowed to an int for the request.
                        if (id != null) {
                            checkoutStateHolder.addRequest(
                                    PaymentApi.addItemIdToCart(
                                            siteId,
                                            id.intValue(),
                                            checkoutStateHolder.getResponseListener(),
                                            checkoutStateHolder.getErrorListener()));
                        }

                        // The package is wrapped in an AddPackageToCartRequest before it is sent.
                        if (pkg != null) {
                            final AddPackageToCartRequest cartRequest = new AddPackageToCartRequest();
                            cartRequest.setCatalogPackage(pkg);
                            checkoutStateHolder.addRequest(PaymentApi.addPackageToCart(
                                    siteId,
                                    cartRequest,
                                    checkoutStateHolder.getResponseListener(),
                                    checkoutStateHolder.getErrorListener()));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed abandon goes to cartCallback, not to listener, and no items are
                        // added.
                        if (cartCallback != null) {
                            cartCallback.onError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Fetches the current cart and hands it to cartCallback; with no callback set the cart is
     * dropped.
     */
    public void loadCart() {
        PaymentApi.getCart(Integer.valueOf(Application.getInstance().getSessionManager()
                        .getContact().getSiteid()),
                new Response.Listener<Cart>() {
                    @Override
                    public void onResponse(Cart cart) {
                        if (cartCallback != null) {
                            // The feature flag replaces the server's expiration with a configured
                            // value; it is applied only when a callback is present, since it sits
                            // inside that check.
                            if(FeatureFlags.overrideCartExpiration) {
                                cart.setCartExpiration(FeatureFlags.cartExpiration);
                            }
                            cartCallback.onCartLoaded(cart);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (cartCallback != null) {
                            cartCallback.onError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Applies a discount code to the current cart; success is reported without the returned
     * discount item.
     */
    public void applyDiscountCode(String discountCode) {
        PaymentApi.applyDiscountCode(Integer.valueOf(Application.getInstance().getSessionManager()
                        .getContact().getSiteid()),
                discountCode,
                new Response.Listener<CartDiscountItem>() {
                    @Override
                    public void onResponse(CartDiscountItem cartDiscount) {
                        if (cartCallback != null) {
                            cartCallback.onSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A rejected or failed code goes to onCartError, the only place that
                        // method is used.
                        if (cartCallback != null) {
                            cartCallback.onCartError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * A null discount means nothing to remove, so onSuccess is reported at once without any
     * request.
     */
    public void removeDiscount(CartDiscountItem cartDiscount) {
        if (cartDiscount != null) {
            PaymentApi.removeDiscount(Integer.valueOf(Application.getInstance()
                            .getSessionManager().getContact().getSiteid()),
                    cartDiscount.getId(),
                    new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void aVoid) {
                            if (cartCallback != null) {
                                cartCallback.onSuccess();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (cartCallback != null) {
                                cartCallback.onError(volleyError);
                            }
                        }
                    });
        } else {
            // Keeps callers on one path: they get onSuccess whether or not there was a discount to
            // remove.
            if (cartCallback != null) {
                cartCallback.onSuccess();
            }
        }
    }

    /**
     * Saves the package into the cart and reports onSuccess or onError; the saved package returned
     * by the server is not passed on.
     */
    public void addPackageToCart(CartPackage cartPackage) {
        PaymentApi.saveCartPackage(
                Integer.valueOf(Application.getInstance().getSessionManager()
                        .getContact().getSiteid()),
                cartPackage,
                new Response.Listener<CartPackage>() {
                    @Override
                    public void onResponse(CartPackage cartPackage) {
                        if (cartCallback != null) {
                            cartCallback.onSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (cartCallback != null) {
                            cartCallback.onError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Passes null listeners, so neither success nor failure of the abandon reaches any callback.
     */
    public void abandonCart() {
        PaymentApi.abandonCart(
                Integer.valueOf(Application.getInstance().getSessionManager().getContact().getSiteid()),
                new CartAbandonReason(),
                null,
                null
        );
    }

    /**
     * Processes payments for cart, first saving its package when the cart has one, so the package
     * is stored before payment. onSuccess is called whatever Boolean the payment step reports.
     */
    public void checkout(final Cart cart,
                         final Map<PaymentMethod, BigDecimal> payments) {
        final int siteId = Integer.valueOf(Application.getInstance().getSessionManager()
                .getContact().getSiteid());

        // A null package skips the save and goes straight to payment processing.
        CartPackage cartPackage = CollectionUtils.getCartPackage(cart);
        if (cartPackage != null) {
            PaymentApi.saveCartPackage(
                    siteId,
                    cartPackage,
                    new Response.Listener<CartPackage>() {
                        @Override
                        public void onResponse(CartPackage cartPackage) {
                            // Runs only after the package save succeeded; a failed save goes to
                            // onError and no payment is processed.
                            CollectionUtils.processPayments(cart, payments, siteId,
                                    new TaskCallback<Boolean>() {
                                        @Override
                                        public void onTaskComplete(Boolean returnValue) {
                                            if (cartCallback != null) {
                                                cartCallback.onSuccess();
                                            }
                                        }
                                    }
                            );
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (cartCallback != null) {
                                cartCallback.onError(volleyError);
                            }
                        }
                    }
            );
        } else {
            // Same payment step as above, without the package save in front.
            CollectionUtils.processPayments(
                    cart,
                    payments,
                    siteId,
                    new TaskCallback<Boolean>() {
                        @Override
                        public void onTaskComplete(Boolean returnValue) {
                            if (cartCallback != null) {
                                cartCallback.onSuccess();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Submits the cart for checkout, then polls its state 500 ms later; the outcome comes later
     * through checkoutCallback, not from this call.
     */
    public void submitCheckout() {
        final SessionManager sessionManager = Application.getInstance().getSessionManager();
        final int siteId = Integer.valueOf(sessionManager.getContact().getSiteid());

        // A master location id of zero sends no request body; otherwise the body carries that
        // location.
        int locationId = sessionManager.getMasterLocationId();
        PaymentApi.checkout(
                siteId,
                locationId == 0 ?  null :
                        new ConsumerCheckoutRequest(locationId),
                new Response.Listener<HttpResponseMessage>() {
                    @Override
                    public void onResponse(HttpResponseMessage httpResponseMessage) {
                        // Cleared before the first poll is scheduled, because pollCartState
                        // returns without a request while polling is true.
                        polling = false;

                        // Poll the cart state after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollCartState();
                            }
                        }, 500);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (checkoutCallback != null) {
                            checkoutCallback.onCheckoutError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Reads the cart and acts on its state: finished states lead to the client refresh and
     * onCheckoutComplete, failure states to onCheckoutError, and in-progress states to another
     * poll after 500 ms.
     */
    private void pollCartState() {
        // With polling true no request is made and no callback fires.
        if (polling) {
            return;
        }

        PaymentApi.getCart(Integer.valueOf(Application.getInstance().getSessionManager()
                        .getContact().getSiteid()),
                new Response.Listener<Cart>() {
                    @Override
                    public void onResponse(Cart cart) {
                        // A null cart is treated as a checkout failure with its own message.
                        if (cart != null) {
                            Timber.d("State of cart: %s (%d)", cart.getState().name(),
                                    cart.getState().ordinal());
                            // States not listed fall to default and end polling without any
                            // callback.
                            switch(cart.getState()) {
                                case Creating:
                                case Created:
                                case Finalized:
                                    // Creating, Created and Finalized all count as success; the
                                    // checkout is tracked in analytics with the error flag false.
                                    fetchClientAfterCheckout();
                                    AnalyticsTracker.getInstance().trackCheckout(cart, false);
                                    break;

                                case Active:
                                case Abandoned:
                                case OrderProcessingFailed:
                                    // The error carries the state name, for example "Cart state:
                                    // Abandoned", and analytics records the checkout with the
                                    // error flag true.
                                    if (checkoutCallback != null) {
                                        checkoutCallback.onCheckoutError(
                                                new VolleyError("Cart state: " +
                                                        cart.getState().toString()));
                                    }
                                    AnalyticsTracker.getInstance().trackCheckout(cart, true);
                                    break;

                                // Locked and OrderCreated mean processing is still going on;
                                // polling repeats every 500 ms for as long as the server reports
                                // either state.
                                case Locked:
                                case OrderCreated:
                                    // Poll again after a short delay
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollCartState();
                                        }
                                    }, 500);
                                    break;
                                default:
                                    break;
                            }
                        } else if (checkoutCallback != null) {
                            // Reached only when the cart is null and a checkout callback is set.
                            checkoutCallback.onCheckoutError(
                                    new VolleyError("Null cart returned"));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (checkoutCallback != null) {
                            checkoutCallback.onCheckoutError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Makes sure the session holds a client before onCheckoutComplete fires; if one is already
     * stored, completion is reported at once without a request.
     */
    private void fetchClientAfterCheckout() {
        final SessionManager sessionManager = Application.getInstance().getSessionManager();
        // Cancels an earlier reload so that two overlapping checkouts do not both write the
        // session client.
        if (this.clientRequest != null) {
            this.clientRequest.cancel();
        }

        // Only a missing client triggers the reload; an existing one is kept as it is.
        if (sessionManager.getClient() == null) {
            this.clientRequest = new ClientRequest(
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Cleared first so that a later call does not cancel a finished
                            // request.
                            clientRequest = null;
                            // Complete the checkout even though the client could not be loaded
                            if (checkoutCallback != null) {
                                checkoutCallback.onCheckoutComplete();
                            }
                            AnalyticsTracker.getInstance()
                                    .trackAmplitudeEventWithArgs(
                                                    "(Error) | Generic API error",
                                                    new Object[]{
                                                            "Workflow",
                                                            "POS GetClient after checkout"});
                        }
                    },
                    new Response.Listener<GetClientsResponse>() {
                        @Override
                        public void onResponse(GetClientsResponse getClientsResponse) {
                            clientRequest = null;
                            // Stores the fetched client in the session before completion is
                            // reported, so the view sees it when it reacts.
                            sessionManager.setClient(getClientsResponse.getClient());

                            if (checkoutCallback != null) {
                                checkoutCallback.onCheckoutComplete();
                            }
                        }
                    },
                    false,
                    false);
            this.clientRequest.execute();
        } else if (checkoutCallback != null) {
            // The client already existed, so checkout completes without the reload.
            checkoutCallback.onCheckoutComplete();
        }
    }

    /**
     * Loads the country list and reports it with a default index; the index is computed only when
     * a callback is set.
     */
    public void loadCountries() {
        RegionRepository.getInstance().getCountries(
                new Response.Listener<List<WorldRegionCountry>>() {
                    @Override
                    public void onResponse(List<WorldRegionCountry> response) {
                        if(countryCallback != null)
                        {
                            // The index refers to the response list passed alongside it.
                            int idx = RegionRepository.getDefaultCountryIndex(response);
                            countryCallback.onCountries(response, idx);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (countryCallback != null) {
                            countryCallback.onError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Fetches the payment method for the given retrieval code and passes the same code back with
     * the result.
     */
    public void loadPaymentMethod(final String id) {
        PaymentApi.getPaymentMethod(
                id,
                Integer.valueOf(Application.getInstance().getSessionManager().getContact().getSiteid()),
                new Response.Listener<PaymentMethod>() {
                    @Override
                    public void onResponse(PaymentMethod response) {
                        if(paymentMethodCallback != null) {
                            // The caller's id is returned unchanged, so several lookups in flight
                            // can be told apart.
                            paymentMethodCallback.onPaymentMethod(response, id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(paymentMethodCallback != null) {
                            paymentMethodCallback.onGiftCardError(volleyError);
                        }
                    }
                }
        );
    }

    /**
     * Deletes the billing info item behind paymentMethod and reports the removed id or the error
     * to billingInfoCallback.
     */
    public void removeBillingInfo(final PaymentMethod paymentMethod) {
        // Captured before the request, so the success callback reports this exact id.
        final long id = paymentMethod.getBillingInfoItemId();
        ApiManager.getInstance().getBillingApi().deleteBillingInfoItem(
                id,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        if(billingInfoCallback != null) {
                            billingInfoCallback.onBillingInfoRemoved(id);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if(billingInfoCallback != null) {
                            billingInfoCallback.onError(volleyError);
                        }
                    }
                });
    }
}
