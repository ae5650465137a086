/*
 * Drives the whole app under Robolectric against a local HTTP server seeded from a temporary JSON
 * file. Each test sets credentials in the default preferences and starts an activity. It then
 * waits for the shared bus to go quiet before checking views, editing the server's device JSON or
 * advancing the main looper's clock to fire polls. mLoadCounter, registered on BusProvider's bus
 * in setUp, timestamps each list load and counts requests still awaiting a reply; waitFor relies
 * on that count to know the views have settled.
 */
package org.pelnovia.warped.smartplugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.otto.Subscribe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.pelnovia.warped.smartplugs.events.Event;
import org.pelnovia.warped.smartplugs.events.LoadDevicesEvent;

import smartme.SmartMeStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * Two devices: the kettle from DeviceTest, given in kW and switched on, and a lamp given in W
     * and switched off, so the list covers both units and both switch states.
     */
    private static final String DEVICES = "[" + DeviceTest.KETTLE + "," +
            "{\"Id\":\"2\",\"Name\":\"Lamp\",\"Serial\":8,\"DeviceEnergyType\":1,\"FamilyType\":3," +
            "\"ActivePower\":40,\"ActivePowerUnit\":\"W\",\"CounterReading\":3," +
            "\"CounterReadingUnit\":\"kWh\",\"SwitchOn\":false,\"Voltage\":229,\"Current\":0.2," +
            "\"PowerFactor\":1,\"Temperature\":20,\"ValueDate\":\"2026-12-15T08:31:00\"}]";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private SmartMeStandIn mStandIn;
    private SharedPreferences mPreferences;
    private ActivityController<? extends Activity> mController;
    private ActivityController<SettingsActivity> mSettings;
    private Activity mActivity;
    /** The clock's time at each load of the list that is posted on the bus. */
    private final List<Long> mLoads = new ArrayList<>();
    /** Loads and switches posted on the bus that have had no Done or Error yet. */
    private int mUnanswered;
    /**
     * Otto delivers each event to handlers for its supertypes too, so onAnyEvent sees every post
     * on the app's bus, requests and replies alike.
     */
    private final Object mLoadCounter = new Object() {
        @Subscribe
        public void onLoadDevicesEvent(LoadDevicesEvent event) {
            // SystemClock here is Robolectric's looper clock, so gaps between entries count only
            // time moved on by idleFor, not real time spent in waitFor.
            mLoads.add(SystemClock.uptimeMillis());
        }

        @Subscribe
        public void onAnyEvent(Object event) {
            // matches() must fit the whole class name, so only classes ending exactly in EventDone
            // or EventError lower the count, and any other posted object leaves it as is.
            if (event instanceof Event) {
                mUnanswered++;
            } else if (event.getClass().getName().matches(".*Event(Done|Error)")) {
                mUnanswered--;
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server answers with the devices in this file and accepts only this username and
        // password; tests then edit mStandIn.devices to change what the next load returns.
        Path devices = mFolder.newFile("devices.json").toPath();
        Files.writeString(devices, DEVICES);
        mStandIn = new SmartMeStandIn(devices, "alice", "secret");
        // Must come before start(): SmartMeClient reads this property only when it is built.
        System.setProperty(SmartMeClient.PROPERTY_BASE_URL, mStandIn.url());
        // The expected value dates are local times in this zone; the kettle's ValueDate of 08:30
        // shows as 10:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        BusProvider.getBus().register(mLoadCounter);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mStandIn.stop();
        // The bus is static and outlives the test, so a counter left registered would keep
        // counting in later tests.
        BusProvider.getBus().unregister(mLoadCounter);
    }

    /** Job a; README's start command runs this test. */
    @Test
    public void deviceListShowsEachDeviceAndReloads() {
        setCredentials("alice", "secret");
        start();
        // Two rows means the first list load has been answered and bound.
        waitFor(() -> list().getChildCount() == 2);

        assertEquals("Kettle", text(0, R.id.textViewDeviceName));
        assertTrue(switchOf(0).isChecked());
        // 1.5 kW is shown in watts: 1.5 × 1000 = 1500, with three decimals.
        assertEquals("1500.000 W", text(0, R.id.textViewPower));
        assertEquals("21.500 °C", text(0, R.id.textViewTemperature));
        assertEquals("230.000 V", text(0, R.id.textViewVoltage));
        assertEquals("6.500 A", text(0, R.id.textViewCurrent));
        assertEquals("15.06.2026 10:30:00", text(0, R.id.textViewLastSynchronization));
        assertEquals("Lamp", text(1, R.id.textViewDeviceName));
        assertFalse(switchOf(1).isChecked());
        assertEquals("40.000 W", text(1, R.id.textViewPower));

        // devices maps each Id to its JSON object, and the unit stays kW, so 2 shows as 2000.000
        // W. The fragment's onRefresh then loads the list again without waiting for a poll.
        mStandIn.devices.get("1").addProperty("ActivePower", 2);
        ((DeviceListFragment) shownFragment()).onRefresh();
        waitFor(() -> text(0, R.id.textViewPower).equals("2000.000 W"));

        mStandIn.devices.get("1").addProperty("ActivePower", 0.5);
        // Moving the looper clock on by one default period fires the list's poll; no refresh is
        // called this time.
        idleFor(SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS);
        waitFor(() -> text(0, R.id.textViewPower).equals("500.000 W"));
    }

    @Test
    public void switchFromListTurnsDeviceOver() {
        setCredentials("alice", "secret");
        start();
        waitFor(() -> list().getChildCount() == 2);

        // The kettle is on, so this click asks the server to turn it off.
        switchOf(0).performClick();
        waitFor(() -> !switchedOn("1"));

        // Once the next load shows the new state, a click asks for the opposite again.
        mStandIn.devices.get("1").addProperty("Name", "Kettle (off)");
        // The new name marks when a poll's answer has been bound; only then does the row's Device
        // hold SwitchOn false, which the next click must invert.
        idleFor(SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS);
        waitFor(() -> text(0, R.id.textViewDeviceName).equals("Kettle (off)"));
        assertFalse(switchOf(0).isChecked());
        switchOf(0).performClick();
        waitFor(() -> switchedOn("1"));
    }

    @Test
    public void deviceDetailsShowOneDeviceAndPollIt() {
        setCredentials("alice", "secret");
        start();
        waitFor(() -> list().getChildCount() == 2);

        // The click reaches MainActivity's onShowDevice, which swaps the details in.
        list().getChildAt(0).performClick();
        idle();
        assertTrue(shownFragment() instanceof DeviceFragment);
        assertEquals(mActivity.getString(R.string.device_details), mActivity.getTitle().toString());
        assertEquals("Kettle", detail(R.id.textViewDeviceName));
        assertTrue(((SwitchCompat) mActivity.findViewById(R.id.switchDevice)).isChecked());
        assertEquals("1500.000 W", detail(R.id.textViewPower));
        assertEquals("21.500 °C", detail(R.id.textViewTemperature));
        assertEquals("230.000 V", detail(R.id.textViewVoltage));
        assertEquals("6.500 A", detail(R.id.textViewCurrent));
        assertEquals("0.950", detail(R.id.textViewPowerFactor));
        assertEquals("12.500 kWh", detail(R.id.textViewCounterReading));
        assertEquals("15.06.2026 10:30:00", detail(R.id.textViewLastSynchronization));

        // Waits until the start-up loads of the list and the details have reached the server, so
        // after clearing, the request list holds only what the next poll asks for.
        waitFor(() -> mStandIn.requests.size() >= 4);
        mStandIn.requests.clear();
        mStandIn.devices.get("1").addProperty("PowerFactor", 0.5);
        idleFor(SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS);
        waitFor(() -> detail(R.id.textViewPowerFactor).equals("0.500"));
        // Exactly one GET for this device: the details poll only their own device, and the
        // replaced list no longer polls.
        assertEquals(List.of("GET /api/Devices/1"), mStandIn.requests);

        // Up reaches onOptionsItemSelected's home branch, which pops the back stack.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shownFragment() instanceof DeviceListFragment);
        assertEquals(mActivity.getString(R.string.device_list), mActivity.getTitle().toString());
        waitFor(() -> list().getChildCount() == 2);
    }

    @Test
    public void switchFromDetailsTurnsDeviceOver() {
        setCredentials("alice", "secret");
        start();
        waitFor(() -> list().getChildCount() == 2);
        // Row 1 is the lamp, which is off, so its details switch turns it on.
        list().getChildAt(1).performClick();
        idle();

        mActivity.findViewById(R.id.switchDevice).performClick();
        waitFor(() -> switchedOn("2"));

        // The new name again marks a bound poll, after which the details' Device is on and the
        // next click turns it off.
        mStandIn.devices.get("2").addProperty("Name", "Lamp (on)");
        idleFor(SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS);
        waitFor(() -> detail(R.id.textViewDeviceName).equals("Lamp (on)"));
        mActivity.findViewById(R.id.switchDevice).performClick();
        waitFor(() -> !switchedOn("2"));

        // onBackPressed pops the details before it would leave the activity.
        mActivity.onBackPressed();
        idle();
        assertTrue(shownFragment() instanceof DeviceListFragment);
    }

    @Test
    public void settingsSetCredentialsAndUpdateRate() {
        mPreferences.edit().putString(SharedPreferencesManager.PREF_KEY_SMART_ME_USERNAME, "alice").commit();
        start();
        // Without a password only the resume's own refresh loads, and nothing is polled.
        waitFor(() -> snackbar().equals(mActivity.getString(R.string.snackbar_authentication_failed)));
        assertEquals(1, mLoads.size());
        // Ten periods with no further load show that nothing polls without a password; by then the
        // first snackbar has timed out and none has replaced it.
        idleFor(10 * SharedPreferencesManager.DEFAULT_UPDATE_RATE_IN_MS);
        assertEquals(1, mLoads.size());
        assertEquals("", snackbar());

        // The rate preference holds seconds: 10 becomes 10 × 1000 = 10_000 ms, as
        // getPollingRateInMS confirms at the end.
        PreferenceFragmentCompat settings = openSettings();
        ((EditTextPreference) settings.findPreference(SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD)).setText("wrong");
        ((SeekBarPreference) settings.findPreference(SharedPreferencesManager.PREF_KEY_SMART_ME_UPDATE_RATE)).setValue(10);
        // Resuming MainActivity makes its fragments pick up the new password and rate.
        closeSettings();
        waitFor(() -> snackbar().equals(mActivity.getString(R.string.snackbar_authentication_failed)));
        // The resume polls, then refreshes; the next poll comes after the new rate.
        idleFor(10_000);
        // Entries are the first start's load, the resume's poll, its refresh and the next poll.
        // That last poll falls 10_000 ms after the resume's poll, so the period counts from the
        // poll, not the refresh.
        assertEquals(4, mLoads.size());
        assertEquals(10_000, mLoads.get(3) - mLoads.get(1));

        settings = openSettings();
        ((EditTextPreference) settings.findPreference(SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD)).setText("secret");
        closeSettings();
        waitFor(() -> list().getChildCount() == 2);
        // The values written through the preference widgets are what SharedPreferencesManager
        // reads back.
        assertEquals("secret", SharedPreferencesManager.getSmartMePassword(mPreferences));
        assertEquals(10_000, SharedPreferencesManager.getPollingRateInMS(mPreferences));
    }

    /** Job f; a wrong password's message is checked by the settings job. */
    @Test
    public void standInDownShowsLoadingFailed() {
        setCredentials("alice", "secret");
        start();
        waitFor(() -> list().getChildCount() == 2);

        // With the server stopped, the next load cannot connect.
        mStandIn.stop();
        ((DeviceListFragment) shownFragment()).onRefresh();
        waitFor(() -> snackbar().equals(mActivity.getString(R.string.snackbar_loading_failed)));
    }

    @Test
    public void switchingMissingDeviceShowsSwitchingFailed() {
        setCredentials("alice", "secret");
        start();
        waitFor(() -> list().getChildCount() == 2);

        // The row still shows the kettle, but the server no longer has it, so the switch request
        // fails.
        mStandIn.devices.remove("1");
        switchOf(0).performClick();
        waitFor(() -> snackbar().equals(mActivity.getString(R.string.snackbar_switching_device_state_failed)));
        // After the failure the row shows the last loaded state, on, again.
        assertTrue(switchOf(0).isChecked());

        list().getChildAt(0).performClick();
        idle();
        SwitchCompat details = mActivity.findViewById(R.id.switchDevice);
        // The details switch, clicked for the removed device, ends up checked again too.
        details.performClick();
        waitFor(details::isChecked);
    }

    /** The list and the details show in a host that is no AppCompatActivity too. */
    @Test
    public void plainHostShowsListAndDetails() {
        setCredentials("alice", "secret");
        // setup() runs create, start and resume, so the list begins loading at once.
        mController = Robolectric.buildActivity(PlainHost.class).setup();
        mActivity = mController.get();
        waitFor(() -> list().getChildCount() == 2);

        list().getChildAt(0).performClick();
        idle();
        assertEquals("Kettle", detail(R.id.textViewDeviceName));
    }

    /**
     * Uses android.R.id.content and no back stack, so this test finds views by id and never calls
     * shownFragment(), which looks in R.id.fragmentContainer.
     */
    public static class PlainHost extends Activity implements OnDeviceListFragmentInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction().add(android.R.id.content, new DeviceListFragment()).commit();
        }

        @Override
        public void onShowDevice(Device device) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, DeviceFragment.newInstance(device)).commit();
        }
    }

    @Test
    public void recreationKeepsListAndDetails() {
        setCredentials("alice", "secret");
        start();
        waitFor(() -> list().getChildCount() == 2);
        // With the stand-in down, what is shown after a recreation comes from the saved state.
        mStandIn.stop();

        // recreate() saves state, destroys the activity and builds a new one, so mActivity must be
        // fetched again.
        mController.recreate();
        mActivity = mController.get();
        idle();
        assertEquals(2, list().getChildCount());
        assertEquals("Lamp", text(1, R.id.textViewDeviceName));

        list().getChildAt(1).performClick();
        idle();
        // The details are rebuilt from the saved Device, as the server is still down.
        mController.recreate();
        mActivity = mController.get();
        idle();
        assertTrue(shownFragment() instanceof DeviceFragment);
        assertEquals("Lamp", detail(R.id.textViewDeviceName));
        assertEquals(mActivity.getString(R.string.device_details), mActivity.getTitle().toString());
    }

    private void setCredentials(String username, String password) {
        mPreferences.edit()
                .putString(SharedPreferencesManager.PREF_KEY_SMART_ME_USERNAME, username)
                .putString(SharedPreferencesManager.PREF_KEY_SMART_ME_PASSWORD, password)
                .commit();
    }

    private void start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    private RecyclerView list() {
        return mActivity.findViewById(R.id.recyclerViewDeviceList);
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Goes the way a user would: the menu item starts SettingsActivity, and its recorded intent is
     * used to build it, while MainActivity is paused and stopped as if covered.
     */
    private PreferenceFragmentCompat openSettings() {
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        mController.pause().stop();
        mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return (PreferenceFragmentCompat) mSettings.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /**
     * Restart and resume bring MainActivity back as returning from settings would.
     */
    private void closeSettings() {
        mSettings.pause().stop().destroy();
        mController.restart().resume();
    }

    /**
     * Returns null under PlainHost, which lays out no R.id.fragmentContainer.
     */
    private Fragment shownFragment() {
        return mActivity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private SwitchCompat switchOf(int row) {
        return list().getChildAt(row).findViewById(R.id.switchDevice);
    }

    /**
     * Reads the server's state rather than the view, so it shows what the switch request did.
     */
    private boolean switchedOn(String id) {
        return mStandIn.devices.get(id).get("SwitchOn").getAsBoolean();
    }

    private String detail(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private String snackbar() {
        // The view exists only while a snackbar is shown; otherwise "" is returned.
        TextView text = mActivity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Runs main-looper tasks that are due now without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper clock on by ms and runs what falls due, so poll timers fire without real
     * waiting.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until the condition holds and no answer is on its way that could change the views. */
    private void waitFor(BooleanSupplier condition) {
        // Real time, because HTTP answers arrive on OkHttp threads and reach the main looper only
        // as posted callbacks.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Each pass runs the callbacks that have arrived, then checks. Parking 10 ms between
            // passes lets the network threads work, and after 5 s the assertion fails the test.
            idle();
            if (mUnanswered == 0 && condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000);
        }
    }
}
