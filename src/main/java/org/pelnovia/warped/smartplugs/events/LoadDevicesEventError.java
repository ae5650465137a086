/*
 * Error result for loading the device list, holding its message id.
 */
package org.pelnovia.warped.smartplugs.events;

public class LoadDevicesEventError extends EventError {
   public LoadDevicesEventError(int stringResId) {
      super(stringResId);
   }
}
