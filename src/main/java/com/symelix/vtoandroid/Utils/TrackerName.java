package com.symelix.vtoandroid.Utils;

//Google Analytics trackers kept by MainApplication
public enum TrackerName {
    /**
     * Declaration order fixes each constant's ordinal(), so reordering the constants changes their
     * ordinals.
     */
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER
}
