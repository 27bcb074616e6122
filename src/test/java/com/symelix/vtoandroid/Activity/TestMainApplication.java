package com.symelix.vtoandroid.Activity;

import android.Manifest;
import android.content.pm.ApplicationInfo;

import android.widget.ProgressBar;

import com.segment.analytics.Analytics;
import com.squareup.otto.Bus;
import com.symelix.vtoandroid.Utils.BusProvider;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's test twin of MainApplication (picked by its name): it grants the install-time
 * permissions of the manifest, as a device does on install, and hands out a copy of the
 * ApplicationInfo, as a device's process holds its own (Mixpanel writes into the flags it reads,
 * which under Robolectric would mark the package as not installed). Segment's clients and the app's
 * event bus live in statics that outlive Robolectric's per-test application: they start afresh, as in
 * a new process. AppCompat 23 inflates class-named drawables through the system class loader, which
 * under Robolectric holds the uninstrumented android-all: a first ProgressBar on this application's
 * resources caches the right class. The app itself runs as it is.
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            Field instances = Analytics.class.getDeclaredField("INSTANCES");
            // These are private statics of Segment's Analytics, read by name. If a library version
            // renames them, this throws, and the error is rethrown as IllegalStateException.
            instances.setAccessible(true);
            ((List<?>) instances.get(null)).clear();
            Field singleton = Analytics.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field bus = BusProvider.class.getDeclaredField("bus");
            bus.setAccessible(true);
            // A fresh Bus drops the subscribers that an earlier test's activities registered.
            bus.set(BusProvider.getInstance(), new Bus());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The permissions are granted before super.onCreate, so the app starts with them already
        // in place.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
        // This comes after super.onCreate, so the ProgressBar resolves its drawables with the app
        // fully set up.
        new ProgressBar(this);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        // The copy keeps Mixpanel's writes to the flags away from the ApplicationInfo that
        // Robolectric holds.
        return new ApplicationInfo(super.getApplicationInfo());
    }
}
