/*
 * Shows a PreferenceFragmentCompat built from R.xml.preferences as the activity's whole content.
 * It uses SharedPreferencesManager's key constants, so stored values land where the app reads
 * them.
 */
package org.pelnovia.warped.smartplugs;

import android.os.Bundle;
import android.text.InputType;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Lets the user set the smart-me username, password and update rate in the default shared
 * preferences, where SharedPreferencesManager reads them.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation: after a recreation the fragment manager brings the fragment
        // back, and replacing it again would swap in a fresh one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // findPreference returns null when the XML has no preference under this key, so the
            // key must stay in R.xml.preferences.
            EditTextPreference password =
                    findPreference(SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD);
            password.setOnBindEditTextListener(editText -> editText.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        }
    }
}
