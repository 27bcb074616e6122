package com.pridalia.vto.opengl;

import android.opengl.GLES20;

import com.pridalia.vto.util.VTOLogger;

/**
 * Static helpers that call GLES20 directly, so the calling thread must have a current GL context.
 */
public class RDGLShaderHelper {
    private static final String TAG = "RDGLShaderHelper";

    /**
     * Compiles a shader of the given type (GLES20.GL_VERTEX_SHADER or GL_FRAGMENT_SHADER); returns
     * its handle, or 0 when it does not compile.
     */
    public static int compileShader(final int shaderType, final String shaderSource) {
        int shaderHandle = GLES20.glCreateShader(shaderType);
        // glCreateShader returns 0 on failure; the source is then skipped and 0 returned.
        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, shaderSource);
            GLES20.glCompileShader(shaderHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                // The log is read before deleting, since deleting the shader discards it.
                VTOLogger.log(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shaderHandle));
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }
        return shaderHandle;
    }

    /**
     * Links the two shaders into a program, binding attribute i of the list to location i;
     * returns the program, or 0 when it does not link.
     */
    public static int createAndLinkProgram(final int vertexShaderHandle, final int fragmentShaderHandle, final String[] attributes) {
        int programHandle = GLES20.glCreateProgram();
        if (programHandle != 0) {
            GLES20.glAttachShader(programHandle, vertexShaderHandle);
            GLES20.glAttachShader(programHandle, fragmentShaderHandle);

            // Bindings only take effect at link time, so they must come before glLinkProgram.
            for (int i = 0; i < attributes.length; i++) {
                GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
            }

            GLES20.glLinkProgram(programHandle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                VTOLogger.log(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(programHandle));
                // The failed program is deleted so its handle does not linger; callers only see 0.
                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }
        return programHandle;
    }
}
