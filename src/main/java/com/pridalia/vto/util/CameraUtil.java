package com.pridalia.vto.util;

import android.hardware.Camera;

public class CameraUtil {

    private static final String TAG = CameraUtil.class.getSimpleName();

    /** GL renderers of devices whose front camera delivers its frames upside down. */
    private static final String[] FLIPPED_CAMERA_RENDERERS = {"Adreno (TM) 418", "Adreno (TM) 430"};

    /**
     * glRenderer must not be null; a renderer string with extra text around a listed name still
     * matches, since this is a substring test.
     */
    public static boolean shouldFlipCamera(String glRenderer) {
        for (String renderer : FLIPPED_CAMERA_RENDERERS) {
            if (glRenderer.contains(renderer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the first camera facing the given way (Camera.CameraInfo.CAMERA_FACING_*); null when
     * there is none or it cannot be opened.
     */
    public static Camera getCameraInstance(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Only the first camera with the wanted facing is tried; if it fails to open, later
        // cameras with the same facing are not tried.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    // Camera.open throws a RuntimeException when the camera is in use or access is
                    // refused.
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    VTOLogger.log(TAG, "Camera " + id + " could not be opened: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Opens the default (first back-facing) camera; null when there is none or it is in use.
     */
    public static Camera getCameraInstance() {
        try {
            return Camera.open();
        } catch (RuntimeException e) {
            VTOLogger.log(TAG, "Camera could not be opened: " + e.getMessage());
            return null;
        }
    }

    /**
     * camera must not be null, and the object must not be used after release.
     */
    public static void releaseCamera(Camera camera) {
        camera.release();
    }
}
