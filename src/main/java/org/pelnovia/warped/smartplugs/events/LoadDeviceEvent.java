/*
 * Request carrying a Device; getId delegates to it, so a null device fails only there.
 */
package org.pelnovia.warped.smartplugs.events;

import org.pelnovia.warped.smartplugs.Device;

public class LoadDeviceEvent extends Event {
   private final Device mDevice;

   public LoadDeviceEvent(Device device) {
      mDevice = device;
   }

   public String getId() {
      return mDevice.getId();
   }
}
