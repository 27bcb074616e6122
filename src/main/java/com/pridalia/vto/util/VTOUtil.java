/*
 * Caches the display's pixel width, pixel height and density in static fields, so code without a
 * Context can read them later.
 */
package com.pridalia.vto.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts read once by loadDeviceInfo; the getters answer 0 until then.
 */
public class VTOUtil {

    private static int screenWidth;
    private static int screenHeight;
    private static float screenDensity;

    /**
     * Each call overwrites all three values with the current metrics of the context's resources.
     */
    public static void loadDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static float getScreenDensity() {
        return screenDensity;
    }
}
