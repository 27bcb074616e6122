/*
 * Loads one captured try-on session from a directory and turns it into GPU state for drawing a
 * morphed head mesh over 15 video frames. JPEG frames become textures; a binary result file
 * supplies per-pose head and glasses matrices, shape coefficients and scale; and bundled mesh
 * files are blended by those coefficients into one vertex buffer. run() performs the loading on a
 * background thread in a fixed order (frames, session parse, mesh, projection, shader, depth
 * maps), posting sessionLoaded to the renderer's handler after the frames and again at the end.
 * The resulting matrices feed renderHead and the glasses, ear and screen-space helpers. Per-ear
 * placement is kept in a JSON file inside the session directory, filled by native earlobe
 * detection when absent and rewritten whenever an ear is placed from a screen-space point.
 */
package com.pridalia.vto.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.util.JSONSerializer;
import com.pridalia.vto.util.RawResourceReader;
import com.pridalia.vto.util.ThreadUtil;
import com.pridalia.vto.util.VTOLogger;
import com.syviro.util.FileUtil;

import io.binocular.capturelibrary.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.StringTokenizer;

/**
 * Extends RDGLAsset and is executed as a Runnable through the overridden run(); the most recently
 * constructed instance is also reachable statically.
 */
public class VTOGLSession extends RDGLAsset {
    /**
     * Appended to mPath by plain string concatenation, so mPath is expected without a trailing
     * separator.
     */
    private static final String EAR_ADJUST_FILE = "/ear_adjustments.json";
    /**
     * Key order fixes the array positions: indices 0-3 are the left then right 2D adjustments, and
     * 4-9 the left then right 3D translations, matching the assignments in readEarAdjustments.
     */
    private static final String[] READ_EAR_ADJUST_KEYS = {"LeftX", "LeftY", "RightX", "RightY", "translateLeftX", "translateLeftY", "translateLeftZ", "translateRightX", "translateRightY", "translateRightZ"};
    /**
     * Must keep the same order as READ_EAR_ADJUST_KEYS, because a file written with these keys is
     * read back purely by position.
     */
    private static final String[] WRITE_EAR_ADJUST_KEYS = {"LeftX", "LeftY", "RightX", "RightY", "translateLeftX", "translateLeftY", "translateLeftZ", "translateRightX", "translateRightY", "translateRightZ"};
    /**
     * Set by every constructor call, so getCurrentVTOGLSession returns the last constructed
     * session, whether or not it has finished loading.
     */
    private static VTOGLSession instance;
    /**
     * Glasses width subtracted from the scaled ear distance in getTaper; package-visible and not
     * final, so other classes in the package can change it.
     */
    static float ksGlassesWidth = 130;
    // Data loaded directly from session
    private float[] headTransforms;
    /**
     * One 4x4 matrix per glasses pose, 16 floats each, stored row-major like headTransforms and
     * transposed on every read.
     */
    private float[] glassesTransforms;
    /**
     * Principal component weights from the session file; loadVBO applies coefficients[k] to
     * head/base_k.vtx, so the array length decides how many base files are opened.
     */
    private float[] coefficients;
    /**
     * Session scale, replaced by 1 when the file stores 0 and possibly replaced again by the
     * survey-derived scale in loadVBO.
     */
    public float headScale;
    /**
     * First read from the session file, then overwritten in loadVBO by the distance between two
     * fixed mesh vertices; getTaper sees the mesh value.
     */
    private float earDistance;
    /**
     * Also read from the file and then recomputed in loadVBO from the weighted eye points; the
     * recomputed value divides the survey distance.
     */
    private float pupilDistanceHeadSpace;
    /**
     * Weighted eye points in head space, computed in loadVBO.
     */
    private float[] leftEye;
    private float[] rightEye;
    // Session raw data
    private byte[] rawSession = null;
    private short[] shapes;
    // View and projection matrices for the entire view
    private float[] mViewMatrix = new float[16];
    /**
     * Filled by createProjectionMatrix; the matching view matrix is set at the end of loadSession.
     */
    private float[] mProjectionMatrix = new float[16];
    // Session info / status flags
    private boolean tearingDown = false;
    /**
     * Set only at the end of run() once every loading step has completed; stripCenter uses it to
     * decide whether the matrices are usable.
     */
    private boolean loaded;
    /**
     * True once loadSessionFrames has uploaded the frames, which happens before the session file
     * is even waited for.
     */
    private boolean framesLoaded;
    private String mPath;
    /**
     * Last field of the session file; it sets the vertical field of view in
     * createProjectionMatrix.
     */
    private float focalLength;
    // Bounding box of all the nose facial landmarks;
    public RDBox mNoseBox = new RDBox();
    // Bounding box of all the shadow only landmarks;
    public RDBox mShadowBox = new RDBox();
    // Bounding box of the entire mask
    public RDBox mMaskBox = new RDBox();
    // Head GL program and its handles
    private int mHeadProgram;
    /**
     * Attribute and uniform locations are looked up once in loadProgram, at the same time
     * mHeadProgram is created.
     */
    private int mPositionHandleHead;
    private int mTextureCoordinateHandleHead;
    private int mMVPMatrixHandleHead;
    private int mCropMatrixHandleHead;
    private int mShadowUniformHandleHead;
    private int mColorUniformHandleHead;
    private int mMaskUniformHandleHead;
    private int mBlueUniformHandleHead;
    private int mShowMaskUniformHandleHead;
    private int mAnimationInfoUniformHandleHead;
    private int mNoseOffsetUniformHandleHead;
    private int mEarOffsetUniformHandleHead;
    private int mScaleValueUniformHandleHead;
    private int mHeadAngleUniformHandleHead;
    private int mRenderDepthUniformHandleHead;

    // Video frames
    private int [] mVideoTextures = null;
    // Uv textures
    IntBuffer uvDepthTextures = null;

    /**
     * Per-pose bounding rect of the shadow box under the projected head matrix, filled by
     * createDepthMaps; the entries are null until then, so maskCrop needs createDepthMaps to have
     * run.
     */
    RDRect uvDepthTextureRects[] = new RDRect[15];

    /**
     * Two buffer names: [0] holds the interleaved vertex data and [1] the index data together with
     * its 12-byte count header.
     */
    private int mBufferHandle[] = null;

    //Vertex and Index counts
    @SuppressWarnings("CanBeFinal")
    private int mNoseIndexCount = 0;
    @SuppressWarnings("CanBeFinal")
    public int mShadowIndexCount = 0;
    /**
     * The three index counts come from the ints at the start of head_indices.vtx, in the order
     * nose, shadow, total.
     */
    @SuppressWarnings("CanBeFinal")
    public int mIndexCount = 0;
    /**
     * First read from head.vtx, then overwritten by the count in head_uv.vtx, which decides how
     * many vertices are read from both files.
     */
    private int mVertCount = 0;
    @SuppressWarnings("CanBeFinal")
    private int mShadowVertCount = 0;
    @SuppressWarnings("CanBeFinal")
    private int mNoseVertCount = 0;

    /**
     * Head-space ear positions: first set from fixed mesh vertices in loadVBO, then replaced by
     * the JSON file's values or by native detection.
     */
    public float[] earTranslateR = new float[] {0, 0, 0};
    public float[] earTranslateL = new float[] {0, 0, 0};

    /**
     * 2D offsets applied after the view matrix in the ear model matrices; zeroed at the start of
     * each readEarAdjustments.
     */
    public float[] earAdjustR = new float[] {0, 0};
    public float[] earAdjustL = new float[] {0, 0};

    /**
     * Ear yaw angles in degrees, derived in loadVBO from two mesh vertices per ear.
     */
    private float earRotateR;
    private float earRotateL;

    // Z offset of ears
    public float earZ;

    public VTOGLSession() {
        instance = this;
    }

    public static VTOGLSession getCurrentVTOGLSession(){
        return instance;
    }

    /**
     * Resets the status flags before any load starts. A null or empty path skips loading and calls
     * tearDown on the calling thread; its GL deletions only take effect where the GL context is
     * current.
     */
    public void setSessionPath(String sessionPath){
        mPath = sessionPath;

        super.priority = 5;
        tearingDown = false;
        framesLoaded = false;
        loaded = false;

        if (sessionPath == null || sessionPath.length() == 0){
            tearDown();
        } else {
            // Runs run() on a new thread; tearingDown was cleared above, so an earlier teardown
            // request does not abort this load's wait loop.
            ThreadUtil.performOnNewBackgroundThread(this);
        }
    }

    public String getPath () {
        return mPath;
    }

    /**
     * Marks the session as tearing down, which also ends loadSession's wait loop, then deletes the
     * 15 frame textures, 4 depth textures and 2 buffers when present. Nulling the fields lets a
     * later load generate fresh names. glFinish blocks until the GL driver has processed the
     * deletions.
     */
    private void tearDown(){
        tearingDown = true;
        framesLoaded = false;
        loaded = false;
        if (mVideoTextures != null){
            GLES20.glDeleteTextures(15, mVideoTextures, 0);
            mVideoTextures = null;
        }
        if (uvDepthTextures != null){
            GLES20.glDeleteTextures(4, uvDepthTextures);
            uvDepthTextures = null;
        }
        if (mBufferHandle != null){
            GLES20.glDeleteBuffers(2, mBufferHandle, 0);
            mBufferHandle = null;
        }
        GLES20.glFinish();
        VTOLogger.log("VTOGLSession", "teardown");
    }

    // Native earlobe detection
    public void createEarAdjustments() {
        // The native detector takes file paths, so both model assets are first copied to internal
        // storage and removed again once detection returns. The first six result floats are taken
        // as left x, y, z then right x, y, z, replacing earTranslateL and earTranslateR; the 2D
        // adjustments are untouched.
        Context context = VTOContextProvider.getContext();
        String mm3dStr = FileUtil.copyAssetToInternalStorage(context, "detector/mm3d.bin");
        String detectorStr = FileUtil.copyAssetToInternalStorage(context, "detector/earlobe_detector.bin");
        float[] earlobePoints = detectEarlobes(mPath, mm3dStr, detectorStr);
        earTranslateL[0] = earlobePoints[0];
        earTranslateL[1] = earlobePoints[1];
        earTranslateL[2] = earlobePoints[2];
        earTranslateR[0] = earlobePoints[3];
        earTranslateR[1] = earlobePoints[4];
        earTranslateR[2] = earlobePoints[5];
        // Both temporary copies are removed; the results of File.delete are ignored.
        File mm3dFile = new File(mm3dStr);
        mm3dFile.delete();
        File detectorFile = new File(detectorStr);
        detectorFile.delete();
    }

    /**
     * Called at the end of loadVBO, after earTranslate has been set from mesh vertices. The
     * adjustments are zeroed first, so any failure leaves them at zero while the translations keep
     * their mesh or detected values. A missing file triggers native detection followed by a write,
     * so later loads read the stored values instead of detecting again.
     */
    private void readEarAdjustments(){
        File targetfile = new File(mPath + EAR_ADJUST_FILE);
        earAdjustL[0] = 0;
        earAdjustL[1] = 0;
        earAdjustR[0] = 0;
        earAdjustR[1] = 0;
        if (!targetfile.exists()) {
            VTOLogger.log("VTOGLSession", "Failed to find file");
            createEarAdjustments();
            writeEarAdjustments();
        } else {
            try {
                BufferedReader inputStream = new BufferedReader(new FileReader(targetfile));
                // Only the first line of the file is parsed, so the serialized object has to sit
                // on that line.
                String jsonString = inputStream.readLine();
                inputStream.close();
                float[] readEarAdjustments = JSONSerializer.floatArrayDeserializer(READ_EAR_ADJUST_KEYS, jsonString);
                // A file written by writeEarAdjustments yields ten values and takes the second
                // branch, restoring adjustments and translations; the first branch keeps the
                // translations already set by loadVBO.
                if (readEarAdjustments.length < 5) {
                    // Short files only hold the ear adjustments, keep the current translations
                    earAdjustL[0] = readEarAdjustments[0];
                    earAdjustL[1] = readEarAdjustments[1];
                    earAdjustR[0] = readEarAdjustments[2];
                    earAdjustR[1] = readEarAdjustments[3];
                } else {
                    earAdjustL[0] = readEarAdjustments[0];
                    earAdjustL[1] = readEarAdjustments[1];
                    earAdjustR[0] = readEarAdjustments[2];
                    earAdjustR[1] = readEarAdjustments[3];
                    earTranslateL[0] = readEarAdjustments[4];
                    earTranslateL[1] = readEarAdjustments[5];
                    earTranslateL[2] = readEarAdjustments[6];
                    earTranslateR[0] = readEarAdjustments[7];
                    earTranslateR[1] = readEarAdjustments[8];
                    earTranslateR[2] = readEarAdjustments[9];
                }
            } catch (Exception e) {
                // Any read, parse or indexing error is only logged; values assigned before the
                // error keep their new contents.
                VTOLogger.log("VTOGLSession", "readEarAdjustments read failed");
            }
        }
    }

    /**
     * Serializes the four adjustment values and six translation values in WRITE_EAR_ADJUST_KEYS
     * order and replaces the file's contents; called after native detection and after each
     * screen-space ear placement.
     */
    public void writeEarAdjustments(){
        File targetFile = new File(mPath + EAR_ADJUST_FILE);

        // Creation failure is only logged; the write below then fails, and that is logged too.
        if (!targetFile.exists()) {
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                VTOLogger.log("VTOGLSession", "Failed to create file");
            }
        }

        try {
            String storeString = JSONSerializer.floatArraySerializer(WRITE_EAR_ADJUST_KEYS,
                    new float[] {
                            earAdjustL[0],
                            earAdjustL[1],
                            earAdjustR[0],
                            earAdjustR[1],
                            earTranslateL[0],
                            earTranslateL[1],
                            earTranslateL[2],
                            earTranslateR[0],
                            earTranslateR[1],
                            earTranslateR[2]
                    });
            // A null serialization result skips the write and leaves any existing file as it was.
            if (storeString != null) {
                BufferedWriter outputStream = new BufferedWriter(new FileWriter(targetFile));
                // Closing in finally releases the file handle even when write throws; the outer
                // catch then logs the failure.
                try {
                    outputStream.write(storeString);
                } finally {
                    outputStream.close();
                }
            }
        } catch (Exception e){
            VTOLogger.log("VTOGLSession", "writeEarAdjustments write failed");
        }
    }

    /**
     * Texture names are generated once and reused on reloads. Frame i comes from
     * resultFrame<i>.jpg in the session directory, falling back to an asset with the same relative
     * path when the file is missing. A frame that fails to decode leaves its texture name without
     * image data, but framesLoaded is set regardless.
     */
    private void loadSessionFrames(){
        // Load video frames
        if (mVideoTextures == null){
            mVideoTextures = new int[15];
            GLES20.glGenTextures(15, mVideoTextures, 0);
        }
        for (int i = 0; i < 15; i++){

            InputStream is;
            try
            {
                is = new FileInputStream(mPath + "/resultFrame"+i+".jpg");
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
                is = RawResourceReader.inputStreamFromAssets(VTOContextProvider.getContext(), mPath + "/resultFrame"+i+".jpg");
            }

            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap != null){
                RDGLTexture.loadBitmap(bitmap, mVideoTextures[i]);
                // And let go of the data we aren't using anymore
                bitmap.recycle();
            }
        }
        framesLoaded = true;
    }

    /**
     * All GL work below sits between RDEGLContext.beginSharedContext and endSharedContext. The
     * step order matters: loadSession supplies the coefficients and focal length, loadVBO supplies
     * the mask and shadow boxes, createProjectionMatrix needs the mask box, and createDepthMaps
     * needs both the projection matrix and the compiled program.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

        RDEGLContext sharedContext = RDEGLContext.beginSharedContext();

                // Frames are uploaded before the session file is read, so the renderer can be
                // notified and use them while loadSession may still be waiting for result.ipad.
                loadSessionFrames();

        final VTOGLSession loadedSession = this;
        // First notification, posted to the render thread while loaded is still false; the second
        // post below follows the full load.
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                VTORenderer.sharedRenderer().sessionLoaded(loadedSession);
            }
        });

        // loadSession returns false only when a teardown was requested while it waited for the
        // file; loaded then stays false, and the later post performs the teardown on the render
        // thread.
        if(loadSession()) {
                    loadVBO();
                    createProjectionMatrix();
                    loadProgram();
                    createDepthMaps();
                        loaded = true;
                    }

        // Unbind everything used while loading on the shared context
        for (int i=0; i<8; i++){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        // createDepthMaps leaves the head program in use; it is cleared here with the buffer and
        // framebuffer bindings before the shared context ends.
        GLES20.glUseProgram(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        RDEGLContext.endSharedContext(sharedContext);

        // Runs on the render thread, so a teardown requested during loading deletes the GL objects
        // there; otherwise the renderer is notified again, now with loaded set if every step
        // completed.
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                if (tearingDown){
                    tearDown();
                } else {
                    VTORenderer.sharedRenderer().sessionLoaded(loadedSession);
                }
            }
        });
    }

    public boolean isLoaded(){
        return loaded;
    }

    public boolean areFramesLoaded(){
                return framesLoaded;
    }

    /**
     * Draws the head mesh for pose renderIndex (0-14) with that pose's video frame on unit 0,
     * front faces culled and depth testing enabled. indexCount decides how much of the index
     * buffer is drawn; createDepthMaps passes mIndexCount or mNoseIndexCount. The program stays
     * active and depth testing stays on afterwards. The call ends by binding the pose's depth
     * texture to unit 6, the unit loadProgram assigns to the wireMap sampler.
     */
    public void renderHead(int renderIndex, int noseOffset, float earOffset, int indexCount, int showMask, float[] animationInfo, float[] cropMatrix){

        GLES20.glUseProgram(mHeadProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, videoFrame(renderIndex));

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);

        float[] mvpMatrix = projectedHeadMatrix(renderIndex);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandleHead, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mCropMatrixHandleHead, 1, false, cropMatrix, 0);

        // Scale the nose offset down for the shader
        float newNoseOffset = (float)noseOffset / 20.0f * .1f;
        // Example: noseOffset 20 gives 20 / 20 * 0.1 = 0.1, and 0 gives 0.
        GLES20.glUniform1f(mNoseOffsetUniformHandleHead, newNoseOffset);
        GLES20.glUniform1i(mShowMaskUniformHandleHead, showMask);

        GLES20.glUniform2f(mAnimationInfoUniformHandleHead, animationInfo[0], animationInfo[1]);

        // Map the ear offset linearly around 10 for the shader
        float newEarOffset = (earOffset-10.0f) / 21.0f * -0.09f + .02f;

        // Examples: earOffset 10 gives 0.02, 31 gives 1 * -0.09 + 0.02 = -0.07, and the 0 passed
        // by createDepthMaps gives about 0.063.
        GLES20.glUniform1f(mEarOffsetUniformHandleHead, newEarOffset);

        // Slightly enlarge the model
        GLES20.glUniform1f(mScaleValueUniformHandleHead, 1.04f);

        // Head angle is 0 for the center frame and 1 for the outermost frames
        float newHeadAngle = Math.abs(renderIndex - 7) / 7.0f;
        // Examples: index 7 gives 0, indices 0 and 14 give 1, and index 3 gives 4 / 7 ≈ 0.571.
        GLES20.glUniform1f(mHeadAngleUniformHandleHead, newHeadAngle);

        GLES20.glEnableVertexAttribArray(mPositionHandleHead);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandleHead);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);

        // A 20-byte stride matches the five floats per vertex built in loadVBO: position at byte 0
        // and uv at byte 12.
        GLES20.glVertexAttribPointer(mPositionHandleHead, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandleHead, 2, GLES20.GL_FLOAT, false, 20, 12);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBufferHandle[1]);

        // Draw the indices, skipping the 12-byte count header of the index buffer
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 12);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // Bind the depth texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        // Four poses share one depth texture, one per color channel. For example, renderIndex 9
        // uses texture 9 / 4 = 2, whose green channel createDepthMaps filled for that pose.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvDepthTextures.get(renderIndex / 4));
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    }

    /**
     * Compiles and links the head shaders only while mHeadProgram is 0, binding the attribute
     * names position and uv at link time, then caches every location. The sampler units below are
     * set again on each call.
     */
    private void loadProgram(){
        if (mHeadProgram == 0){
            final String vertexShader = RawResourceReader.readTextFileFromRawResource(VTOContextProvider.getContext(), R.raw.head_vert);
            final String fragmentShader = RawResourceReader.readTextFileFromRawResource(VTOContextProvider.getContext(), R.raw.head_frag);

            final int vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            final int fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

            mHeadProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[] {"position", "uv"});
            // Use the program
            GLES20.glUseProgram(mHeadProgram);

            mPositionHandleHead = GLES20.glGetAttribLocation(mHeadProgram, "position");
            mTextureCoordinateHandleHead = GLES20.glGetAttribLocation(mHeadProgram, "uv");
            mShadowUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "shadowMap");
            mColorUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "colorMap");
            mMaskUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "wireMap");
            mBlueUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "blueMap");
            mShowMaskUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "showMask");
            mAnimationInfoUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "animationInfo");
            mMVPMatrixHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "modelViewProjectionMatrix");
            mCropMatrixHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "cropMatrix");
            mNoseOffsetUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "noseOffset");
            mEarOffsetUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "earOffset");
            mScaleValueUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "scaleValue");
            mHeadAngleUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "headAngle");
            mRenderDepthUniformHandleHead = GLES20.glGetUniformLocation(mHeadProgram, "renderDepth");
        }
        // Bind the sampler uniforms to their texture units
        GLES20.glUseProgram(mHeadProgram);

        // Unit 0 receives the video frame in renderHead and unit 6 the depth texture; units 4 and
        // 5 are not bound anywhere in this class.
        GLES20.glUniform1i(mColorUniformHandleHead, 0);
        GLES20.glUniform1i(mShadowUniformHandleHead, 4);
        GLES20.glUniform1i(mMaskUniformHandleHead, 6);
        GLES20.glUniform1i(mBlueUniformHandleHead, 5);
    }

    /**
     * Renders the head depth of each of the 15 poses into one channel of four 512x512 RGBA
     * textures, through an offscreen framebuffer with a 16-bit depth renderbuffer. Each pose's
     * viewport is stretched so that its shadow-box rect fills the texture, and that rect is stored
     * for maskCrop. The framebuffer and renderbuffer are deleted at the end, while the four
     * textures remain until tearDown.
     */
    private void createDepthMaps(){
        // Do some debugging first
        VTOLogger.printGLErrors();

        if (uvDepthTextures == null){
            uvDepthTextures = IntBuffer.allocate(4);
            GLES20.glGenTextures(4, uvDepthTextures);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);

        // Reference viewport size; each per-pose viewport below is scaled from it.
        float width = 960;
        float height = 1280;

        IntBuffer frameBuffers = IntBuffer.allocate(1);
        GLES20.glGenFramebuffers(1, frameBuffers);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers.get(0));
        GLES20.glViewport(0, 0, (int)width, (int)height);

        // With a white clear, a channel that no pose writes keeps 1.0; the alpha channel of
        // texture 3 stays that way because index 15 is skipped.
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

        // Create the depth render buffer to go with the color texture
        IntBuffer renderBuffers = IntBuffer.allocate(1);
        GLES20.glGenRenderbuffers(1, renderBuffers);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffers.get(0));
        // Storage is recreated whenever the texture size changes
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffers.get(0));


        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Render the depth texture into 4 chunks
        // 0 gets 0, 1, 2, 3
        // 1 gets 4, 5, 6, 7
        // 2 gets 8, 9, 10, 11
        // 3 gets 12, 13, 14
        RDSize textureSizes[] = new RDSize[4];
        // All four sizes are equal, so renderbuffer storage is allocated only once, during the
        // first pass.
        textureSizes[0] = new RDSize(512, 512);
        textureSizes[1] = new RDSize(512, 512);
        textureSizes[2] = new RDSize(512, 512);
        textureSizes[3] = new RDSize(512, 512);

        // Bounding rect of the shadow box for each of the 15 poses
        for (int i = 0; i < 15; i++) {
            float[] poseMatrix = projectedHeadMatrix(i);
            // These rects come from projectedHeadMatrix, so they depend on the projection built by
            // createProjectionMatrix, which run() calls earlier.
            uvDepthTextureRects[i] = RDRect.boundingRect(poseMatrix, mShadowBox);
        }

        // Set scaling to be 1
        float [] crop = new float[16];
        Matrix.setIdentityM(crop, 0);

        // Load the head shader
        GLES20.glUseProgram(mHeadProgram);
        // Starts at 0x0, so the first texture always triggers storage allocation.
        RDSize currentRenderBufferSize = new RDSize(0, 0);
        for (int j = 0; j < 4; j++) {
            // Create the depth buffer
            final RDSize textureSize = textureSizes[j];
            final int uvDepthTexture = uvDepthTextures.get(j);

            // Bind the depth texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvDepthTexture);

            //Repeat pixels at boundaries
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Perform linear interpolation (blending) when sampling the texture
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Create the image for the depth texture
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, (int)textureSize.width, (int)textureSize.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            // Bind the depth buffer
            if (!currentRenderBufferSize.equals(textureSize)){
                VTOLogger.log("VTOGLSession", "Create Depth Renderbuffer Storage " + textureSize.width + " " + textureSize.height);
                VTOLogger.printGLErrors();
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffers.get(0));
                boolean success = false;
                while (!success) {
                    try {
                        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, (int) textureSize.width, (int) textureSize.height);
                        currentRenderBufferSize = textureSize;
                        success = true;
                    } catch (Exception e) {
                        VTOLogger.log("VTOGLSession", "glRenderbufferStorage exception");
                        e.printStackTrace();
                        success = false;
                    }
                }
            }

            GLES20.glFlush();

            // Link color texture to framebuffer color attachment 0
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, uvDepthTexture, 0);

            // Clear it
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // Check for errors
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            // An incomplete framebuffer is only logged; the render passes below still run.
            if(status != GLES20.GL_FRAMEBUFFER_COMPLETE)
            {
                // Something went wrong, this should never happen
                VTOLogger.log("VTOGLSession", "Framebuffer fail for depth map creation:" + textureSize.width + "  " + textureSize.height + " " + status);
            }

            float[] animationInfo = {0, 1};
            int showMask = 0;

            for (int k=0; k<4; k++) {
                // Pose index is j * 4 + k. For example, j 2 and k 1 give pose 9, written to the
                // green channel of texture 2, matching renderHead's lookup of renderIndex / 4.
                int index = j * 4 + k;
                // Only 15 textures to render
                if (index < 15){
                    // Clear out any previous depth artifacts
                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
                    // We have 4 gl color pages (r, g, b, a) and for each of the 15 textures we write the depth buffer to a different color channel
                    // That allows us to put 15 depth textures in only 4 actual textures
                    // We only want to write R, G, B, A out depending on which sub texture we're rendering for
                    GLES20.glColorMask(k == 0, k == 1, k == 2, k == 3);

                    // Only writing a small section of uvDepthTextureRects[index] to screen, need to scale to width height
                    float viewportScaleW = textureSize.width / (uvDepthTextureRects[index].size.width * width);
                    // The viewport width works out to textureSize.width / rect.width. Example:
                    // rect width 0.5 with origin x 0.25 gives a 1024-wide viewport starting at x
                    // -256, so the span 0.25 to 0.75 of it lands on texels 0 to 512.
                    float viewportScaleH = textureSize.height / (uvDepthTextureRects[index].size.height * height);

                    // Move the viewport so the bounding rect fills the texture
                    GLES20.glViewport((int)(-uvDepthTextureRects[index].origin.x * viewportScaleW * width),
                            (int)(-uvDepthTextureRects[index].origin.y * viewportScaleH * height),
                            (int)(width * viewportScaleW),
                            (int)(height * viewportScaleH));

                    // Render the depth of the full mesh
                    GLES20.glUniform1i(mRenderDepthUniformHandleHead, 1);
                    renderHead(index,
                            0,
                            0.0f,
                            mIndexCount,
                            showMask,
                            animationInfo,
                            crop);

                    // Write only the nose to the depth buffer by clearing it
                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

                    // Render the depth of the nose
                    GLES20.glUniform1i(mRenderDepthUniformHandleHead, 2);
                    // Clearing depth in between lets the second pass draw over the full mesh; it
                    // draws only the first mNoseIndexCount indices after the header.
                    renderHead(index,
                            0,
                            0.0f,
                            mNoseIndexCount,
                            showMask,
                            animationInfo,
                            crop);

                }
            }
            // Re-enable writing to full color buffer
            GLES20.glColorMask(true, true, true, true);
        }

        //Reset shader
        GLES20.glUniform1i(mRenderDepthUniformHandleHead, 0);
        // Only the offscreen framebuffer and renderbuffer are freed; the four textures stay for
        // renderHead.
        GLES20.glDeleteRenderbuffers(1, renderBuffers);
        GLES20.glDeleteFramebuffers(1, frameBuffers);
    }

    /**
     * Builds the perspective projection shared by all poses. The field of view comes from the
     * session focal length against a film height of 640. The near and far planes are fitted to the
     * depth of the mask box's eight corners across all 15 head poses, then widened by a quarter of
     * the span on each side.
     */
    private void createProjectionMatrix() {
        float filmHeight = 640.0f;
        // Example: focalLength 640 gives 2 * atan(320 / 640) ≈ 0.927 rad, about 53.1 degrees.
        float verticalFov = (float)Math.atan(filmHeight/2.0f / this.focalLength) * 2 * 180 / 3.141f;
        float maxDistance = 0;
        float minDistance = 0f;

        float box[] = {
                mMaskBox.max.x, mMaskBox.max.y, mMaskBox.max.z, 1,
				mMaskBox.max.x, mMaskBox.max.y, mMaskBox.min.z, 1,
				mMaskBox.max.x, mMaskBox.min.y, mMaskBox.max.z, 1,
				mMaskBox.max.x, mMaskBox.min.y, mMaskBox.min.z, 1,
                mMaskBox.min.x, mMaskBox.max.y, mMaskBox.max.z, 1,
				mMaskBox.min.x, mMaskBox.max.y, mMaskBox.min.z, 1,
				mMaskBox.min.x, mMaskBox.min.y, mMaskBox.max.z, 1,
				mMaskBox.min.x, mMaskBox.min.y, mMaskBox.min.z, 1};

        // Find the depth range of the mask box over all frames
        for (int i=0; i<15; i++){
            float[] headMatrix = headMatrix(i);
            float[] result = new float[4];

            for (int j=0; j<8; j++){
                Matrix.multiplyMV(result, 0, headMatrix, 0, box, 4*j);
                // Distance in front of the camera is -z/w of the transformed corner. maxDistance
                // ends up holding the smallest such distance and minDistance the largest; the
                // first corner of the first pose seeds both.
                float normalizedDistance = -result[2] / result[3];
                if (i == 0 && j == 0){
                    maxDistance = normalizedDistance;
                    minDistance = normalizedDistance;
                } else {
                    if (normalizedDistance < maxDistance){
                        maxDistance = normalizedDistance;
                    }
                    if (normalizedDistance > minDistance){
                        minDistance = normalizedDistance;
                    }
                }
            }
        }

        // Example: distances from 2 to 3 give a span of 1, so the near plane becomes 1.75 and the
        // far plane 3.25.
        float epsilon = minDistance - maxDistance;
        float epsScale = 0.25f;
        maxDistance -= epsilon * epsScale;
        minDistance += epsilon * epsScale;

        // maxDistance is passed as the near plane and minDistance as the far plane; the aspect
        // ratio is fixed at 480 / 640 = 0.75.
        Matrix.perspectiveM(mProjectionMatrix, 0, verticalFov, 480.0f/640.0f, maxDistance, minDistance);
    }

    /**
     * Builds the morphed head mesh and the measurements derived from it. Base positions from
     * head.vtx and uvs from head_uv.vtx are interleaved, each base_k.vtx offset is added scaled by
     * coefficients[k], and the result is uploaded along with the raw index file. From the final
     * vertices the method derives the mask, nose and shadow boxes, eye points, pupil and ear
     * distances, ear translations and yaw angles. It may then replace headScale using scale.txt
     * and finally loads the ear adjustments.
     */
    private void loadVBO(){
        // Create the buffer handle that will be used for the vertex and index data
        if (mBufferHandle == null){
            mBufferHandle = new int[2];
            GLES20.glGenBuffers(2, mBufferHandle, 0);
        }

        // Load the vertraw to pull the base mesh
        byte[] vertRaw = RawResourceReader.readRawFile(VTOContextProvider.getContext(), "head/head.vtx");
        // The head.vtx header holds the nose, shadow and total counts as little-endian ints,
        // followed by three floats per vertex.
        ByteBuffer bp = ByteBuffer.wrap(vertRaw).order(ByteOrder.LITTLE_ENDIAN);
        mNoseVertCount = bp.getInt();
        mShadowVertCount = bp.getInt();
        mVertCount = bp.getInt();

        byte[] vertRawUV = RawResourceReader.readRawFile(VTOContextProvider.getContext(), "head/head_uv.vtx");
        ByteBuffer bpUV = ByteBuffer.wrap(vertRawUV).order( ByteOrder.LITTLE_ENDIAN );
        // The uv file's count replaces the one from head.vtx and sets how many vertices are read
        // from both buffers.
        mVertCount = bpUV.getInt();

        // Interleaved position (3) and uv (2) per vertex
        float [] vertexArray = new float[5 * mVertCount];
        // Read vertex and uv pages together
        for (int i=0; i < 5*mVertCount; i+=5){

            vertexArray[i + 0] = bp.getFloat();
            vertexArray[i + 1] = bp.getFloat();
            vertexArray[i + 2] = bp.getFloat();

            vertexArray[i + 3] = bpUV.getFloat();
            vertexArray[i + 4] = bpUV.getFloat();
        }

        // Loop through principal component morphs
        for (int k=0; k<this.coefficients.length; k++){
            // Open the file
            byte[] baseRaw = RawResourceReader.readRawFile(VTOContextProvider.getContext(), "head/base_"+(k)+".vtx");
            ByteBuffer baseBuffer = ByteBuffer.wrap(baseRaw).order(ByteOrder.LITTLE_ENDIAN);
            // A base file whose count differs from mVertCount is skipped entirely. Otherwise its
            // three floats per vertex are added to the positions only, leaving uvs unchanged; for
            // example, coefficient 0.5 and offset (2, 0, -4) move a vertex by (1, 0, -2).
            int vertCount = baseBuffer.getInt();

            if (vertCount == mVertCount){
                float coefficient = coefficients[k];
                for (int i = 0; i < 5 * mVertCount; i += 5) {
                    vertexArray[i + 0] += coefficient * baseBuffer.getFloat();
                    vertexArray[i + 1] += coefficient * baseBuffer.getFloat();
                    vertexArray[i + 2] += coefficient * baseBuffer.getFloat();
                }
            }
        }

        FloatBuffer vertexData = FloatBuffer.wrap(vertexArray);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
        // The size is in bytes: 5 floats of 4 bytes each per vertex.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 5 * mVertCount * 4, vertexData, GLES20.GL_STATIC_DRAW);

        {
            // Load the index counts and the index array
            byte[] indexRaw = RawResourceReader.readRawFile(VTOContextProvider.getContext(), "head/head_indices.vtx");
            ByteBuffer ip = ByteBuffer.wrap(indexRaw).order( ByteOrder.LITTLE_ENDIAN );
            mNoseIndexCount = ip.getInt();
            mShadowIndexCount = ip.getInt();
            mIndexCount = ip.getInt();
            // Rewinding to 0 after reading the counts puts the header into the buffer as well. The
            // size is 12 header bytes plus 2 bytes per unsigned-short index, so 3000 indices give
            // 6012 bytes.
            ip.position(0);
            // Upload the 12-byte header together with the indices
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mBufferHandle[1]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 2 * mIndexCount + 12, ip, GLES20.GL_STATIC_DRAW);
        }

        // The box starts at vertex 0 and grows cumulatively, so each clone below captures the
        // bounds of every vertex up to that point.
        mMaskBox.min.x = vertexArray[0];
        mMaskBox.max.x = vertexArray[0];
        mMaskBox.min.y = vertexArray[1];
        mMaskBox.max.y = vertexArray[1];
        mMaskBox.min.z = vertexArray[2];
        mMaskBox.max.z = vertexArray[2];

        for (int i=0; i < 5*mVertCount; i+=5){
            float x = vertexArray[i + 0];
            float y = vertexArray[i + 1];
            float z = vertexArray[i + 2];

            mMaskBox.max.x = (mMaskBox.max.x > x)?mMaskBox.max.x:x;
            mMaskBox.max.y = (mMaskBox.max.y > y)?mMaskBox.max.y:y;
            mMaskBox.max.z = (mMaskBox.max.z > z)?mMaskBox.max.z:z;

            mMaskBox.min.x = (mMaskBox.min.x < x)?mMaskBox.min.x:x;
            mMaskBox.min.y = (mMaskBox.min.y < y)?mMaskBox.min.y:y;
            mMaskBox.min.z = (mMaskBox.min.z < z)?mMaskBox.min.z:z;

            // mNoseBox covers vertices 0 to mNoseVertCount - 1 and mShadowBox vertices 0 to
            // mShadowVertCount - 1; for example, with counts 500 and 2000 the shadow box also
            // encloses the nose vertices.
            if (i == 5*(mNoseVertCount - 1)) {
                mNoseBox = mMaskBox.clone();
            }
            // Data is arranged with the nose first then that shadow zone
            else if (i == 5*(mShadowVertCount - 1)){
                mShadowBox = mMaskBox.clone();
            }
        }

        // Vertex indices near the eyes
        int[] ksLeftEyeIndex = new int[]{1115, 1181};
        int[] ksRightEyeIndex = new int[]{3065, 3001};
        int[] rightEarIndex = new int[]{10762, 10568, 10702};
        int[] leftEarIndex = new int[]{14273, 14277, 14468};

        // Each eye point is 0.3 of the first listed vertex plus 0.7 of the second, per coordinate;
        // for example, x values 10 and 20 give 3 + 14 = 17.
        float[] kEyeWeights = new float[]{0.3f, 0.7f};

        // Weighted average of two vertices per eye
        leftEye = new float[]{vertexArray[ksLeftEyeIndex[0] * 5 + 0] * kEyeWeights[0] + vertexArray[ksLeftEyeIndex[1] * 5 + 0] * kEyeWeights[1],
                vertexArray[ksLeftEyeIndex[0] * 5 + 1] * kEyeWeights[0] + vertexArray[ksLeftEyeIndex[1] * 5 + 1] * kEyeWeights[1],
                vertexArray[ksLeftEyeIndex[0] * 5 + 2] * kEyeWeights[0] + vertexArray[ksLeftEyeIndex[1] * 5 + 2] * kEyeWeights[1]};
        rightEye = new float[]{vertexArray[ksRightEyeIndex[0] * 5 + 0] * kEyeWeights[0] + vertexArray[ksRightEyeIndex[1] * 5 + 0] * kEyeWeights[1],
                vertexArray[ksRightEyeIndex[0] * 5 + 1] * kEyeWeights[0] + vertexArray[ksRightEyeIndex[1] * 5 + 1] * kEyeWeights[1],
                vertexArray[ksRightEyeIndex[0] * 5 + 2] * kEyeWeights[0] + vertexArray[ksRightEyeIndex[1] * 5 + 2] * kEyeWeights[1]};
        // Euclidean distance between the two eye points, replacing the value read from the session
        // file.
        pupilDistanceHeadSpace =  (float)Math.sqrt((leftEye[0] - rightEye[0]) * (leftEye[0] - rightEye[0])
                + (leftEye[1] - rightEye[1]) * (leftEye[1] - rightEye[1])
                + (leftEye[2] - rightEye[2]) * (leftEye[2] - rightEye[2]));

        // Vertices used for the ear distance
        int kLeftEarVertex = 10874;
        int kRightEarVertex = 14059;

        float[] leftEar = new float[] {vertexArray[kLeftEarVertex * 5 + 0],
                vertexArray[kLeftEarVertex * 5 + 1],
                vertexArray[kLeftEarVertex * 5 + 2]};
        float[] rightEar = new float[] {vertexArray[kRightEarVertex * 5 + 0],
                vertexArray[kRightEarVertex * 5 + 1],
                vertexArray[kRightEarVertex * 5 + 2]};
        // Each ear translation is taken from the first vertex of its triple, replacing any earlier
        // value; readEarAdjustments at the end may replace it again.
        earTranslateR = new float[] { vertexArray[rightEarIndex[0] * 5 + 0], vertexArray[rightEarIndex[0] * 5 + 1], vertexArray[rightEarIndex[0] * 5 + 2] };
        earTranslateL = new float[] { vertexArray[leftEarIndex[0] * 5 + 0], vertexArray[leftEarIndex[0] * 5 + 1], vertexArray[leftEarIndex[0] * 5 + 2] };

        // Overwrites the value read from the file; getTaper multiplies this mesh distance by
        // headScale.
        earDistance = (float)Math.sqrt((leftEar[0] - rightEar[0]) * (leftEar[0] - rightEar[0])
                + (leftEar[1] - rightEar[1]) * (leftEar[1] - rightEar[1])
                + (leftEar[2] - rightEar[2]) * (leftEar[2] - rightEar[2]));

        // Right ear direction in the x/z plane
        float[] rightDirection = new float[2];
        // Direction from the third to the second vertex of the right-ear triple, using only x and
        // z.
        rightDirection[0] = vertexArray[rightEarIndex[1] * 5 + 0] - vertexArray[rightEarIndex[2] * 5 + 0];
        rightDirection[1] = vertexArray[rightEarIndex[1] * 5 + 2] - vertexArray[rightEarIndex[2] * 5 + 2];
        // Normalize
        float mag = (float)Math.sqrt(Math.pow(rightDirection[0], 2) +  Math.pow(rightDirection[1], 2));
        rightDirection[0] *= (1.0f/mag);
        rightDirection[1] *= (1.0f/mag);
        // Only the normalized x component sets the angle, so directions mirrored in z give the
        // same value: (1, 0) gives 180 - 0 = 180 and (0, 1) gives 180 - 90 = 90.
        earRotateR = 180.0f - (float)Math.acos(rightDirection[0]) * 180 / 3.1415927f;

        // Left ear direction in the x/z plane
        float[] leftDirection = new float[2];
        leftDirection[0] = vertexArray[leftEarIndex[1] * 5 + 0] - vertexArray[leftEarIndex[2] * 5 + 0];
        leftDirection[1] = vertexArray[leftEarIndex[1] * 5 + 2] - vertexArray[leftEarIndex[2] * 5 + 2];
        // Normalize
        mag = (float)Math.sqrt(Math.pow(leftDirection[0], 2) +  Math.pow(leftDirection[1], 2));
        leftDirection[0] *= (1.0f/mag);
        leftDirection[1] *= (1.0f/mag);
        // Mirrored formula for the left ear: direction (-1, 0) gives 180 - 180 = 0 and (0, 1)
        // gives 90 - 180 = -90.
        earRotateL = (float)Math.acos(leftDirection[0]) * 180 / 3.1415927f - 180.0f;

        // Average z of the two vertices used for the ear distance.
        this.earZ = (leftEar[2] + rightEar[2]) / 2.0f;

        /**
         * Scale from Survey
         */

        final float kMaxHeadScaleDeviation = 0.1f;
        // -1 marks the absence of a survey value; the check below requires a positive survey
        // scale.
        float headScaleFromSurvey = -1;
        String pdString;
        boolean forceUseSurvey = false;
        try
        {
            // Read through the same helper as result.ipad with a path inside the session
            // directory; any exception, such as an unparsable number, is printed and leaves the
            // server scale in place.
            final byte[] surveyBytes = RawResourceReader.readRawFile(VTOContextProvider.getContext(), mPath + "/scale.txt");

            if(surveyBytes != null){
                String str = new String(surveyBytes);
                StringTokenizer tok = new StringTokenizer(str, "\n");
                // Only the last newline-separated token is kept, so a file with several lines uses
                // its final line.
                pdString = "";
                while ( tok.hasMoreTokens() ){
                    pdString = tok.nextToken();
                }
                float pdFromSurvey = Float.parseFloat(pdString);
                // Example: a survey value of 62 with pupilDistanceHeadSpace 60 gives a scale of
                // about 1.033.
                headScaleFromSurvey = pdFromSurvey / pupilDistanceHeadSpace;

                VTOLogger.log("VTOGLSession", "pdFromSurvey " + pdFromSurvey);

                // When the file's first byte equals 0x30, the survey scale is used however close
                // the server scale is.
                if (surveyBytes[0] == 0x30){
                    forceUseSurvey = true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        float headScaleFromServer = headScale;
        // Relative deviation of the server scale from the survey scale. Example: survey 1.033 and
        // server 1.2 give |1.2 / 1.033 - 1| ≈ 0.16, above 0.1, so the survey scale is used. A
        // server value of 1.0 gives about 0.032 and is kept unless the survey is forced.
        float percentageOff = Math.abs(headScaleFromServer / headScaleFromSurvey - 1.0f);
        if (headScaleFromSurvey > 0 && (percentageOff > kMaxHeadScaleDeviation || forceUseSurvey)){
            headScale = headScaleFromSurvey;
            VTOLogger.log("VTOGLSession", "Using survey for scale " + headScale);
            VTOLogger.log("VTOGLSession", "Scale from server " + headScaleFromServer);
            VTOLogger.log("VTOGLSession", "percentageOff " + percentageOff);
        } else {
            VTOLogger.log("VTOGLSession", "Using qr for scale " + headScale);
        }

        // Runs after the mesh-based ear translations are set, so the file or native detection can
        // replace them.
        readEarAdjustments();
    }

    /**
     * Polls result.ipad once a second until it exists and is non-empty, giving up only when
     * tearingDown is set. The file is then parsed sequentially as little-endian data: a texture
     * count with one skipped short per texture, that many head matrices, then a glasses matrix
     * count and matrices, a coefficient count and coefficients, scale, ear distance, pupil
     * distance, an int-counted short array and the focal length.
     */
    private boolean loadSession(){
        // Load file, waiting until it is available unless tearing down
        rawSession = null;
        while (rawSession == null || rawSession.length == 0){
            rawSession = RawResourceReader.readRawFile(VTOContextProvider.getContext(), mPath + "/result.ipad");
            if (rawSession == null || rawSession.length == 0) {
                if (tearingDown == false) {
                    try {
                        // An interrupt only prints a trace, and the loop keeps polling.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    return false;
                }
            }
        }

        // Parse through file
        ByteBuffer bp = ByteBuffer.wrap(rawSession).order( ByteOrder.LITTLE_ENDIAN );
        short textureCount = bp.getShort();
        // Skip one short per texture
        bp.position(bp.position() + textureCount*2);

        // Example: textureCount 15 gives 240 floats, one 4x4 matrix per pose.
        headTransforms = new float[textureCount * 16];
        for (int i=0; i<textureCount*16; i++){
            headTransforms[i] = bp.getFloat();
        }

        short matrixCount = bp.getShort();
        glassesTransforms = new float[matrixCount*16];
        for (int i=0; i<matrixCount*16; i++){
            glassesTransforms[i] = bp.getFloat();
        }

        short pcCount = bp.getShort();
        coefficients = new float[pcCount];
        for (int i=0; i<pcCount; i++){
            coefficients[i] = bp.getFloat();
        }

        headScale = bp.getFloat();
        // A stored scale of 0 is treated as 1, so later multiplications by headScale keep the mesh
        // size.
        if (headScale == 0){
            headScale = 1;
        }
        earDistance = bp.getFloat();
        pupilDistanceHeadSpace = bp.getFloat();

        int shapeCount = bp.getInt();
        shapes = new short[shapeCount];
        for (int i=0; i<shapeCount; i++){
            shapes[i] = bp.getShort();
        }

        // Focal length is the last field read. The view that follows looks from (0, 0, -1) toward
        // +z with -y as up, and every head and glasses matrix shares it.
        focalLength = bp.getFloat();

        // Setup the view
        Matrix.setLookAtM(mViewMatrix, 0, 0.0f, 0.0f, -1.0f, 0f, 0f, 1f, 0.0f, -1f, 0.0f);

        return true;
    }

    /**
     * Returns only the glasses model matrix for pose index, without head, view or projection. The
     * stored row-major matrix is transposed into the column-major layout android.opengl.Matrix
     * uses, then rotated noseOffset degrees about its own x axis.
     */
    public float[] glassesMatrix(int index, float noseOffset) {
        float[] glassesMatrix = new float[16];

        // Pull the glasses model matrix, transposing into column format
        Matrix.transposeM(glassesMatrix, 0, glassesTransforms, index*16);

        // Apply extra rotation about the x axis
        Matrix.rotateM(glassesMatrix, 0, noseOffset, 1.0f, 0.0f, 0.0f);

        return glassesMatrix;
    }

    /**
     * Produces projection * view * head[headIndex] * glasses[glassesIndex] *
     * rotationX(noseOffset), so a glasses-space point is rotated first and projected last. Each
     * multiplyMM gets a clone as input because android.opengl.Matrix leaves the result undefined
     * when the output array overlaps an input.
     */
    public float[] projectedGlassesMatrix(int headIndex, int glassesIndex, float noseOffset) {
        // Calculate the glasses ModelViewMatrix
        float[] glassesMatrix = new float[16];

        // Pull the glasses model matrix, transposing into column format
        Matrix.transposeM(glassesMatrix, 0, glassesTransforms, glassesIndex*16);

        // Apply extra rotation about the x axis
        Matrix.rotateM(glassesMatrix, 0, noseOffset, 1.0f, 0.0f, 0.0f);

        float[] headMatrix = new float[16];

        // Pull the proper head model matrix, transposing into column format
        Matrix.transposeM(headMatrix, 0, headTransforms, headIndex*16);

        // Calculate the ModelViewMatrix
        Matrix.multiplyMM(glassesMatrix, 0, headMatrix, 0, glassesMatrix.clone(), 0);
        Matrix.multiplyMM(glassesMatrix, 0, mViewMatrix, 0, glassesMatrix.clone(), 0);

        // Now to project it
        Matrix.multiplyMM(glassesMatrix, 0, mProjectionMatrix, 0, glassesMatrix.clone(), 0);

        // Ready for immediate use
        return glassesMatrix;
    }

    /**
     * Computes view * head model for pose index without projection; createProjectionMatrix and
     * headRotation use it for camera-space positions.
     */
    public float[] headMatrix(int index) {
        float[] headMatrix = new float[16];

        // Pull the proper head model matrix, transposing into column format
        Matrix.transposeM(headMatrix, 0, headTransforms, index*16);

        // Calculate the ModelViewMatrix
        Matrix.multiplyMM(headMatrix, 0, mViewMatrix, 0, headMatrix.clone(), 0);

        return headMatrix;
    }

    /**
     * Same as headMatrix with mProjectionMatrix applied last, so it is only meaningful after
     * createProjectionMatrix has run; renderHead, createDepthMaps and modelSpaceFromScreen rely on
     * it.
     */
    public float[] projectedHeadMatrix(int index) {
        float[] headMatrix = new float[16];

        // Pull the proper head model matrix, transposing into column format
        Matrix.transposeM(headMatrix, 0, headTransforms, index*16);

        // Calculate the ModelViewMatrix
        Matrix.multiplyMM(headMatrix, 0, mViewMatrix, 0, headMatrix.clone(), 0);

        // Now to project it
        Matrix.multiplyMM(headMatrix, 0, mProjectionMatrix, 0, headMatrix.clone(), 0);

        return headMatrix;
    }

    /**
     * Projects the glasses origin for the given poses, divides by w and maps clip space -1..1 to
     * 0..1 without flipping y; for example, clip x -0.2 becomes 0.4. Until loading completes it
     * returns the center (0.5, 0.5).
     */
    public float[] stripCenter(int headIndex, int glassesIndex){
        float[] stripCenter;
        if (!loaded){
            stripCenter = new float[] {0.5f, 0.5f};
        } else {
            float[] glassesMatrix = projectedGlassesMatrix(headIndex, glassesIndex, 0.0f);
            float[] localCenter = new float[]{0, 0, 0, 1};
            float[] globalCenter = new float[4];
            Matrix.multiplyMV(globalCenter, 0, glassesMatrix, 0, localCenter, 0);
            stripCenter = new float[] { (globalCenter[0]/globalCenter[3] + 1)/2.0f, (globalCenter[1]/globalCenter[3] + 1)/2.0f};
        }
        return stripCenter;
    }

    /**
     * Returns origin x, origin y, width and height of the pose's rect from createDepthMaps, the
     * region that pose's depth channel was rendered to fill.
     */
    public float [] maskCrop(int headIndex){
        float [] crop = new float[4];

        crop[0] = uvDepthTextureRects[headIndex].origin.x;
        crop[1] = uvDepthTextureRects[headIndex].origin.y;
        crop[2] = uvDepthTextureRects[headIndex].size.width;
        crop[3] = uvDepthTextureRects[headIndex].size.height;

        return crop;
    }

    /**
     * Texture name of frame index; the array only exists between loadSessionFrames and tearDown.
     */
    public int videoFrame(int index) {
        return mVideoTextures[index];
    }

    /**
     * Half of the amount by which the scaled ear distance exceeds ksGlassesWidth. For example,
     * earDistance 140 with headScale 1 gives (140 - 130) / 2 = 5, and narrower heads give negative
     * values.
     */
    float getTaper(){
        return (earDistance*headScale - ksGlassesWidth) / 2.0f;
    }

    /**
     * Builds viewMatrix * T * Ry(-earRotateR) * A * F, where T is the head-space ear translation
     * with y and z negated, A is the 2D adjustment with y negated, and F mirrors x. Applied to an
     * ear-model point, the mirror and adjustment act first, then the yaw, the head-space placement
     * and the view. Head pose and projection are not included; modelSpaceFromScreen multiplies
     * them in.
     */
    public float[] modelMatrixRightEar(float[] viewMatrix) {
        float[] translate;
        float direction = -earRotateR;

        // Rotation about world
        float[] rotationMatrixR = new float[16];
        Matrix.setIdentityM(rotationMatrixR, 0);

        // Rotate the ear about the y axis
        Matrix.rotateM(rotationMatrixR, 0, direction, 0, 1, 0);

        // Apply the translate and rotate before sending the total matrix
        translate = new float[16];
        Matrix.setIdentityM(translate, 0);
        // We're still in head space, apply the transforms
        translate[12] = earTranslateR[0];
        translate[13] = -earTranslateR[1];
        translate[14] = -earTranslateR[2];
        // Pre-multiplying places the translation after the rotation, so the ear turns about its
        // own origin before it is moved into place.
        Matrix.multiplyMM(rotationMatrixR, 0, translate, 0, rotationMatrixR.clone(), 0);


        // Finally apply the view matrix
        Matrix.multiplyMM(rotationMatrixR, 0, viewMatrix, 0, rotationMatrixR.clone(), 0);

        // Create the adjustment translation matrix for right ear
        {
            // Post-multiplied below, so the adjustment acts in the ear's local frame, before the
            // yaw and translation.
            translate = new float[16];
            Matrix.setIdentityM(translate, 0);
            // Local offsets
            if (earAdjustR != null) {
                translate[12] = earAdjustR[0];
                translate[13] = -earAdjustR[1];
                translate[14] = 0;
            } else {
                VTOLogger.log("VTOGLSession", "why is earAdjustR null??");
            }

            // Append the offsets to the projection
            Matrix.multiplyMM(rotationMatrixR, 0, rotationMatrixR.clone(), 0, translate, 0);
        }

        {
            // Flip the x axis
            translate = new float[16];
            Matrix.setIdentityM(translate, 0);
            // translate is reused here as the scale matrix diag(-1, 1, 1).
            translate[0] = -1;
            translate[5] = 1;
            translate[10] = 1;

            // Append the scaling
            Matrix.multiplyMM(rotationMatrixR, 0, rotationMatrixR.clone(), 0, translate, 0);
        }

        return rotationMatrixR;
    }

    /**
     * Same construction as modelMatrixRightEar, using the left-ear translation, yaw and
     * adjustment, but without the final x mirror.
     */
    public float[] modelMatrixLeftEar(float[] viewMatrix) {
        float[] translate;
        float direction = -earRotateL;

        // Rotation about world
        float[] rotationMatrixL = new float[16];
        Matrix.setIdentityM(rotationMatrixL, 0);

        // Rotate the ear about the y axis
        Matrix.rotateM(rotationMatrixL, 0, direction, 0, 1, 0);

        // Apply the translate and rotate before sending the total matrix
        translate = new float[16];
        Matrix.setIdentityM(translate, 0);
        // We're still in head space, apply the transforms
        translate[12] = earTranslateL[0];
        translate[13] = -earTranslateL[1];
        translate[14] = -earTranslateL[2];
        Matrix.multiplyMM(rotationMatrixL, 0, translate, 0, rotationMatrixL.clone(), 0);


        // Finally apply the view matrix
        Matrix.multiplyMM(rotationMatrixL, 0, viewMatrix, 0, rotationMatrixL.clone(), 0);

        // Create the adjustment translation matrix for left ear
        {
            translate = new float[16];
            Matrix.setIdentityM(translate, 0);
            // Local offsets
            if (earAdjustL != null) {
                translate[12] = earAdjustL[0];
                translate[13] = -earAdjustL[1];
                translate[14] = 0;
            } else {
                VTOLogger.log("VTOGLSession", "why is earAdjustL null??");
            }

            // Append the offsets to the projection
            Matrix.multiplyMM(rotationMatrixL, 0, rotationMatrixL.clone(), 0, translate, 0);
        }

        return rotationMatrixL;
    }

    /**
     * Maps a screen position (0..1, y down) back to a point on the z = 0 plane of modelMatrix's
     * space for pose headIndex. A reference triangle in that plane is projected to the screen, the
     * screen point's barycentric weights within the projected triangle are computed, and the same
     * weights are applied to the triangle's model-space corners.
     */
    public float[] modelSpaceFromScreen(float[] screenSpace, int headIndex, float[] modelMatrix){
        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, projectedHeadMatrix(headIndex), 0, modelMatrix, 0);

        // Project a reference triangle in model space to screen space
        float[][] vertices = new float[3][4];

        vertices[0] = new float[] { 0f, 200f, 0, 1};
        vertices[1] = new float[] { -100f, -100f, 0, 1};
        vertices[2] = new float[] { 100f, -100f, 0, 1};

        float[][] triangles = new float[3][4];
        for (int i=0; i< 3; i++) {
            Matrix.multiplyMV(triangles[i], 0, mvpMatrix, 0, vertices[i], 0);
            for (int j = 0; j < 3; j++) {
                // Perspective divide of x, y and z by w.
                triangles[i][j] = triangles[i][j] * (1.0f / triangles[i][3]);
            }
        }

        // Map from clip space to the 0-1 range, flipping y
        triangles[0][0] = triangles[0][0] * 0.5f + 0.5f;
        // Maps clip x -1..1 to 0..1 and flips y, so clip y 1 becomes 0 at the top of the screen.
        triangles[1][0] = triangles[1][0] * 0.5f + 0.5f;
        triangles[2][0] = triangles[2][0] * 0.5f + 0.5f;

        triangles[0][1] = -triangles[0][1] * 0.5f + 0.5f;
        triangles[1][1] = -triangles[1][1] * 0.5f + 0.5f;
        triangles[2][1] = -triangles[2][1] * 0.5f + 0.5f;

        // Use barycentric coordinates to determine the localSpace position
        float den = (triangles[1][1] - triangles[2][1]) * (triangles[0][0] - triangles[2][0])
                + (triangles[2][0] - triangles[1][0]) * (triangles[0][1] - triangles[2][1]);
        // den is twice the signed area of the projected triangle; for a degenerate triangle it is
        // zero, which makes the weights infinite or NaN.
        float w1 = (+(triangles[1][1] - triangles[2][1]) * (screenSpace[0] - triangles[2][0])
                +(triangles[2][0] - triangles[1][0]) * (screenSpace[1] - triangles[2][1]))/den;
        float w2 = (+(triangles[2][1] - triangles[0][1]) * (screenSpace[0] - triangles[2][0])
                +(triangles[0][0] - triangles[2][0]) * (screenSpace[1] - triangles[2][1]))/den;
        float w3 = 1 - w1 - w2;
        // A negative weight means the point lies outside the triangle; this is only logged, and
        // the weights then extrapolate linearly.
        if (w1 < 0 || w2 < 0 || w3 < 0){
            VTOLogger.log("VTOGLSession", "Invalid Bary Points");
        }

        float[] returnVal = new float[2];
        // Example: a screen point on the projection of vertices[0] gives weights (1, 0, 0) and
        // returns (0, 200).
        returnVal[0] = vertices[0][0] * w1 + vertices[1][0] * w2 + vertices[2][0] * w3;
        returnVal[1] = vertices[0][1] * w1 + vertices[1][1] * w2 + vertices[2][1] * w3;
        return returnVal;
    }

    /**
     * Builds the left ear's model matrix with a look-at from the origin, converts the screen
     * position into that ear's local plane, stores the result as earAdjustL and saves it to the
     * session's JSON file.
     */
    public void setScreenSpaceLeftEar(float[] position, int headIndex) {
        float[] viewMatrix = new float[16];
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 0f, 0f, 0f, 1f, 0.0f, -1f, 0.0f);

        // The adjustment is zeroed before the model matrix is built, so the new offset is solved
        // relative to the unadjusted ear placement rather than added to the previous one.
        earAdjustL = new float[] { 0, 0 };
        float[] modelMatrix = modelMatrixLeftEar(viewMatrix);
        earAdjustL = modelSpaceFromScreen(position, headIndex, modelMatrix);

        writeEarAdjustments();
    }


    /**
     * Right-ear counterpart of setScreenSpaceLeftEar, using the mirrored right-ear model matrix.
     */
    public void setScreenSpaceRightEar(float[] finalPosition, int headIndex) {
        float[] viewMatrix = new float[16];
        Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 0f, 0f, 0f, 1f, 0.0f, -1f, 0.0f);

        earAdjustR = new float[] { 0, 0 };
        float[] modelMatrix = modelMatrixRightEar(viewMatrix);
        earAdjustR = modelSpaceFromScreen(finalPosition, headIndex, modelMatrix);

        // Because of the model flip matrix, we need to flip the x axis here
        earAdjustR[0] = -earAdjustR[0];

        writeEarAdjustments();
    }

    /**
     * Yaw of pose index in degrees. The inverse transpose of view * head transforms (0, 0, 1, 1),
     * and the angle comes from the x and w components of the result.
     */
    private float headRotation(int index){
        // Get rotation which is the yaw in exterior space
        // Get the inverse matrix
        float [] headMatrix = headMatrix(index);
        Matrix.invertM(headMatrix, 0, headMatrix, 0);

        // Inverse transpose of the head matrix
        Matrix.transposeM(headMatrix, 0, headMatrix, 0);

        float[] point = new float[4];
        float[] newPoint = new float[] {0, 0, 1, 1};
        Matrix.multiplyMV(point, 0, headMatrix, 0, newPoint, 0);

        // Divide the x component by its length together with w, then take the arcsin
        float length = (float)Math.sqrt(Math.pow(point[0], 2) + Math.pow(point[3], 2));
        // Example: x equal to w gives a sine of 0.707 and 45 degrees; asin keeps results within
        // -90..90.
        float sine = point[0] / length;

        return (float)Math.toDegrees((float)Math.asin(sine));
    }

    /**
     * Ear yaw from the mesh plus the pose's head yaw; for example, earRotateR 90 and a head yaw of
     * 15 give 105.
     */
    public float rightEarRotation(int index){
        return earRotateR + headRotation(index);
    }

    public float leftEarRotation(int index){
        return earRotateL + headRotation(index);
    }

    public float [] getProjectionMatrix(){
        return mProjectionMatrix;
    }

    /**
     * Implemented in native code; createEarAdjustments reads the first six floats of its result as
     * the left then right ear positions.
     */
    private native float[] detectEarlobes(String sessionPath, String mm3dPath, String detectorPath);
}
