/*
 * Checks SharedPreferencesManager against the application's default preferences, which Robolectric
 * gives each test empty. Credentials count only when both are stored and non-empty, and the stored
 * update rate is whole seconds turned into milliseconds.
 */
package org.pelnovia.warped.smartplugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    @Test
    public void credentialsMustBePresentAndNonEmpty() {
        // Nothing is stored yet, so the credentials count as missing.
        assertFalse(SharedPreferencesManager.areSmartMeCredentialsDefined(mContext));

        mPreferences.edit().putString(SharedPreferencesManager.PREF_KEY_SMART_ME_USERNAME, "alice")
                .putString(SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD, "").commit();
        assertTrue(SharedPreferencesManager.isSmartMeUsernameDefined(mPreferences));
        // An empty string counts as undefined, as a missing key does.
        assertFalse(SharedPreferencesManager.isSmartMePasswordDefined(mPreferences));
        assertFalse(SharedPreferencesManager.areSmartMeCredentialsDefined(mContext));

        mPreferences.edit().putString(SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD, "secret").commit();
        assertTrue(SharedPreferencesManager.areSmartMeCredentialsDefined(mContext));

        mPreferences.edit().putString(SharedPreferencesManager.PREF_KEY_SMART_ME_USERNAME, "").commit();
        // Emptying the username undoes it, even with the password still set.
        assertFalse(SharedPreferencesManager.areSmartMeCredentialsDefined(mContext));
    }

    @Test
    public void pollingRateIsTheStoredSecondsInMs() {
        // Without a stored rate, the default comes back.
        assertEquals(SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS,
                SharedPreferencesManager.getPollingRateInMS(mPreferences));
        mPreferences.edit().putInt(SharedPreferencesManager.PREF_KEY_SMART_ME_UPDATE_RATE, 5).commit();
        // 5 stored as an int gives 5 × 1000 = 5000 ms.
        assertEquals(5000, SharedPreferencesManager.getPollingRateInMS(mPreferences));
    }
}
