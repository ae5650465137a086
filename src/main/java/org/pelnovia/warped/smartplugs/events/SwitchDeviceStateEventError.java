/*
 * Error result for a switch-state change, holding its message id.
 */
package org.pelnovia.warped.smartplugs.events;

public class SwitchDeviceStateEventError extends EventError {

   public SwitchDeviceStateEventError(int stringResId) {
      super(stringResId);
   }
}
