/*
 * Sets up process-wide state when the app starts and gives the rest of the app access to it.
 * attachBaseContext installs MultiDex before any other app code runs. onCreate then calls a fixed
 * sequence: the subclass hook, the static identity fields, SDK setup, version lookup, the session
 * singleton, the stored language, analytics, crash reporting and icon fonts. After that, the
 * instance methods read the gym list, the selected gym and the contact from the SessionManager,
 * and manage a one-time tutorial flag.
 */
package com.weldaza.fma;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.a.a.c.i;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.realfc.R;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.mindbodyonline.android.api.sales.SalesApi;
import com.mindbodyonline.android.util.environment.Environment;
import com.mindbodyonline.android.util.log.AndroidLogCallback;
import com.mindbodyonline.android.util.log.Logging;
import com.mindbodyonline.data.services.DataAdapter;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.data.services.http.api.ApiManager;

import java.util.List;
import java.util.Locale;
import timber.log.Timber;

/**
 * Base application class
 */
public class Application extends android.app.Application {
    /**
     * Cached SessionManager singleton. It is null until getSessionManager first runs, which
     * onCreate does. hasSingleGym and getSelectedGym read this field directly, so they depend on
     * onCreate having run.
     */
    private SessionManager sessionManager;
    /**
     * Assigned in onCreate; getInstance returns null before that.
     */
    private static Application instance;

    public static String packageName;
    public static int versionCode;
    public static String versionName;
    /**
     * Device configuration locale as a string, such as "en_US". It is captured before
     * applyLanguagePreference runs, so it does not reflect the user's language choice.
     */
    public static String locale;

    public static Application getInstance() { return instance; }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes from secondary dex files
        // can be loaded by all later startup code.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();

        // Allow subclasses to modify/prepare base
        initBase();

        // Set after initBase, so an override of initBase still sees getInstance return null.
        instance = this;
        packageName = getPackageName();
        locale = getResources().getConfiguration().locale.toString();

        // Configure the SDKs
        initSdks();

        // If the package lookup fails, versionName stays null and versionCode stays 0.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }

        // Prime the session manager
        getSessionManager();

        // Apply the user language preference
        applyLanguagePreference();

        AnalyticsTracker.getInstance();

        // Initializes crash reporting
        initCrashReporting();

        // Sets up Iconify singleton
        Iconify.with(new FontAwesomeModule());
    }

    private void initSdks() {
        // Initializes the environment
        Environment.init(this);

        // Initializes the user session
        UserSession.init(this);

        // Initialize SalesApi
        DataAdapter dataAdapter = new DataAdapter();
        SalesApi.init(this, dataAdapter);
        // UserSession.init, a few lines above, runs before UserSession.getInstance is read here.
        SalesApi.setSession(UserSession.getInstance());
        SalesApi.setApiManager(ApiManager.getInstance());
        Logging.setCallback(new AndroidLogCallback(this));
    }

    /**
     * Hook run first in onCreate, before the instance, the static fields and the SDKs are set up.
     * The base class does nothing here.
     */
    protected void initBase() { /* no-op */ }

    private void initCrashReporting() {
        com.a.a.a_2.a_3 builder = new com.a.a.a_2.a_3();
        builder.a(new i.a_2().a(false).a());
        b.a.a.a.c_2.a(this, builder.a());

    }

    /**
     * A missing or empty language preference reads as "". setLocale treats "" as a request to
     * follow the system locale.
     */
    public void applyLanguagePreference() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String languagePrefId = getString(R.string.preference_key_language);
        String language = preferences.getString(languagePrefId, "");

        Timber.d("Language selected: %s", language);

        setLocale(language);
    }

    /**
     * Get the Singleton SessionManager for the app
     * @return Singleton SessionManager for the app
     */
    public SessionManager getSessionManager() {
        // SessionManager.getInstance is itself synchronized and always returns the same singleton,
        // so this unsynchronized lazy check at worst asks for it twice.
        if (sessionManager == null) {
            sessionManager = SessionManager.getInstance(getApplicationContext());
        }

        return sessionManager;
    }

    public boolean hasSingleGym() {
        // True only when exactly one gym is loaded. A null list, or any count other than one,
        // returns false.
        List<Gym> gyms = sessionManager.getGyms();
        return gyms != null && gyms.size() == 1;
    }

    public Gym getSelectedGym() {
        List<Gym> gyms = sessionManager.getGyms();
        // Returns null when there is no gym list, no selected gym id, or when no gym in the list
        // has the selected id.
        if (gyms != null && getSessionManager().getGymId() != null) {
            for (Gym gym : gyms) {
                if (getSessionManager().getGymId().equals(gym.getId())) {
                    return gym;
                }
            }
        }
        return null;
    }

    /**
     *
     * @return Contact instance for current gym, or null if gym not yet loaded
     */
    public Contact getContact() {
        // Null when no gym info has been loaded or saved yet.
        return getSessionManager().getGymInfo() != null ? getSessionManager().getGymInfo().getContact() : null;
    }

    public void showTutorialIfNeeded() {
        // The flag defaults to true, so the tutorial opens on first launch and on every later call
        // until markTutorialShown stores false.
        SharedPreferences preferences = getSharedPreferences("FMAPref", MODE_PRIVATE);
        Boolean showTutorial = preferences.getBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", true);
        if (showTutorial) AppNavigator.openTutorial(this);
    }

    public void markTutorialShown() {
        SharedPreferences preferences = getSharedPreferences("FMAPref", MODE_PRIVATE);
        Boolean showTutorial = preferences.getBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", true);
        // Writes only when the flag is still true, so repeated calls do not queue redundant edits.
        if (showTutorial) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putBoolean("com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY", false);
            prefEditor.apply();
        }
    }

    /**
     * changing the language settings to Locale
     *
     * @param locale the locale to set to
     */
    private void setLocale(Locale locale) {
        Timber.d("Locale selected: %s", locale);
        // Changing the default locale affects later locale-dependent formatting in the whole
        // process. Updating the resources configuration makes later resource lookups use the
        // chosen language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources res = getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Sets languages variation.
     *
     * @param lang the selected language, such as 'en', or 'zh_TW'
     */
    public void setLocale(String lang) {
        // Null or empty selects the system locale; for example, an unset preference returns "".
        if (lang == null || "".equals(lang)) {
            setLocale(Resources.getSystem().getConfiguration().locale);
        } else {
            Locale locale;
            // Known codes map to locales with a region. For example, "zh_TW" maps to
            // TRADITIONAL_CHINESE, and "PT_BR" matches case-insensitively to pt-BR. Any other
            // value, such as "en", becomes a language-only Locale.
            if (lang.equals("zh_CN")) locale = Locale.SIMPLIFIED_CHINESE;
            else if (lang.equals("zh_TW")) locale = Locale.TRADITIONAL_CHINESE;
            else if (lang.equals("fr_CA")) locale = Locale.CANADA_FRENCH;
            else if (lang.equals("de_CH")) locale = new Locale("de", "CH");
            else if (lang.equalsIgnoreCase("pt_br")) locale = new Locale("pt", "BR");
            else locale = new Locale(lang);
            setLocale(locale);
        }
    }

}
