/*
 * Builds the settings screen from an XML preference resource and fills in the parts that depend on
 * runtime state: the notification sound summary, the version string, the studio policy and
 * feedback links, the support, FAQ and privacy browser intents, the calendar reminder labels and
 * whether geofence sign-in is shown. For the keys in preferenceKeys, hookPreferenceListeners saves
 * whatever listener is already attached and installs the fragment itself. onPreferenceChange and
 * onPreferenceClick then log an analytics event and delegate to the saved listener. The
 * notification sound bypasses the normal preference flow: onPreferenceTreeClick opens the system
 * ringtone picker, and onActivityResult stores the picked URI in shared preferences and refreshes
 * the summary.
 */
package com.weldaza.fma.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.util.ArrayMap;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;

import com.weldaza.fma.Application;
import com.weldaza.fma.config.AppFlags;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.core.SessionManager;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.AppNavigator;
import com.weldaza.fma.util.AppVisibility;
import com.weldaza.fma.util.StringUtils;
import com.weldaza.realfc.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.User;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Tags the ringtone picker launch so onActivityResult can tell its result apart; results with
     * any other request code go to the superclass.
     */
    private static final int REQUEST_CODE_RINGTONE = 1337;
    /**
     * Keys whose listeners hookPreferenceListeners wraps. Adding a key here routes its clicks and
     * changes through this fragment's callbacks. A key that findPreference cannot find at hook
     * time is skipped.
     */
    @StringRes
    public static final int[] preferenceKeys = {
            R.string.preference_key_faq,
            R.string.preference_key_privacy,
            R.string.preference_key_feedback,
            R.string.preference_key_calendar_reminder,
            R.string.preference_key_language,
            R.string.preference_key_email_confirmation,
            R.string.preference_key_geofence};
    /**
     * Listeners that were attached before the fragment replaced them, keyed by preference key
     * string; a value is null when the preference had none.
     */
    private ArrayMap<String, Preference.OnPreferenceClickListener> clickListeners = new ArrayMap<>();
    private ArrayMap<String, Preference.OnPreferenceChangeListener> changeListeners = new ArrayMap<>();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((Application) getActivity().getApplication()).applyLanguagePreference();
        addPreferencesFromResource(R.xml.activity_settings);

        Preference notificationSoundPreference =  findPreference(getString(R.string.preference_key_notification_sound));
        // Null means no sound has ever been stored. An empty string, which onActivityResult writes
        // when no URI comes back, goes through setRingtoneSummaryFromUri and shows the no-sound
        // summary.
        String ringtone = notificationSoundPreference.getSharedPreferences().getString(getString(R.string.preference_key_notification_sound), null);
        if (ringtone == null) {
            //no sound chosen yet: show the default notification sound, falling back to the default ringtone
            Ringtone notificationRingtone = RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_NOTIFICATION_URI);
            if(notificationRingtone == null) {
                Ringtone defaultRingtone = RingtoneManager.getRingtone(getActivity(), Settings.System.DEFAULT_RINGTONE_URI);
                setRingtoneSummary(notificationSoundPreference, defaultRingtone);
            } else {
                setRingtoneSummary(notificationSoundPreference, notificationRingtone);
            }
        } else {
            setRingtoneSummaryFromUri(notificationSoundPreference, ringtone);
        }

        //if play services are not available, disable the push notifications
        Resources resources = getResources();
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        CheckBoxPreference notificationPreference =  (CheckBoxPreference) findPreference(getString(R.string.preference_key_notification));
        // Any status other than SUCCESS disables the checkbox; its stored checked value is left
        // untouched.
        if (result != ConnectionResult.SUCCESS) {
            notificationPreference.setEnabled(false);
        }

        Preference version = findPreference(getString(R.string.preference_key_version));
        version.setSummary(getVersionSummary());

        final Preference studioPolicyPref = findPreference(getString(R.string.preference_key_studio_policy));
        Intent policyIntent = createStudioPolicyIntent();

        if(policyIntent != null) {
            studioPolicyPref.setTitle(getString(R.string.preference_studio_privacy_policy, getString(R.string.app_name)));
            studioPolicyPref.setIntent(policyIntent);
            studioPolicyPref.setEnabled(true);
        } else {
            studioPolicyPref.setEnabled(false);
        }

        // Checking the box registers push again with the current user's id, or with an empty
        // string when there is no session user. Unchecking unregisters. Returning true lets the
        // new value be saved.
        notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(Boolean.TRUE.equals(newValue)) {
                    User currentUser = UserSession.getUser();
                    String userId = currentUser != null ? String.valueOf(currentUser.getId()) : "";
                    AppVisibility.updatePushRegistration(getActivity(), userId, true);
                } else {
                    AppVisibility.unregisterPush(getActivity());
                }

                return true;
            }
        });

        PreferenceCategory supportCategory = (PreferenceCategory) findPreference(getString(R.string.preference_key_support_category));

        Preference faq = findPreference(getString(R.string.preference_key_faq));
        // When no FAQ URL is configured the item is removed from the support category, so
        // hookPreferenceListeners later finds nothing under that key and skips it.
        if(!StringUtils.isEmpty(AppFlags.faqUrl)) {
            faq.setIntent(AppNavigator.createBrowserIntent(getActivity(), AppFlags.faqUrl));
        } else {
            supportCategory.removePreference(faq);
        }

        Preference privacy = findPreference(getString(R.string.preference_key_privacy));
        privacy.setIntent(AppNavigator.createBrowserIntent(getActivity(), AppFlags.privacyUrl));

        Preference supportPreference = findPreference(getString(R.string.preference_key_support));
        // Opens the support URL through a chooser titled with the app name.
        supportPreference.setIntent(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(AppFlags.supportUrl)), getString( R.string.app_name)));

        Preference feedback = findPreference(getString(R.string.preference_key_feedback));
        Intent feedbackIntent = createFeedbackIntent();

        // Without a feedback email address the item is removed rather than disabled.
        if (feedbackIntent != null) {
            feedback.setEnabled(true);
            feedback.setIntent(feedbackIntent);
        } else {
            supportCategory.removePreference(feedback);
        }

        ListPreference languagePreference = (ListPreference) findPreference(getString(R.string.preference_key_language));
        // This listener is captured into changeListeners by hookPreferenceListeners, so the
        // fragment's onPreferenceChange logs the change first and then calls it. It sets the
        // locale and restarts the app.
        languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Application.getInstance().setLocale((String) newValue);
                applyLanguageChange();
                return true;
            }
        });

        // Entry 0 is replaced by the "none" label and each later raw entry is formatted into the
        // minutes label. For example, raw entries {"0", "15", "30"} become {none label, minutes
        // label with 15, minutes label with 30}. Only the displayed entries change, not the stored
        // values. The array must have at least one entry for index 0 to be written.
        ListPreference calendarPreference = (ListPreference) findPreference(getString(R.string.preference_key_calendar_reminder));
        String[] entries = resources.getStringArray(R.array.settings_calendar_reminder);
        String[] modifiedEntries;
        modifiedEntries = new String[entries.length];
        modifiedEntries[0] = resources.getString(R.string.preference_calendar_reminder_none);
        for(int i = 1; i < entries.length; i++) {
            modifiedEntries[i] = resources.getString(R.string.preference_calendar_reminder_min, entries[i]);
        }
        calendarPreference.setEntries(modifiedEntries);

        Preference geofence = findPreference(getString(R.string.preference_key_geofence));
        // Assumes the host context is an FMAActionBarActivity. With no session manager, geofence
        // visibility stays as defined in the XML.
        SessionManager sessionManager = ((FMAActionBarActivity) getContext()).getApp().getSessionManager();
        if (sessionManager != null) {
            geofence.setVisible(sessionManager.isGpsSignInEnabled());
        }
        // Must come after every listener above is attached, because the hook captures whatever
        // listener each preference has at this moment.
        hookPreferenceListeners();
    }

    /**
     * Replaces each found preference's listeners with this fragment and keeps the old ones, so the
     * analytics callbacks run first and then defer to the previous behaviour.
     */
    private void hookPreferenceListeners() {
        for (int key : preferenceKeys) {
            Preference preference = getPreferenceManager().findPreference(getString(key));
            if (preference != null) {
                clickListeners.put(getString(key), preference.getOnPreferenceClickListener());
                changeListeners.put(getString(key), preference.getOnPreferenceChangeListener());
                preference.setOnPreferenceClickListener(this);
                preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Every tracked event carries the new value under "New Value". Other keys in
        // preferenceKeys reach this method without logging a change event.
        Object[] analytical2Args = {"New Value", o};

        if (getString(R.string.preference_key_calendar_reminder).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Calendar reminder",
                    analytical2Args);
        } else if (getString(R.string.preference_key_language).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Language",
                    analytical2Args);
        } else if (getString(R.string.preference_key_email_confirmation).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Email confirmations",
                    analytical2Args);
        } else if (getString(R.string.preference_key_geofence).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Self sign-in",
                    analytical2Args);
        }

        Preference.OnPreferenceChangeListener prefChangeListener = changeListeners.get(preference.getKey());
        // With no saved listener the change is accepted. Otherwise the saved listener's result
        // decides whether the value is stored.
        return prefChangeListener == null || prefChangeListener.onPreferenceChange(preference, o);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (getString(R.string.preference_key_faq).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | FAQ");
        } else if (getString(R.string.preference_key_privacy).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Privacy policy");
        } else if (getString(R.string.preference_key_feedback).equals(preference.getKey())) {
            AnalyticsTracker.getInstance().trackAmplitudeEventWithArgs("(Settings) | Feedback");
        }

        Preference.OnPreferenceClickListener prefClickListener = clickListeners.get(preference.getKey());
        // With no saved listener this returns false, which leaves the click unhandled so the
        // framework can carry on with its default action, such as starting the intent set on FAQ,
        // privacy or feedback.
        return prefClickListener != null && prefClickListener.onPreferenceClick(preference);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        boolean retValue = false;
        // Only the notification sound is handled here. Returning true marks it consumed, and every
        // other preference goes to the superclass.
        if(preference.getKey().equals(getString(R.string.preference_key_notification_sound))) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            //If you last selected a sound use that as the current value, otherwise mark the default as current
            String ringtonePref = findPreference(getString(R.string.preference_key_notification_sound)).getSharedPreferences().getString(getString(R.string.preference_key_notification_sound), null);
            // Three cases set the picker's current selection. A stored empty string passes a null
            // URI, so silent is shown as current. A non-empty string is parsed into a URI. A key
            // that was never stored falls back to the default notification URI.
            if(ringtonePref != null) {
                if(ringtonePref.length() == 0) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtonePref));
                }
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            startActivityForResult(intent, REQUEST_CODE_RINGTONE);
            retValue = true;
        } else {
            retValue = super.onPreferenceTreeClick(preference);
        }

        return retValue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled whenever the picker request returns non-null data; resultCode is not consulted.
        if(requestCode == REQUEST_CODE_RINGTONE && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String ringtoneUri = "";
            // A null picked URI becomes an empty string. That keeps "silent" distinct from "never
            // chosen", which is stored as null.
            if(uri != null) {
                ringtoneUri = uri.toString();
            }
            Preference pref = findPreference(getString(R.string. preference_key_notification_sound));
            SharedPreferences.Editor editor = pref.getSharedPreferences().edit();
            editor.putString(getString(R.string.preference_key_notification_sound), ringtoneUri);
            // commit writes synchronously, so the value is saved before the summary is refreshed
            // from the same string.
            editor.commit();
            setRingtoneSummaryFromUri(pref, ringtoneUri);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A null or empty string skips the lookup and passes a null ringtone, which produces the
     * no-sound summary.
     */
    private void setRingtoneSummaryFromUri(Preference ringtonePref, @Nullable String ringtoneUriString) {
        Ringtone ringtone = !TextUtils.isEmpty(ringtoneUriString) ? RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtoneUriString)) : null;
        setRingtoneSummary(ringtonePref, ringtone);
    }

    private void setRingtoneSummary(Preference ringtonePref, @Nullable Ringtone ringtone) {
        // Falls back to the no-sound string when the ringtone is null, which includes when
        // RingtoneManager could not resolve the URI.
        ringtonePref.setSummary(ringtone != null ? ringtone.getTitle(getActivity()) : getString(R.string.preference_notification_no_sound));
    }

    @Nullable
    private Intent createStudioPolicyIntent() {
        String policyUrl;
        Intent policyIntent;
        GymInfo gymInfo = Application.getInstance().getSessionManager().getGymInfo();
        if (gymInfo == null || gymInfo.getContact() == null) {
            return null;
        }

        if (!StringUtils.isEmpty(gymInfo.getContact().getWebsite())) {
            policyUrl = gymInfo.getContact().getWebsite();
        } else {
            policyUrl = String.format(Locale.US, "https://clients.studio-booking.example/ws.asp?studioid=%1$s", gymInfo.getContact().getSiteid());
        }

        policyIntent = AppNavigator.createBrowserIntent(getActivity(), policyUrl);
        return policyIntent;
    }

    /**
     * Returns null when gym info, settings or the feedback email is missing, or when the email is
     * exactly "". A null email also ends in null, because "".equals(null) is false and the ternary
     * then yields the null email itself. Otherwise it wraps a mailto intent carrying the subject
     * line in a chooser.
     */
    private Intent createFeedbackIntent() {
        Intent feedbackIntent = null;
        GymInfo gymInfo = Application.getInstance().getSessionManager().getGymInfo();
        GymSettings gymSettings = gymInfo != null ? gymInfo.getSettings() : null;
        String gymFeedbackEmailAddress = gymSettings != null && !"".equals(gymSettings.getFeedbackEmail()) ? gymSettings.getFeedbackEmail() : null;

        if (gymFeedbackEmailAddress != null) {
            Intent intentEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + gymFeedbackEmailAddress));
            intentEmail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.preference_feedback_subject));
            feedbackIntent = Intent.createChooser(intentEmail, "Send Email");
        }

        return feedbackIntent;
    }

    private void applyLanguageChange() {
        // Called after the new locale is set so that the restarted app picks it up.
        AppNavigator.restartApplication(getActivity(), null);
    }

    private String getVersionSummary() {
        // Version name "2.1" with code 45 gives "2.1 (45)". Locale.US keeps the %d digits in ASCII
        // whatever the device locale is.
        return String.format(Locale.US, "%1$s (%2$d)", Application.versionName, Application.versionCode);
    }
}
