/*
 * Builds Devices from the given SmartMeDevice list at construction, logging via Timber and
 * skipping any element whose Device constructor throws, so three inputs with one failure yield
 * two. getDevices returns the internal list itself.
 */
package org.pelnovia.warped.smartplugs.events;

import java.util.ArrayList;
import java.util.List;

import org.pelnovia.warped.smartplugs.Device;
import org.pelnovia.warped.smartplugs.model.SmartMeDevice;

import timber.log.Timber;

public class LoadDevicesEventDone {
   private final ArrayList<Device> mDevices = new ArrayList<>();

   public LoadDevicesEventDone(List<SmartMeDevice> devices) {
      for (SmartMeDevice sd : devices) {
         try {
            mDevices.add(new Device(sd));
         } catch (Exception e) {
            Timber.e(e, "LoadDevicesEventDone: failed to add SmartMeDevice");
         }
      }
   }

   public ArrayList<Device> getDevices() {
      return mDevices;
   }
}
