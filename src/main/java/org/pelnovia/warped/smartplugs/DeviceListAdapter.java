/*
 * RecyclerView adapter that shows a list of devices, one DeviceListViewHolder per row, and hands
 * every holder the same click listener supplied by its owner.
 */
package org.pelnovia.warped.smartplugs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import timber.log.Timber;

/*package*/ class DeviceListAdapter
        extends RecyclerView.Adapter<DeviceListViewHolder> {

    /**
     * Held by reference, not copied. getDevices returns this same list, and setDevices replaces it
     * whole.
     */
    private ArrayList<Device> mDevices;
    private final OnDeviceClickListener mListener;

    public DeviceListAdapter(ArrayList<Device> devices, OnDeviceClickListener listener) {
        mDevices = devices;
        mListener = listener;
    }

    @Override
    public DeviceListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
        // The inflated row is not attached to parent here, because RecyclerView attaches it
        // itself.
        return new DeviceListViewHolder(itemView, mListener);
    }

    @Override
    public void onBindViewHolder(DeviceListViewHolder holder, int position) {
        Timber.d("onBindViewHolder: device \"%s\" at position %d",
                mDevices.get(position).getName(), position);

        holder.bindDevice(mDevices.get(position));
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    public ArrayList<Device> getDevices() {
        return mDevices;
    }

    /**
     * Replaces the list and redraws every row, since no per-item difference is computed.
     */
    public void setDevices(ArrayList<Device> devices) {
        mDevices = devices;
        notifyDataSetChanged();
    }
}
