/*
 * Callbacks for tapping a device row or its switch.
 */
package org.pelnovia.warped.smartplugs;

interface OnDeviceClickListener {
    void onClick(Device device);
    void onClickSwitch(Device device);
}
