package com.symelix.vtoandroid.Utils;

import com.squareup.otto.Bus;

//Single event bus of the app; all posts happen on the main thread
public class BusProvider {

    private static final BusProvider INSTANCE = new BusProvider();

    /**
     * A default Otto Bus enforces the main thread: posting or registering from another thread
     * throws.
     */
    private final Bus bus = new Bus();

    private BusProvider() {
    }

    public static BusProvider getInstance() {
        return INSTANCE;
    }

    public Bus getBus() {
        return bus;
    }
}
