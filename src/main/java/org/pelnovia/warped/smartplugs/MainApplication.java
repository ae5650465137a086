package org.pelnovia.warped.smartplugs;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.squareup.otto.Bus;

/**
 * Owns the single SmartPlugClient registered on the bus and rebuilds it when the username or
 * password changes.
 */
public class MainApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    static {
        // Runs at class load, before any activity exists, so the night mode holds from the first
        // screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private final Bus mBus = BusProvider.getBus();
    private SmartPlugClient mSmartPlugClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // Make sure to be notified by the preference manager about updates of username and password.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

        // Create an instance of the smart plug client with the current username and password.
        createSmartPlugClient(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
    }

    @Override
    public void onTerminate() {
        // Unregister the smart plug client from the event bus.
        if (mSmartPlugClient != null) {
            // Android only calls onTerminate in emulated processes, so this cleanup cannot be
            // relied on.
            BusProvider.getBus().unregister(mSmartPlugClient);
        }

        super.onTerminate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Create new Smart Plug client if the username or password has changed.
        switch (key) {
            case SharedPreferencesManager.PREF_KEY_SMART_ME_USERNAME:
            case SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD:
                // Other keys, such as the update rate, need no new client and are ignored here.
                createSmartPlugClient(sharedPreferences);
                break;
        }
    }

    private void createSmartPlugClient(SharedPreferences sharedPreferences) {
        // Unregister the instance of the smart plug client from the event bus.
        if (mSmartPlugClient != null) {
            BusProvider.getBus().unregister(mSmartPlugClient);
            mSmartPlugClient = null;
        }

        // Get device owner username and password from shared preferences.
        String username = SharedPreferencesManager.getSmartMeUsername(sharedPreferences);
        String password = SharedPreferencesManager.getSmartMePassword(sharedPreferences);

        // Create new instance of the smart plug client and register it at the event bus.
        mSmartPlugClient = new SmartPlugClient(mBus, username, password);
        BusProvider.getBus().register(mSmartPlugClient);
    }
}
