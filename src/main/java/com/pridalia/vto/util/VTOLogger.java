package com.pridalia.vto.util;

import android.opengl.GLES20;
import android.util.Log;

public class VTOLogger {

    public static void log(String tag, String message) {
        // Log refuses a null message, and callers pass exception messages that may be null.
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Drains and logs every pending error of the GL context current on this thread.
     */
    public static void printGLErrors() {
        int error;
        // glGetError returns one recorded flag per call, so the loop runs until all flags are
        // cleared. For example, GL_INVALID_ENUM logs as 0x500.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("VTOLogger", "GL error 0x" + Integer.toHexString(error));
        }
    }
}
