/*
 * Shows the details of one device and keeps them current through the event bus. onCreate takes the
 * device from saved state or the fragment arguments, and onCreateView binds and fills the views.
 * Each onResume registers on the bus and posts a LoadDeviceEvent; the LoadDeviceEventDone handler
 * then replaces the device and redraws. Tapping the switch posts a SwitchDeviceStateEvent, and its
 * error handler resets the switch to the stored state. The EventPoller is called from the attach,
 * resume and pause callbacks and gets a fresh load event after each successful load.
 */
package org.pelnovia.warped.smartplugs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.otto.Subscribe;

import org.pelnovia.warped.smartplugs.events.LoadDeviceEvent;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEventDone;
import org.pelnovia.warped.smartplugs.events.LoadDeviceEventError;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEvent;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventDone;
import org.pelnovia.warped.smartplugs.events.SwitchDeviceStateEventError;

import timber.log.Timber;

public class DeviceFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
                   View.OnClickListener {

    /**
     * Bundle keys: ARG_DEVICE holds the device passed to newInstance, and STATE_DEVICE holds the
     * latest device saved across recreation.
     */
    private static final String ARG_DEVICE = "arg_device";
    private static final String STATE_DEVICE = "state-device";

    // FIELDS

    private Device mDevice;
    private TextView mTextViewDeviceName;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created without an event; onCreate hands it one once the device is known.
     */
    private EventPoller<LoadDeviceEvent> mEventPoller = new EventPoller<>();

    private TextView mTextViewCounterReading;
    private TextView mTextViewCurrent;
    private TextView mTextViewLastSynchronization;
    private TextView mTextViewPower;
    private TextView mTextViewPowerFactor;
    private TextView mTextViewTemperature;
    private TextView mTextViewVoltage;
    private SwitchCompat mSwitchDevice;

    /**
     * Factory
     *
     * @param device the found device
     * @return reference to the fragment
     */
    public static DeviceFragment newInstance(Device device) {
        // Passing the device as a Parcelable argument lets the framework hand it back when it
        // recreates the fragment.
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mEventPoller.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments because it holds the device as last refreshed by a
        // load, while the arguments still hold the device as first passed in.
        if (savedInstanceState != null) {
            mDevice = savedInstanceState.getParcelable(STATE_DEVICE);
        }
        else if (getArguments() != null && getArguments().containsKey(ARG_DEVICE)) {
            mDevice = getArguments().getParcelable(ARG_DEVICE);
        }

        mEventPoller.setEvent(new LoadDeviceEvent(mDevice));

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_device, container, false);

        // UI
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayoutDevice);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mTextViewDeviceName = view.findViewById(R.id.textViewDeviceName);

        mSwitchDevice = view.findViewById(R.id.switchDevice);
        mSwitchDevice.setOnClickListener(this);

        mTextViewPower = view.findViewById(R.id.textViewPower);
        mTextViewTemperature = view.findViewById(R.id.textViewTemperature);
        mTextViewVoltage = view.findViewById(R.id.textViewVoltage);
        mTextViewCurrent = view.findViewById(R.id.textViewCurrent);
        mTextViewPowerFactor = view.findViewById(R.id.textViewPowerFactor);
        mTextViewCounterReading = view.findViewById(R.id.textViewCounterReading);
        mTextViewLastSynchronization = view.findViewById(R.id.textViewLastSynchronization);

        // Sets the title and shows the up arrow when the host has a support action bar; otherwise
        // only a warning is logged.
        getActivity().setTitle(R.string.device_details);
        final AppCompatActivity appCompatActivity = getActivity() instanceof AppCompatActivity ?
                (AppCompatActivity) getActivity() : null;

        if (appCompatActivity != null) {
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            else {
                Timber.w("onCreateView: activity.getSupportActionBar() returned null.");
            }
        }
        else {
            Timber.w("onCreateView: activity is not an instance of AppCompatActivity.");
        }

        // Needs mDevice to have been set by onCreate, because updateDeviceView dereferences it
        // without a null check.
        updateDeviceView();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mEventPoller = null;
        mSwipeRefreshLayout = null;
    }

    /**
     * Unregistering here pairs with registering in onResume, so bus results arrive only while the
     * fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        mEventPoller.onPause();

        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onRefresh() {
        BusProvider.getBus().post(new LoadDeviceEvent(mDevice));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers before onRefresh posts, so the Done or Error reply to that load can reach this
        // fragment.
        BusProvider.getBus().register(this);

        mEventPoller.onResume(getActivity());
        // Every resume starts a fresh load of the current device.
        onRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_DEVICE, mDevice);
    }

    @Override
    public void onClick(View view) {
        // Matches by id so that only the device switch posts a state request.
        if (view.getId() == mSwitchDevice.getId()) {
            Timber.d("onClick: clicked switch for device \"%s\"", mDevice.getName());

            // Only a request is posted here. The displayed state is corrected by a later load, or
            // set back if the request fails.
            BusProvider.getBus().post(new SwitchDeviceStateEvent(mDevice));
        }
    }

    @Subscribe
    public void onLoadDeviceEventDone(LoadDeviceEventDone event) {
        // Replacing mDevice also changes what onSaveInstanceState stores and what the poller will
        // request next.
        mDevice = event.getDevice();
        updateDeviceView();

        mSwipeRefreshLayout.setRefreshing(false);
        mEventPoller.setEvent(new LoadDeviceEvent(mDevice));
    }

    @Subscribe
    public void onLoadDeviceEventError(LoadDeviceEventError event) {
        mSwipeRefreshLayout.setRefreshing(false);

        SnackBarFactory.showSnackBar(this, event.getErrorMessage());
    }

    @Subscribe
    public void onSwitchDeviceStateEventDone(SwitchDeviceStateEventDone event) {
        // Success only stops the spinner. The switch already shows the tapped state, and the
        // stored device is updated by the next load.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Subscribe
    public void onSwitchDeviceStateEventError(SwitchDeviceStateEventError event) {
        mSwipeRefreshLayout.setRefreshing(false);
        // A SwitchCompat flips its checked state on tap before onClick runs, so a failed request
        // is undone by restoring the state of the last loaded device.
        mSwitchDevice.setChecked(mDevice.getSwitchState());

        SnackBarFactory.showSnackBar(this, event.getErrorMessage());
    }

    /**
     * Copies the formatted values of mDevice into the views; all formatting and unit handling
     * happens in Device.
     */
    private void updateDeviceView() {
        Timber.d("updateDeviceView: device \"%s\"", mDevice.getName());

        mTextViewDeviceName.setText(mDevice.getName());

        mSwitchDevice.setChecked(mDevice.getSwitchState());

        mTextViewPower.setText(mDevice.getActivePower());
        mTextViewTemperature.setText(mDevice.getTemperature());
        mTextViewVoltage.setText(mDevice.getVoltage());
        mTextViewCurrent.setText(mDevice.getCurrent());
        mTextViewPowerFactor.setText(mDevice.getPowerFactor());
        mTextViewCounterReading.setText(mDevice.getCounterReading());
        mTextViewLastSynchronization.setText(mDevice.getValueDate());
    }
}
