/*
 * Error result for a single-device load, holding its message id.
 */
package org.pelnovia.warped.smartplugs.events;

public class LoadDeviceEventError extends EventError {

   public LoadDeviceEventError(int stringResId) {
      super(stringResId);
   }
}
