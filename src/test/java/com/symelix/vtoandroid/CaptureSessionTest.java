package com.symelix.vtoandroid;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;

import com.symelix.vtoandroid.Activity.NewCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureSessionTest {

    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        long t = System.currentTimeMillis();
        NewCapture capture = Robolectric.buildActivity(NewCapture.class).setup().get();
        System.out.println("PROBE setup " + (System.currentTimeMillis() - t));
        System.out.println("PROBE frag " + capture.getSupportFragmentManager().getFragments());
        capture.findViewById(R.id.button_record).performClick();
        TestHost.waitFor("x", () -> false);
    }
}
