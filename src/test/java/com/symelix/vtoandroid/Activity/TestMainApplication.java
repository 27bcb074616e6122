package com.symelix.vtoandroid.Activity;

import android.Manifest;
import android.content.pm.ApplicationInfo;

import com.segment.analytics.Analytics;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's test twin of MainApplication (picked by its name): it grants the install-time
 * permissions of the manifest, as a device does on install, and hands out a copy of the
 * ApplicationInfo, as a device's process holds its own (Mixpanel writes into the flags it reads,
 * which under Robolectric would mark the package as not installed). Segment keeps its clients in
 * statics that outlive Robolectric's per-test application: they are cleared as a new process would
 * have them. The app itself runs as it is.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo(super.getApplicationInfo());
    }
}
