/*
 * Empty success signal for a switch-state change; carries no data.
 */
package org.pelnovia.warped.smartplugs.events;

public class SwitchDeviceStateEventDone {

   public SwitchDeviceStateEventDone() {
   }
}
