/*
 * Detects a QR target and then pupils in camera frames, and writes the resulting scale data into a
 * session folder. The constructor copies detector assets to internal storage, builds a native QR
 * detector and a native pupil detector, and sets up a GL program that turns an RGB frame into a
 * packed one-channel texture. Each trackQR call, made with a current GL context, renders the frame
 * through that program into packedTexture and hands it to a single worker thread. That worker runs
 * QR fitting, then pupil finding, and on success writes scale.txt and a JPEG. The volatile flags
 * findingAndFitting and resultsWritten let the calling thread and the worker agree that only one
 * detection runs at a time and that tracking stops after the first success.
 */
package com.pridalia.vto.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.pridalia.vto.model.VTOSession;
import com.syviro.util.FileUtil;

import io.binocular.capturelibrary.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RDQRDetector {
    /**
     * Passed to writeScaleTxt as surveyPupilDistance, both after a successful detection and when
     * the QR step is skipped.
     */
    private static final int SURVEY_PUPIL_DISTANCE = 62;
    /**
     * Set on the calling thread before a detection is queued, and cleared by the worker when it
     * ends or by the rejection handler; while it is set, trackQR renders nothing new. It is
     * volatile because both threads read and write it.
     */
    private volatile boolean findingAndFitting = false;
    /**
     * Set by the worker after the files are written, which makes trackQR return false; reset()
     * clears it so detection can run again.
     */
    private volatile boolean resultsWritten = false;
    private int mPixelSizeUniformHandle;
    private int mTextureUniformHandle;
    /**
     * A 480x640 ALPHA_8 texture that the pack program renders into; the worker reads it through
     * getNativeTexture.
     */
    private RDMappedTexture packedTexture;
    /**
     * A direct buffer in native byte order holding the six x,y vertices of the full-screen quad,
     * as glVertexAttribPointer needs.
     */
    private ByteBuffer squareBuffer;
    private int packProgram;
    private IntBuffer frameBuffer = IntBuffer.allocate(1);
    /**
     * Space-separated numbers built by calculateDeviceInfo and passed to writeScaleTxt; it stays
     * empty until calculateDeviceInfo runs.
     */
    private String deviceMeasurements = "";

    /**
     * One thread and no queue: a SynchronousQueue hands a task only to an idle thread, so an
     * execute while a detection runs goes to the rejection handler.
     */
    private ThreadPoolExecutor poolExecutor;
    private VTOSession mSession;
    private long mNativePupilDetector;
    private long mNativeQRDetector;

    static {
        System.loadLibrary("mapped_texture");
    }

    public RDQRDetector(Context context, VTOSession session) {
        mSession = session;

        // The native detectors take file paths, so the bundled assets are first copied to internal
        // storage and the returned paths passed on.
        String eyeDetectorModelPath = FileUtil.copyAssetToInternalStorage(context, "detector/eyes.bin32");
        String relPathDetectorFile = FileUtil.copyAssetToInternalStorage(context, "detector/face.xml");
        mNativePupilDetector = createNativePupilDetector(relPathDetectorFile, eyeDetectorModelPath);

        String relPathQRFile = FileUtil.copyAssetToInternalStorage(context, "detector/qrcodehigh.pts");

        // The reference image is decoded at its stored pixel size with no density scaling, then
        // copied to ARGB_8888 for the native QR detector.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        opts.inScreenDensity = 1;
        opts.inTargetDensity = 1;
        Bitmap qrBitmap = BitmapFactory.decodeResource(context.getResources(), R.raw.qrcodehigh, opts).copy(Bitmap.Config.ARGB_8888, false);

        mNativeQRDetector = createNativeQRDetector(qrBitmap, relPathQRFile);

        // Creates GL objects, so the constructor needs a current GL context on its thread.
        loadGL();

        poolExecutor = new ThreadPoolExecutor(1, // core
                1, // max
                5, // keepAlive
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        // Reached when a task is submitted while the worker is busy; clearing the flag lets a
        // later trackQR try again.
        poolExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                Log.e("RDQRDetector", "rejectedExecution with count " + e.getActiveCount());
                findingAndFitting = false;
            }
        });
    }

    public void unloadGL() {
        // A detection still running reads the packed texture and the QR detector, so it finishes
        // before they are released; the worker thread ends with it. The pupil detector stays, as a
        // template matcher's fit may still be using it.
        poolExecutor.shutdown();
        try {
            poolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The null check makes a second call skip the GL deletes and the native delete.
        if (packedTexture != null) {
            packedTexture.tearDown();
            packedTexture = null;
            GLES20.glDeleteProgram(packProgram);
            packProgram = 0;
            GLES20.glDeleteFramebuffers(1, frameBuffer);
            deleteNativeQRDetector(mNativeQRDetector);
            mNativeQRDetector = 0;
        }
    }

    private void loadGL() {
        // Size of the packed output; 1/pictureWidth becomes the sampling step in pixelSize.
        int pictureWidth = 480;
        int pictureHeight = 640;
        packedTexture = new RDMappedTexture(pictureWidth, pictureHeight, Bitmap.Config.ALPHA_8);
        // one-channel texture

        // vertex shader
        final String vertexShaderSource =
                "attribute vec2   position;" +
                        "uniform vec2 pixelSize;" +
                        "varying  vec2  coord0;" +
                        "varying  vec2  coord1;" +
                        "varying  vec2  coord2;" +
                        "varying  vec2  coord3;" +
                        "void main()" +
                        "{" +
                        "vec2 coordCenter = vec2(position.y, 1.0 - position.x);" +
                        "coord0 = coordCenter - pixelSize * 1.5;" +
                        "coord1 = coordCenter - pixelSize * 0.5;" +
                        "coord2 = coordCenter + pixelSize * 0.5;" +
                        "coord3 = coordCenter + pixelSize * 1.5;" +
                        "gl_Position = vec4(position * 2.0 - 1.0, 0.0, 1.0);" +
                        "}";

        // fragment shader
        final String fragmentShaderSource =
                "uniform highp sampler2D imageTexture;" +
                        "varying highp vec2  coord0;" +
                        "varying highp vec2  coord1;" +
                        "varying highp vec2  coord2;" +
                        "varying highp vec2  coord3;" +
                        "const highp vec3 grayVec = vec3(0.299, 0.587, 0.114);" +
                        "void main()" +
                        "{" +
                        "mediump float grayR =  dot( texture2D( imageTexture,  coord0).rgb, grayVec);" +
                        "mediump float grayG =  dot( texture2D( imageTexture,  coord1).rgb, grayVec);" +
                        "mediump float grayB =  dot( texture2D( imageTexture,  coord2).rgb, grayVec);" +
                        "mediump float grayA =  dot( texture2D( imageTexture,  coord3).rgb, grayVec);" +
                        "gl_FragColor = vec4(grayR,grayG,grayB,grayA);" +
                        "}";

        int vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        int fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

        final String[] attributes = new String[]{"position"};
        packProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, attributes);

        GLES20.glUseProgram(packProgram);
        mTextureUniformHandle = GLES20.glGetUniformLocation(packProgram, "imageTexture");
        mPixelSizeUniformHandle = GLES20.glGetUniformLocation(packProgram, "pixelSize");
        GLES20.glUniform1i(mTextureUniformHandle, 0); // image texture
        // The step is only in the second texture coordinate, 1/480, so coord0 to coord3 lie at
        // -1.5, -0.5, +0.5 and +1.5 steps from the centre, which is the input coordinate rotated
        // as (y, 1-x). The fragment shader stores the luminance of these four samples, weighted
        // 0.299/0.587/0.114, in R, G, B and A.
        GLES20.glUniform2f(mPixelSizeUniformHandle, 0, 1.0f / (float) pictureWidth);

        // Generated once here and reused by every trackQR; deleted in unloadGL.
        GLES20.glGenFramebuffers(1, frameBuffer);

        // Two triangles covering the unit square in 0..1 coordinates; the vertex shader maps them
        // to clip space with position * 2 - 1, so (0,0) becomes (-1,-1) and (1,1) stays (1,1).
        final float[] squareVertices = {
                // flip
                0f, 1f, 1f, 1f, 1f, 0f,

                0f, 1f, 1f, 0f, 0f, 0f
        };
        squareBuffer = ByteBuffer.allocateDirect(squareVertices.length * 4);
        squareBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer positionAsFloatBuffer = squareBuffer.asFloatBuffer();
        // The float view shares squareBuffer's bytes, and absolute puts move no position, so
        // glVertexAttribPointer later reads from the first vertex.
        for (int i = 0; i < squareVertices.length; i++) {
            positionAsFloatBuffer.put(i, squareVertices[i]);
        }
    }

    /**
     * Exposed for use by other code; unloadGL does not delete this detector.
     */
    public long getNativePupilDetector() {
        return mNativePupilDetector;
    }

    /**
     * Clears resultsWritten so trackQR starts detecting again, and resets both native detectors.
     */
    public void reset() {
        resultsWritten = false;
        reset(mNativeQRDetector, mNativePupilDetector);
    }

    /**
     * Both native detectors are reset after the focal length changes.
     */
    public void setFocalLength(float focalLength) {
        setFocalLength(mNativeQRDetector, focalLength);
        reset(mNativeQRDetector, mNativePupilDetector);
    }

    public void calculateDeviceInfo(View view, DisplayMetrics metrics) {
        int[] loc = new int[2];

        // Converts view pixels to millimetres, 25.4 mm per inch over the horizontal dpi; for
        // example, an xdpi of 400 gives 0.0635 mm per pixel.
        float mmPerPixel = 25.4f / metrics.xdpi;
        float magicQRSize = 287;
        float magicPointWidth = 182;
        float magicPointOffset = 52;
        int bezelWidthMM = 15;
        int bezelHeightMM = 15;
        int deviceThicknessMM = 12;
        float screenWidthMM;
        float screenHeightMM;

        float imageWidthMM = mmPerPixel * view.getWidth();
        screenWidthMM = imageWidthMM;
        screenHeightMM = imageWidthMM;
        // The QR width and point offset scale with the view width by the fixed ratios 182/287 and
        // 52/287; a width of 1080 at 0.0635 mm per pixel gives 68.58 mm, so qrWidthMM is about
        // 43.49 and pointOffsetMM about 12.43.
        float qrWidthMM = magicPointWidth * imageWidthMM / magicQRSize;
        float pointOffsetMM = magicPointOffset * imageWidthMM / magicQRSize;
        float xpos = loc[0] * mmPerPixel + bezelWidthMM + pointOffsetMM;
        float ypos = loc[1] * mmPerPixel + bezelHeightMM + pointOffsetMM;

        // Builds six space-separated values in this order: width plus 30, height plus 30,
        // thickness, x, y and QR width; with the numbers above the string starts with about "98.58
        // 98.58 12 ".
        deviceMeasurements = "";
        deviceMeasurements += (30 + screenWidthMM) + " ";
        deviceMeasurements += (30 + screenHeightMM) + " ";
        deviceMeasurements += deviceThicknessMM + " ";
        deviceMeasurements += xpos + " ";
        deviceMeasurements += ypos + " ";
        deviceMeasurements += qrWidthMM;
    }

    public boolean isTracking() {
        return isTracking(mNativeQRDetector);
    }

    /**
     * Binds packedTexture to GL_TEXTURE_2D on the active unit; it holds the last frame rendered by
     * trackQR.
     */
    public void bindResultTexture() {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, packedTexture.getTexName());
    }

    /**
     * Returns true while results are still wanted and false once the worker has written them; a
     * call made while a detection is running renders nothing and still returns true.
     */
    public boolean trackQR(RDMappedTexture texture) {
        boolean keepGoing = true;

        if (!resultsWritten) {
            keepGoing = true;
            if (!findingAndFitting) {
                // Set before any GL work, so the flag covers both the render and the queued task.
                findingAndFitting = true;
                // draw square onto packedTexture
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.get(0));
                // The render is bracketed by unlock and lock on packedTexture, and the worker is
                // queued only after lock returns.
                packedTexture.unlock();
                packedTexture.makeCurrent();

                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDisable(GLES20.GL_CULL_FACE);

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                // bind the input texture to texture 0
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexName());

                GLES20.glUseProgram(packProgram);
                // Attribute 0 reads two tightly packed floats per vertex from the quad buffer.
                GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT,
                        false, 0, squareBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3 * 2);

                packedTexture.lock();

                // Read here, so the task writes to the folder that was set when it was queued.
                final String folderPath = mSession.folderPath;

                // Restores the default framebuffer before the texture is handed to the worker.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Pupils are searched only after the QR fit succeeds, and files are
                        // written only when both succeed; on a failure the flag is cleared and the
                        // next trackQR tries again with a fresh frame.
                        if (findAndFit(packedTexture.getNativeTexture(), mNativeQRDetector)) {
                            if (findPupils(packedTexture.getNativeTexture(), mNativePupilDetector)) {
                                writeScaleTxt(mNativeQRDetector, mNativePupilDetector, folderPath + "/scale.txt", SURVEY_PUPIL_DISTANCE, deviceMeasurements);
                                packedTexture.saveAsJpeg(folderPath + "/qrImage.jpg", 80);

                                // Set only after both files are written, so trackQR stops only
                                // once they exist.
                                resultsWritten = true;
                            }
                        }
                        findingAndFitting = false;
                    }
                });
            }
        } else {
            keepGoing = false;
        }
        return keepGoing;
    }

    /**
     * Passes 0 in place of both native detector pointers, together with the survey pupil distance
     * and the device measurements.
     */
    public void writeScaleToSkipQR() {
        String folderPath = mSession.folderPath;
        writeScaleTxt(0, 0, folderPath + "/scale.txt", SURVEY_PUPIL_DISTANCE, deviceMeasurements);
    }

    /**
     * These methods come from the mapped_texture library loaded in the static block; they take the
     * long handles returned by the create methods.
     */
    private native long createNativeQRDetector(Bitmap bitmapImage, String qrPointsPath);

    private native void deleteNativeQRDetector(long nativePointer);

    private native boolean isTracking(long nativePointer);

    private native boolean findAndFit(long textureName, long nativePointer);

    private native boolean findPupils(long textureName, long nativePointer);

    private native void reset(long nativePointer, long nativePointer_pupil);

    private native void setFocalLength(long nativePointer, float focalLength);

    private native void writeScaleTxt(long nativePointer, long nativePointer_pupil, String relScaleFilePath,
                                      int surveyPupilDistance, String deviceInfo);

    private native long createNativePupilDetector(String detectorPath, String eyesPath);

    private native void deleteNativePupilDetector(long nativePointerPupil);
}
