/*
 * One static Otto Bus, made when the class loads, is what getBus returns to every caller.
 */
package org.pelnovia.warped.smartplugs;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus that the fragments, the pollers and the smart plug client share.
 */
final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
        // No instances.
    }

    public static Bus getBus() {
        return BUS;
    }
}
