/*
 * Callback asking the host to show one device.
 */
package org.pelnovia.warped.smartplugs;

interface OnDeviceListFragmentInteractionListener {
    void onShowDevice(Device device);
}
