package com.symelix.vtoandroid.Activity;

import android.Manifest;
import android.content.pm.ApplicationInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's test twin of MainApplication (picked by its name): it grants the install-time
 * permissions of the manifest, as a device does on install, and hands out a copy of the
 * ApplicationInfo, as a device's process holds its own (Mixpanel writes into the flags it reads,
 * which under Robolectric would mark the package as not installed). The app itself runs as it is.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return new ApplicationInfo(super.getApplicationInfo());
    }
}
