/*
 * Parameterless request to load all devices; carries no data.
 */
package org.pelnovia.warped.smartplugs.events;

public class LoadDevicesEvent extends Event {

   public LoadDevicesEvent() {
   }
}
