/*
 * Binds one Device's readings into a list row and forwards taps to an OnDeviceClickListener. The
 * constructor looks up every child view once and sends both row and switch clicks to onClick.
 * bindDevice must run before any click, because onClick reports whichever device was last bound to
 * this holder. When the row is recycled and rebound, later taps report the new device.
 */
package org.pelnovia.warped.smartplugs;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import timber.log.Timber;

public class DeviceListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Set by bindDevice and read by onClick, so taps always refer to the currently bound device.
     */
    private Device mDevice;
    private final OnDeviceClickListener mDeviceInteractionCallback;
    private final SwitchCompat mSwitchDevice;
    private final TextView mTextViewDeviceName;
    private final TextView mTextViewPower;
    private final TextView mTextViewTemperature;
    private final TextView mTextViewVoltage;
    private final TextView mTextViewCurrent;
    private final TextView mTextViewLastSynchronization;

    public DeviceListViewHolder(View view,
                                OnDeviceClickListener deviceInteractionCallback) {
        super(view);
        mDeviceInteractionCallback = deviceInteractionCallback;
        // The whole row is clickable, and those taps go through the same onClick as the switch.
        view.setOnClickListener(this);

        mTextViewDeviceName = view.findViewById(R.id.textViewDeviceName);
        mSwitchDevice = view.findViewById(R.id.switchDevice);
        // The switch gets its own listener so its taps arrive with the switch as the view, which
        // onClick tells apart by id.
        mSwitchDevice.setOnClickListener(this);
        mTextViewPower = view.findViewById(R.id.textViewPower);
        mTextViewTemperature = view.findViewById(R.id.textViewTemperature);
        mTextViewVoltage = view.findViewById(R.id.textViewVoltage);
        mTextViewCurrent = view.findViewById(R.id.textViewCurrent);
        mTextViewLastSynchronization = view.findViewById(R.id.textViewLastSynchronization);
    }

    public void bindDevice(Device device) {
        // Stored before the views are filled so a click handled after this bind reports this
        // device.
        mDevice = device;

        mTextViewDeviceName.setText(device.getName());
        mSwitchDevice.setChecked(device.getSwitchState());
        mTextViewPower.setText(device.getActivePower());
        mTextViewTemperature.setText(device.getTemperature());
        mTextViewVoltage.setText(device.getVoltage());
        mTextViewCurrent.setText(device.getCurrent());
        mTextViewLastSynchronization.setText(device.getValueDate());
    }

    @Override
    public void onClick(View v) {
        Timber.d("onClick: adapter position %d", getAdapterPosition());

        // A match on the switch's id means a toggle request; any other view, here the row itself,
        // means the device was opened.
        if (v.getId() == mSwitchDevice.getId()) {
            Timber.d("onClick: clicked switch for device \"%s\"", mDevice.getName());
            mDeviceInteractionCallback.onClickSwitch(mDevice);
        } else {
            Timber.d("onClick: clicked device \"%s\"", mDevice.getName());
            mDeviceInteractionCallback.onClick(mDevice);
        }
    }
}
