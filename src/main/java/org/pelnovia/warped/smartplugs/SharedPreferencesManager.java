/*
 * Holds the preference keys and typed readers for credentials and polling rate. Missing
 * credentials read as empty strings, and the stored rate is in seconds and gets converted to
 * milliseconds here.
 */
package org.pelnovia.warped.smartplugs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

class SharedPreferencesManager {

    // Update rate in seconds, default is 3 s.
    public static final int DEFAULT_UPDATE_RATE_IN_S = 3;
    public static final int DEFAULT_UPDATE_RATE_IN_MS = 1000 * DEFAULT_UPDATE_RATE_IN_S;

    public static final String PREF_KEY_SMART_ME_USERNAME = "pref_key_smart_me_username";
    public static final String PREF_KEY_SMART_ME_PASSWORD = "pref_key_smart_me_password";
    public static final String PREF_KEY_SMART_ME_UPDATE_RATE = "pref_key_smart_me_update_rate";

    @NonNull
    public static String getSmartMeUsername(@NonNull SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(PREF_KEY_SMART_ME_USERNAME, "");
    }

    @NonNull
    public static String getSmartMePassword(@NonNull SharedPreferences sharedPreferences) {
        return sharedPreferences.getString(PREF_KEY_SMART_ME_PASSWORD, "");
    }

    public static int getPollingRateInMS(@NonNull SharedPreferences sharedPreferences) {
        // The stored value is in seconds. For example, a stored 5 gives 5000 ms, and an absent key
        // gives 3 × 1000 = 3000 ms.
        return 1000 * sharedPreferences.getInt(PREF_KEY_SMART_ME_UPDATE_RATE, DEFAULT_UPDATE_RATE_IN_S);
    }

    public static boolean areSmartMeCredentialsDefined(@NonNull Context context) {
        // Check for username and password in shared preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values must be present and non-empty. A stored empty username makes this false even
        // when a password is set.
        return isSmartMeUsernameDefined(sp) && isSmartMePasswordDefined(sp);
    }

    public static boolean isSmartMeUsernameDefined(@NonNull SharedPreferences sharedPreferences) {
        // A key stored with an empty value counts as undefined, the same as a missing key.
        return (sharedPreferences.contains(PREF_KEY_SMART_ME_USERNAME)) &&
               (!sharedPreferences.getString(PREF_KEY_SMART_ME_USERNAME, "")
                                  .isEmpty());
    }

    public static boolean isSmartMePasswordDefined(@NonNull SharedPreferences sharedPreferences) {
        return (sharedPreferences.contains(PREF_KEY_SMART_ME_PASSWORD)) &&
                (!sharedPreferences.getString(PREF_KEY_SMART_ME_PASSWORD, "")
                                   .isEmpty());
    }

}
