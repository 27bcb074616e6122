package com.syviro.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pridalia.vto.VTOContextProvider;

/**
 * Facts about the app and the device for the HTTP user agent; app facts come through the context
 * held by VTOContextProvider and read as the unknown string while there is none.
 */
public class AndroidUtils {

    /**
     * Fallback for every string fact that cannot be read.
     */
    public static String getUnknownString() {
        return "unknown";
    }

    public static String getPackageName() {
        Context context = VTOContextProvider.getContext();
        return context != null ? context.getPackageName() : getUnknownString();
    }

    /**
     * Gives the unknown string both with no context and when the package manager does not know
     * this package.
     */
    public static String getVersionName() {
        Context context = VTOContextProvider.getContext();
        if (context == null) {
            return getUnknownString();
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return getUnknownString();
        }
    }

    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceName() {
        // Manufacturer, one space, then model.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * With no context held, the density falls back to 1.0, the mdpi baseline.
     */
    public static float getScreenDensity() {
        Context context = VTOContextProvider.getContext();
        return context != null ? context.getResources().getDisplayMetrics().density : 1.0f;
    }
}
