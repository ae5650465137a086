/*
 * Abstract base storing the int message id passed by each error subclass.
 */
package org.pelnovia.warped.smartplugs.events;

abstract class EventError {
   private final int mStringResId;

   EventError(int errorMessageResId) {
      mStringResId = errorMessageResId;
   }

   public int getErrorMessage() {
      return mStringResId;
   }
}
