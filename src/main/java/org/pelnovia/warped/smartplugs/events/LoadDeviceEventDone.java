/*
 * Wraps one SmartMeDevice into a Device at construction; unlike the list result, constructor
 * exceptions propagate here.
 */
package org.pelnovia.warped.smartplugs.events;

import org.pelnovia.warped.smartplugs.Device;
import org.pelnovia.warped.smartplugs.model.SmartMeDevice;

public class LoadDeviceEventDone {
   private final Device mDevice;

   public LoadDeviceEventDone(SmartMeDevice device) {
      mDevice = new Device(device);
   }

   public Device getDevice() {
      return mDevice;
   }
}
