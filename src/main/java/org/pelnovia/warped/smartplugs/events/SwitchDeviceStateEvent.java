/*
 * Carries a Device; getState returns the inverse of its switch state as text, so a device that is
 * on yields "false".
 */
package org.pelnovia.warped.smartplugs.events;

import org.pelnovia.warped.smartplugs.Device;

public class SwitchDeviceStateEvent extends Event {
   private final Device mDevice;

   public SwitchDeviceStateEvent(Device device) {
      mDevice = device;
   }

   public String getId() {
      return mDevice.getId();
   }

   public String getState() {
      return mDevice.getSwitchState() ? "false" : "true";
   }
}
