/*
 * Posts one event to the shared bus in a repeating Handler loop so subscribers reload at the
 * user's chosen rate. onAttach registers for preference changes and reads the rate. onResume
 * starts the loop only when credentials are stored, and onPause cancels it. Each run posts the
 * current event and schedules the next one, so a changed rate applies from the next delay.
 */
package org.pelnovia.warped.smartplugs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import org.pelnovia.warped.smartplugs.events.Event;

import timber.log.Timber;

class EventPoller<T extends Event>
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Handler mHandler = new Handler();
    private final Runnable mRunnable = this::pollDevices;
    /**
     * Stays at 3000 ms until onAttach or a preference change reads the stored rate.
     */
    private int mPollingRateInMS = SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS;

    // Event is not final. It might be changed with setEvent().
    private T mEvent = null;

    public EventPoller() {
        // No-op.
    }

    public EventPoller(@NonNull T event) {
        mEvent = event;
    }

    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences,
                                          @NonNull String key) {
        // Only the update-rate key matters here; other preference changes are ignored.
        if (SharedPreferencesManager.PREF_KEY_SMART_ME_UPDATE_RATE.equals(key)) {
            mPollingRateInMS = SharedPreferencesManager.getPollingRateInMS(sharedPreferences);
        }
    }

    public void onAttach(@NonNull Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(this);
        mPollingRateInMS = SharedPreferencesManager.getPollingRateInMS(sp);
    }

    public void onPause() {
        // Passing null drops every pending callback and message on this handler, which stops the
        // loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onResume(@NonNull Context context) {
        if (SharedPreferencesManager.areSmartMeCredentialsDefined(context)) {
            // Polls immediately instead of waiting one interval.
            pollDevices();
        }
    }

    public void setEvent(@NonNull T event) {
        mEvent = event;
    }

    private void pollDevices() {
        // Load devices from cloud.
        if (mEvent != null) {
            BusProvider.getBus().post(mEvent);
        } else {
            Timber.e("pollDevices: mEvent is null.");
        }

        // Schedule next polling.
        mHandler.postDelayed(mRunnable, mPollingRateInMS);
    }
}
