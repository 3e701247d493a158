/*
 * Process-wide singleton that holds the current session: the selected gym id, its info and
 * settings, the client, the schedule tabs, the locations, the gym list, favorite gym ids and the
 * master location id. Most setters persist their value at once to the "FitnessPref" preferences,
 * using ObjectStore strings for objects. The constructor restores those values through
 * loadFromPreferences, and loads the client and the stored credentials only when a gym id was
 * saved. The mboLocations and clientAlerts fields are kept in memory only. Derived checks combine
 * session data with user preferences and feature flags, covering GPS sign-in, geofencing, reviews,
 * billing alerts and card completeness.
 */
package com.weldaza.fma.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weldaza.fma.config.FeatureFlags;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.ObjectStore;
import com.weldaza.realfc.R;
import com.mindbodyonline.data.services.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

/**
 * App session manager singleton which allows access to current session user.
 */
public class SessionManager {

    private static SessionManager instance;

    /**
     * Selected gym id, persisted under "gymId". Null means no gym is selected, and clearSession
     * resets it to null.
     */
    private String gymId;

    private GymInfo gymInfo;

    private Client client;

    private LocationMBOSettings locationSettings;

    /**
     * Starts as an empty list. setTabs changes its contents in place instead of replacing the
     * reference.
     */
    private ArrayList<MBOTab> tabs = new ArrayList<>();

    /**
     * Not persisted; empty after a restart until set again.
     */
    private List<com.mindbodyonline.domain.Location> mboLocations;

    /**
     * Null until it is loaded or set. Unlike tabs and gyms, it has no empty default.
     */
    private ArrayList<Location> locations;

    /**
     * Kept only in memory and read by hasMissingBillingInfo.
     */
    private ArrayList<ClientAlert> clientAlerts;

    private ArrayList<Gym> gyms = new ArrayList<>();

    /**
     * Final list mutated in place. It is the source for each Gym's favorite flag in setGyms, and
     * it is persisted under "app_favorite_locations".
     */
    private final ArrayList<String> favoriteLocationIds = new ArrayList<>();

    /**
     * Zero means no master location; areReviewsEnabled returns false while it is 0.
     */
    private int masterLocationId = 0;

    private Context context;

    /**
     * Filled only by loadClient and cleared by clearCredentials, so both stay null when no gym id
     * was saved at startup.
     */
    private String username;
    private String password;

    /**
     * Linear scan by id. A null id or a null list returns false.
     */
    private static boolean containsGym(List<Gym> gyms, String gymId) {
        if(gymId == null || gyms == null) {
            return false;
        }

        for (Gym gym : gyms) {
            if (gymId.equals(gym.getId())) {
                return true;
            }
        }
        return false;
    }

    private SessionManager(Context context) {
        this.context = context;

        loadFromPreferences();
        // The client and credentials are restored only when a gym had been selected. Otherwise
        // they stay null until setClient is called.
        if (gymId != null) {
            loadClient();
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The context passed on later
     * calls is ignored.
     */
    public synchronized static SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager(context);
        }

        return instance;
    }

    public synchronized SiteComponent getContact() {
        GymInfo gymInfo = getGymInfo();
        return gymInfo != null ? gymInfo.getContact() : null;
    }

    public int getSiteId() {
        GymInfo gymInfo = getGymInfo();
        // Returns 0 when no gym info is present.
        return gymInfo != null ? gymInfo.getSiteId() : 0;
    }

    public synchronized GymInfo getGymInfo() {
        return gymInfo;
    }

    public synchronized void setGymInfo(GymInfo gymInfo) {
        this.gymInfo = gymInfo;
        saveGymInfo();
    }

    /**
     * Gets the client
     * @return the client in session
     */
    public synchronized Client getClient() {
        return client;
    }

    /**
     * Sets the client
     * @param client The client in Session
     */
    public synchronized void setClient(Client client) {
        // Null signs out: the client is dropped and the stored username and password are removed.
        // A non-null client is handed to the existing object's setClient when one exists, so the
        // reference already held is kept rather than replaced. The client is saved in every
        // branch.
        if (client == null) {
            this.client = null;
            clearCredentials();
        } else if (this.client != null) {
            this.client.setClient(client);
        } else {
            this.client = client;
        }

        saveClient();
    }

    /**
     * Checks whether the client is signed in
     * @return whether the Client is a guest
     */
    public synchronized boolean isGuest() {
        // Based only on UserSession login state, not on whether a client object exists. So
        // hasClient can be true while isGuest is also true.
        return !UserSession.isLoggedIn();
    }

    /**
     * Checks whether there is a client object
     * @return whether or not there is a client set
     */
    public synchronized boolean hasClient() {
        return client != null;
    }

    /**
     *
     * @return client ID or null if no client set
     */
    public synchronized String getClientId() {
        return client != null ? client.getId() : null;
    }

    /**
     * Resets only gym-specific data and persists each reset. The client, credentials, tabs, gym
     * list and favorites are left untouched.
     */
    public synchronized void clearSession() {
        setGymId(null);
        setLocationSettings(null);
        setGymInfo(null);
        setLocations((ArrayList<Location>) null);
        setMasterLocationId(0);
    }

    private synchronized void clearCredentials() {
        SharedPreferences.Editor editor = new android.content.a_2(context).edit();
        editor.remove("password");
        editor.remove("username");
        // Uses a synchronous commit, so the credential removal is written before the method
        // returns.
        editor.commit();

        username = null;
        password = null;
    }

    public synchronized String getGymId() {
        return gymId;
    }

    public synchronized void setGymId(String gymId) {
        this.gymId = gymId;
        saveGymId();
    }

    private synchronized  void loadFromPreferences() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        // Each stored value is read independently, and a failure in one does not stop the others.
        gymId = settings.getString("gymId", null);

        String gymsString = settings.getString("gymsString", null);
        String locationSettingsString = settings.getString("mbo_settings", null);
        String scheduleTabsString = settings.getString("mbo_tabs", null);
        String locationsString = settings.getString("mbo_locations", null);
        String locationInfoString = settings.getString("locationInfoString", null);
        String favoriteLocationsString = settings.getString("app_favorite_locations", null);

        // Missing or empty strings leave the field's initial value: null for settings, gym info
        // and locations, and empty lists for tabs and gyms.
        if (!TextUtils.isEmpty(locationSettingsString)) {
            try {
                locationSettings = (LocationMBOSettings) ObjectStore.deserialize(locationSettingsString);
            } catch (IOException | ClassNotFoundException e) {
                // On a read failure, settings and gym info fall back to null; tabs, locations and
                // gyms fall back to empty lists; favorites are cleared.
                locationSettings = null;

                Timber.e(e, "Error while trying to load locationSettings data from preferences");
            }
        }

        if (!TextUtils.isEmpty(locationInfoString)) {
            try {
                gymInfo = (GymInfo) ObjectStore.deserialize(locationInfoString);
            } catch (IOException | ClassNotFoundException e) {
                gymInfo = null;

                Timber.e(e, "Error while trying to load locationInfoString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(scheduleTabsString)) {
            try {
                tabs = (ArrayList<MBOTab>) ObjectStore.deserialize(scheduleTabsString);
            } catch (IOException | ClassNotFoundException e) {
                tabs =  new ArrayList<MBOTab>();
                Timber.e(e, "Error while trying to load scheduleTabsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(locationsString)) {
            try {
                locations = (ArrayList<Location>) ObjectStore.deserialize(locationsString);
            } catch (IOException | ClassNotFoundException e) {
                locations =  new ArrayList<Location>();

                Timber.e(e, "Error while trying to load locationsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(gymsString)) {
            try {
                gyms = (ArrayList<Gym>) ObjectStore.deserialize(gymsString);
            } catch (IOException | ClassNotFoundException e) {
                gyms =  new ArrayList<Gym>();

                Timber.e(e, "Error while trying to load gymsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(favoriteLocationsString)) {
            try {
                ArrayList<String> list = (ArrayList<String>) ObjectStore.deserialize(favoriteLocationsString);
                favoriteLocationIds.clear();
                favoriteLocationIds.addAll(list);
            } catch (IOException | ClassNotFoundException e) {
                favoriteLocationIds.clear();

                Timber.e(e, "Error while trying to load favoriteLocationsString data from preferences");
            }
        }

        // Defaults to 0, meaning no master location, when the key was never written.
        masterLocationId = settings.getInt("masterLocationId", 0);
    }

    private void saveLocationSettings() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        String locationSettingsString = null;
        try {
            // If serialization throws, null is written. Android treats putString with null as
            // removing the key, so the next load finds no value and keeps the default.
            locationSettingsString = ObjectStore.serialize(locationSettings);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString("mbo_settings", locationSettingsString);
        editor.apply();
    }

    private void saveTabs() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        String locationSettingsString = null;
        try {
            // Uses the same null-on-failure rule as the other save methods, under the "mbo_tabs"
            // key.
            locationSettingsString = ObjectStore.serialize(tabs);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString("mbo_tabs", locationSettingsString);
        editor.apply();
    }

    private void saveLocations() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        String locationsString = null;
        try {
            locationsString = ObjectStore.serialize(locations);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locations data");
        }
        editor.putString("mbo_locations", locationsString);
        editor.apply();
    }

    private void saveGymInfo() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        String locationInfoString = null;
        try {
            // An exception here is not logged, and null is stored, which removes the saved gym
            // info.
            locationInfoString = ObjectStore.serialize(gymInfo);
        } catch (IOException e) {
        }
        editor.putString("locationInfoString", locationInfoString);
        editor.apply();
    }

    private void saveGymId() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("gymId", gymId);
        editor.apply();
    }

    private synchronized void loadClient() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);

        String clientString = settings.getString("clientString", null);

        // The username and password come from a separate store built on the context, not from
        // "FitnessPref".
        SharedPreferences passwordStorage = new android.content.a_2(context);
        username = passwordStorage.getString("username", null);
        password = passwordStorage.getString("password", null);

        // Only a null string skips loading. A failed read leaves the client null and logs the
        // error.
        if (clientString != null) {
            try {
                client = (Client) ObjectStore.deserialize(clientString);
            } catch (IOException | ClassNotFoundException e) {
                client = null;

                Timber.e(e, "Error while trying to load Client data from preferences");
            }
        }
    }

    private void saveClient() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        String clientString = null;
        try {
            clientString = ObjectStore.serialize(client);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save Client data");
        }
        editor.putString("clientString", clientString);
        editor.apply();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getStudioLocale() {
        // Null when no location settings are loaded.
        return locationSettings != null ? locationSettings.getStudioLocale() : null;
    }

    public LocationMBOSettings getLocationSettings() {
        return locationSettings;
    }

    public void setLocationSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
        saveLocationSettings();
    }

    public void setClientAlerts(ArrayList<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    public boolean hasMissingBillingInfo() {
        // True if any alert has the MISSING_BILLING_INFO type. A null or empty alert list returns
        // false.
        if (clientAlerts != null) {
            for (ClientAlert clientAlert : clientAlerts) {
                if (ClientAlert.ClientAlertType.MISSING_BILLING_INFO == clientAlert.getType()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasValidCreditCard() {
        boolean result = false;

        // Requires a signed-in user with a client that has a card on file. Each required field
        // must be non-null and non-empty. For example, an expYear of "" makes the result false
        // even when the other fields are filled.
        if(!isGuest() && client != null && client.getClientCreditCard() != null) {
            ClientCreditCard creditCard = client.getClientCreditCard();

            boolean hasLastFour = creditCard.getLastFour() != null && !creditCard.getLastFour().isEmpty();
            boolean hasCardHolder = creditCard.getCardHolder() != null && !creditCard.getCardHolder().isEmpty();
            boolean hasExpiration = creditCard.getExpMonth() != null && !creditCard.getExpMonth().isEmpty() && creditCard.getExpYear() != null && !creditCard.getExpYear().isEmpty();

            result = hasLastFour && hasCardHolder && hasExpiration;
        }

        return result;
    }

    public synchronized ArrayList<MBOTab> getTabs() {
        return tabs;
    }

    public void setTabs(List<MBOTab> tabs) {
        // A null argument keeps the current tabs but still rewrites the stored copy. A non-null
        // list replaces the contents, so references returned earlier by getTabs see the new tabs.
        if (tabs != null) {
            this.tabs.clear();
            this.tabs.addAll(tabs);
        }
        saveTabs();
    }

    public List<com.mindbodyonline.domain.Location> getMboLocations() {
        return mboLocations;
    }

    public void setMboLocations(List<com.mindbodyonline.domain.Location> mboLocations) {
        this.mboLocations = mboLocations;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
        saveLocations();
    }

    /**
     * Method to determine if GPS sign in is allowed by the gym info settings,
     * i.e. disablegpssignin is not on.
     * @return whether GPS sign in is enabled
     */
    public synchronized boolean isGpsSignInEnabled() {
        GymInfo gymInfo = getGymInfo();
        // Enabled by default. It is false only when gym info and its settings both exist and the
        // disable flag is set.
        return !(gymInfo != null && gymInfo.getSettings() != null && gymInfo.getSettings().getDisableGPSSignIn());
    }

    public synchronized boolean isGeofenceEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.preference_key_geofence);
        // The user setting defaults to true. Geofencing also requires GPS sign-in to be allowed by
        // the gym.
        boolean geofenceSetting = sharedPref.getBoolean(key, true);

        return isGpsSignInEnabled() && geofenceSetting;
    }

    public boolean areReviewsEnabled() {
        // Requires the feature flag, no disabled reviews tab and a non-zero master location. For
        // example, with the flag on, no settings and a master location id of 42, the result is
        // true; with 0, it is false.
        if (FeatureFlags.reviewsEnabled) {
            return !(getGymSettings() != null && getGymSettings().getDisableReviewsTab()) && getMasterLocationId() != 0;
        } else {
            return false;
        }
    }

    public synchronized boolean isReviewNotificationEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.preference_key_review_notification);
        boolean reviewNotificationSetting = sharedPref.getBoolean(key, true);

        // The user's notification setting defaults to true, and it only matters when reviews are
        // enabled.
        return areReviewsEnabled() && reviewNotificationSetting;
    }

    public synchronized List<Gym> getGyms() {
        return gyms;
    }

    public void setGyms(ArrayList<Gym> gyms) {
        this.gyms = gyms;
        if (gyms != null) {

            //If a user has previously selected a gym and that gym is no longer within the list of gyms, the session is cleared...
            String userSelectedGymId = getGymId();
            // If the selected gym is gone from the new list, clearSession drops it. For example, a
            // selected gym "7" and new ids "3" and "5" reset gymId to null and clear the gym data.
            if (userSelectedGymId != null && !containsGym(gyms, userSelectedGymId)) {
                clearSession();
            }

            // Favorite flags on the new Gym objects are recomputed from favoriteLocationIds. This
            // is the only place those flags are set.
            for (Gym gym: gyms) {
               gym.setFavorite(favoriteLocationIds.contains(gym.getId()));
            }
        }
        // Also runs for a null list, which then removes the stored gym list.
        saveGyms();
    }

    private void saveGyms() {
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        String gymsString = null;
        try {
            gymsString = ObjectStore.serialize(gyms);
        } catch (IOException e) {
        }
        editor.putString("gymsString", gymsString);
        editor.apply();
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }

    public void setMasterLocationId(int masterLocationId) {
        this.masterLocationId = masterLocationId;
        // Persisted immediately under "masterLocationId"; clearSession stores 0 here.
        SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("masterLocationId", masterLocationId);
        editor.apply();
    }

    public GymSettings getGymSettings() {
        return getGymInfo() != null ? getGymInfo().getSettings() : null;
    }

    /**
     * Only writes to preferences when membership actually changes, so adding an existing id or
     * removing an absent one stores nothing. The favorite flag on loaded Gym objects is not
     * updated here; it changes on the next setGyms.
     */
    public void setFavoriteLocation(String gymId, boolean isFavorite) {
        boolean shouldUpdate = false;

        if(isFavorite) {
            if(!favoriteLocationIds.contains(gymId)) {
                favoriteLocationIds.add(gymId);
                shouldUpdate = true;
            }
        } else {
            if(favoriteLocationIds.contains(gymId)) {
                favoriteLocationIds.remove(gymId);
                shouldUpdate = true;
            }
        }

        if(shouldUpdate) {
            SharedPreferences settings = context.getSharedPreferences("FitnessPref", 0);
            SharedPreferences.Editor editor = settings.edit();
            String favoriteLocationsString = null;
            try {
                favoriteLocationsString = ObjectStore.serialize(favoriteLocationIds);
            } catch (IOException e) {
            }
            editor.putString("app_favorite_locations", favoriteLocationsString);
            editor.apply();
        }
    }

    /**
     * Gyms with a null id are skipped, so a null argument never matches. Returns null when there
     * is no list or no match.
     */
    public Gym findGymById(String gymId) {
        if (gyms == null) {
            return null;
        }
        for (Gym gym: gyms) {
            if(gym.getId() != null && gym.getId().equals(gymId)) {
                return gym;
            }
        }

        return null;
    }
}
