package com.pridalia.vto.opengl;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.pridalia.vto.util.VTOLogger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws the loaded try-on session, the captured head frames with the glasses on them, into the
 * registered views. All GL work runs on the render thread, where the render context is current;
 * the session, the registered views and the reveal state are only touched there.
 */
public class VTORenderer {
    private static final String TAG = VTORenderer.class.getSimpleName();

    /** What a render pass draws into: a view on screen or an offscreen texture. */
    public interface VTORenderTarget {
        /**
         * Returns false when the target cannot be drawn now; renderTarget then skips it entirely.
         */
        boolean makeCurrent(boolean frameStart);
        boolean presentSurface();
        void bindFramebuffer();
        void setRelativeViewport(int x, int y, int width, int height);
        int getRenderWidth();
        int getRenderHeight();
        float getStripZoom();
        int getFilterOverride();
        boolean shouldCenterWhenRotated();
        boolean shouldCenterVertically();
        VTO3DGlasses getGlasses();
        /**
         * Called before any drawing, with whether this pass will draw the glasses.
         */
        void sceneRendered(VTORenderer renderer, Boolean renderedGlasses);
    }

    /** How far the session is shown: nothing, its video frames, then the head mesh with the glasses. */
    public enum VTORevealStep {
        /**
         * Order matters: renderTarget compares ordinals, and kVTORevealDurations is indexed by
         * them, so a new step needs a duration too.
         */
        kVTORevealNone,
        kVTORevealFrames,
        kVTORevealMesh,
        kVTORevealComplete
    }

    /** Seconds each reveal step lasts, by ordinal. */
    protected static final float[] kVTORevealDurations = {1.0f, 0.5f, 1.0f, 1.0f};

    /** Views keep the default tag 1, so they are the ones drawn. */
    private static final int ACTIVE_TAG = 1;
    /**
     * About 30 passes a second while a reveal step is timing out.
     */
    private static final int FRAME_INTERVAL_MS = 33;
    /**
     * Head frames run 0 to 14, fifteen in all.
     */
    private static final int LAST_FRAME = 14;
    /**
     * The nose adjustment stays within -20 to 20 steps.
     */
    private static final int MAX_NOSE_OFFSET = 20;
    private static final float MAX_EAR_OFFSET = 20.0f;

    // Draws a texture over quadRect of the viewport, reading coordRect of the texture.
    private static final String COPY_VERTEX_SHADER =
            "attribute vec2 position;" +
            "attribute vec2 uv;" +
            "uniform vec4 quadRect;" +
            "uniform vec4 coordRect;" +
            "uniform int flipV;" +
            "varying vec2 texCoord;" +
            "void main() {" +
            "  vec2 coord = flipV == 1 ? vec2(uv.x, 1.0 - uv.y) : uv;" +
            "  texCoord = coordRect.xy + coord * coordRect.zw;" +
            "  gl_Position = vec4((quadRect.xy + position * quadRect.zw) * 2.0 - 1.0, 0.0, 1.0);" +
            "}";
    /**
     * Samples texture unit 0; loadAssets points colorMap there.
     */
    private static final String COPY_FRAGMENT_SHADER =
            "precision mediump float;" +
            "uniform sampler2D colorMap;" +
            "varying vec2 texCoord;" +
            "void main() {" +
            "  gl_FragColor = texture2D(colorMap, texCoord);" +
            "}";
    // RDGLModel draws each part twice: blend 1 tints with the mult map, blend 0 adds the colour.
    private static final String GLASSES_VERTEX_SHADER =
            "attribute vec3 position;" +
            "attribute vec2 uv;" +
            "uniform mat4 mvp;" +
            "varying vec2 texCoord;" +
            "void main() {" +
            "  texCoord = uv;" +
            "  gl_Position = mvp * vec4(position, 1.0);" +
            "}";
    /**
     * flare scales the colour, e.g. 0.25 draws it 1.25 times as bright; blend is a float flag
     * split at 0.5.
     */
    private static final String GLASSES_FRAGMENT_SHADER =
            "precision mediump float;" +
            "uniform sampler2D colorMap;" +
            "uniform sampler2D multMap;" +
            "uniform float blend;" +
            "uniform float flare;" +
            "varying vec2 texCoord;" +
            "void main() {" +
            "  if (blend > 0.5) gl_FragColor = texture2D(multMap, texCoord);" +
            "  else gl_FragColor = texture2D(colorMap, texCoord) * (1.0 + flare);" +
            "}";

    /**
     * Made on the first call to sharedRenderer and kept; each VTORenderer starts its own render
     * thread.
     */
    protected static VTORenderer mSharedRenderer;

    public static VTORenderer sharedRenderer() {
        if (mSharedRenderer == null) {
            mSharedRenderer = ModelFactory.createRenderer();
        }
        return mSharedRenderer;
    }

    public static int getActiveTag() {
        return ACTIVE_TAG;
    }

    private final Handler mRenderHandler;
    private final Handler mMainHandler;
    private final ArrayList<VTOTextureView> mViews = new ArrayList<VTOTextureView>();

    /** Set for passes that leave the glasses out; views drawn so are drawn again in full later. */
    public boolean fastRender = false;
    /** The head frame, 0 to 14; 7 faces the camera. */
    public int mIndex = 7;
    /** mIndex taken at the start of a pass, so every target of the pass shows the same frame. */
    protected int mIndexSync = 7;
    /**
     * Nose adjustment step, -20 to 20, from ADJUST_NOSE drags.
     */
    protected int mNoseIndex = 0;
    /**
     * Ear offset, 0 to 20, from two-finger drags.
     */
    protected float mEarIndex = 10.0f;
    protected float mFadeDepth = 0.0f;
    /**
     * The unrounded turn, so small drags add up: three drags of 0.4 from 7 give 7.4, 7.8, 8.2 and
     * frames 7, 8, 8.
     */
    private float mTurnPosition = 7.0f;
    private float mNosePosition = 0.0f;

    /**
     * Above 0, renderTarget draws filteredFrameTexture instead of the session's frame.
     */
    protected int activeFilterIndex = 0;
    protected int filteredFrameTexture = 0;

    /** The session drawn once its frames are loaded, and the one gestures act on. */
    protected volatile VTOGLSession mSession;
    /** The session asked for last, drawn once it reports its frames loaded. */
    private volatile VTOGLSession mRequestedSession;
    protected VTORevealStep mRevealStep = VTORevealStep.kVTORevealNone;
    /**
     * Seconds left in the current reveal step.
     */
    protected float mRemainingAnimationTime = 0;
    private long mLastPassTime;

    protected int mCopyProgram;
    protected int mQuadRectUniformHandleCopy;
    protected int mCoordRectUniformHandleCopy;
    protected int mFlipVUniformHandleCopy;
    /** A unit quad, x y u v per vertex. */
    protected int[] mBufferHandle = new int[1];
    protected int mPositionHandle;
    protected int mTextureCoordinateHandle;

    protected int mGlassesProgram;
    protected int mMVPMatrixHandleGlasses;
    protected int mTextureUniformHandleGlasses;
    protected int mBlendUniformHandleGlasses;
    // The glasses shader has no depth test input, so this handle is -1 and GL ignores it.
    protected int mDepthTestUniformHandleGlasses;
    protected int mFlareHandleGlasses;

    private final Runnable mRenderRunnable = new Runnable() {
        @Override
        public void run() {
            renderViews();
        }
    };

    public VTORenderer() {
        HandlerThread renderThread = new HandlerThread("VTORenderThread");
        renderThread.start();
        mRenderHandler = new Handler(renderThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());

        // Textures and models report when they are loaded; a new pass then draws them.
        RDGLAsset.loadingCompleteHandler = new Handler(renderThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Other messages on this handler are ignored.
                if (msg.what == RDGLAsset.assetLoadCode) {
                    resume(false);
                }
            }
        };

        // Queued first on the render looper, so the programs exist before any pass that is posted
        // later.
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                useRenderContext();
                loadAssets();
            }
        });
    }

    public Handler getRenderHandler() {
        return mRenderHandler;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    /** Compiles the copy and glasses programs and the quad; runs on the render thread. */
    protected void loadAssets() {
        int vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, COPY_VERTEX_SHADER);
        int fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, COPY_FRAGMENT_SHADER);
        mCopyProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"position", "uv"});
        // glUniform1i sets the program in use, so glUseProgram has to come first.
        GLES20.glUseProgram(mCopyProgram);
        mPositionHandle = GLES20.glGetAttribLocation(mCopyProgram, "position");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mCopyProgram, "uv");
        mQuadRectUniformHandleCopy = GLES20.glGetUniformLocation(mCopyProgram, "quadRect");
        mCoordRectUniformHandleCopy = GLES20.glGetUniformLocation(mCopyProgram, "coordRect");
        mFlipVUniformHandleCopy = GLES20.glGetUniformLocation(mCopyProgram, "flipV");
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mCopyProgram, "colorMap"), 0);

        vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, GLASSES_VERTEX_SHADER);
        fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, GLASSES_FRAGMENT_SHADER);
        mGlassesProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"position", "uv"});
        GLES20.glUseProgram(mGlassesProgram);
        mMVPMatrixHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "mvp");
        mTextureUniformHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "colorMap");
        mBlendUniformHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "blend");
        mDepthTestUniformHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "depthTest");
        mFlareHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "flare");
        GLES20.glUniform1i(mTextureUniformHandleGlasses, 0);
        // multMap reads unit 1, which renderTarget activates before bindMult.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mGlassesProgram, "multMap"), 1);

        // Two triangles covering the unit square
        float[] quad = {0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 1, 1};
        GLES20.glGenBuffers(1, mBufferHandle, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
        // Size in bytes: 24 floats of 4 bytes each, 96.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, FloatBuffer.wrap(quad), GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Loads the session in the folder; the one shown now stays until the new one's frames are in.
     * The session is made at once, so gestures have one from the moment it is asked for.
     */
    public void setSessionPath(final String sessionPath) {
        final VTOGLSession previous = mRequestedSession;
        // Asking for the same path as the last request does nothing; sessionPath must not be null.
        if (previous != null && sessionPath.equals(previous.getPath())) {
            return;
        }
        final VTOGLSession session = new VTOGLSession();
        mRequestedSession = session;
        // With nothing shown yet, the new session is drawn and gestured on right away.
        if (mSession == null) {
            mSession = session;
        }
        session.setSessionPath(sessionPath);
        // The check runs on the render thread, where sessionLoaded may by then have made previous
        // the shown session.
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                // A session asked for but never shown is dropped
                if (previous != null && previous != mSession) {
                    previous.setSessionPath(null);
                }
            }
        });
    }

    /**
     * Called on the render thread when a session's frames are loaded and again when its mesh is;
     * shows it and starts the matching reveal step.
     */
    public void sessionLoaded(VTOGLSession session) {
        // Loads finishing for a session that has since been replaced are ignored.
        if (session != mRequestedSession) {
            return;
        }
        if (mSession != null && mSession != session) {
            // The old session is released only once the new one can be drawn, so the view never
            // goes blank between them.
            mSession.setSessionPath(null);
        }
        mSession = session;
        // Frames loaded alone start the 0.5 s frames step; the mesh load starts the 1.0 s mesh
        // step.
        mRevealStep = session.isLoaded() ? VTORevealStep.kVTORevealMesh : VTORevealStep.kVTORevealFrames;
        mRemainingAnimationTime = kVTORevealDurations[mRevealStep.ordinal()];
        // Restarts the clock, so the first countdown does not subtract the time since an old pass.
        mLastPassTime = SystemClock.uptimeMillis();
        resume(false);
    }

    /** Asks for a render pass; a fast pass leaves the glasses out. */
    public void resume(boolean fast) {
        // A later resume(false) before the pass runs turns a fast request into a full one.
        fastRender = fast;
        // Dropping a pending pass first folds many requests into one; it also cancels a delayed
        // animation pass, which the next pass posts again while time remains.
        mRenderHandler.removeCallbacks(mRenderRunnable);
        mRenderHandler.post(mRenderRunnable);
    }

    public void registerView(final VTOTextureView view) {
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                // Registering a view twice keeps one entry.
                if (!mViews.contains(view)) {
                    mViews.add(view);
                }
                // A new or resized surface holds nothing current
                view.clearRenderState();
                resume(false);
            }
        });
    }

    public void removeView(final VTOTextureView view) {
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                mViews.remove(view);
            }
        });
    }

    private void renderViews() {
        // No pass is scheduled again here; sessionLoaded asks for one when frames arrive.
        if (mSession == null || !mSession.areFramesLoaded()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mRemainingAnimationTime > 0) {
            // E.g. 0.5 s left and 40 ms since the last pass leaves 0.46 s.
            mRemainingAnimationTime -= (now - mLastPassTime) / 1000.0f;
            if (mRemainingAnimationTime > 0) {
                mRenderHandler.postDelayed(mRenderRunnable, FRAME_INTERVAL_MS);
            } else {
                mRemainingAnimationTime = 0;
                // Only the mesh step ends on its own; the frames step waits for sessionLoaded to
                // report the mesh.
                if (mRevealStep == VTORevealStep.kVTORevealMesh) {
                    mRevealStep = VTORevealStep.kVTORevealComplete;
                }
            }
        }
        mLastPassTime = now;
        mIndexSync = mIndex;

        // Kept because the loop below overrides fastRender per view and restores it after each.
        boolean fast = fastRender;
        for (VTOTextureView view : mViews) {
            if (view.needsRender(this) || view.wantsRender(this, false)) {
                // A view drawn before its glasses are ready counts as a fast pass, so wantsRender
                // draws it again in full when an asset-loaded message brings a new pass
                VTO3DGlasses glasses = view.getGlasses();
                fastRender = fast || (glasses != null && !glasses.ready());
                renderTarget(view);
                fastRender = fast;
                // Called even when renderTarget returned early.
                view.presentSurface();
            }
        }
        // Back to the render context's own surface, so GL work posted between passes draws into no view
        useRenderContext();
    }

    private static void useRenderContext() {
        try {
            RDEGLContext.useRenderContext();
        } catch (LinkageError e) {
            // A host without EGL (the JVM) has no render context; the render thread must live on
            VTOLogger.log(TAG, "No EGL, rendering without a context: " + e);
        }
    }

    /** Draws the current frame, and the target's glasses once the session's mesh is revealed. */
    protected void renderTarget(VTORenderTarget target) {
        // A null target, or one that cannot be made current, is not drawn at all.
        if (target == null || !target.makeCurrent(true)) {
            return;
        }
        int indexToRender = mIndexSync;
        target.setRelativeViewport(0, 0, target.getRenderWidth(), target.getRenderHeight());

        VTO3DGlasses glasses = target.getGlasses();
        // Glasses need a full pass, a loaded mesh and the reveal at the mesh step or later.
        boolean shouldRenderGlasses = !fastRender && mSession.isLoaded()
                && mRevealStep.ordinal() >= VTORevealStep.kVTORevealMesh.ordinal();
        target.sceneRendered(this, shouldRenderGlasses);

        int frameToRender = activeFilterIndex > 0 ? filteredFrameTexture : mSession.videoFrame(indexToRender);

        // Every pass turns depth test and culling off for the flat frame, since the glasses draw
        // leaves them on.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameToRender);
        GLES20.glUseProgram(mCopyProgram);
        GLES20.glUniform4f(mQuadRectUniformHandleCopy, 0.0f, 0.0f, 1.0f, 1.0f);
        GLES20.glUniform4f(mCoordRectUniformHandleCopy, 0.0f, 0.0f, 1.0f, 1.0f);
        // Video frames are stored upside down relative to GL texture space
        GLES20.glUniform1i(mFlipVUniformHandleCopy, 1);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Stride 16 bytes is the four floats of a vertex; uv starts 8 bytes in, after x and y.
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 16, 8);
        // Six vertices, the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Glasses that are not ready leave just the frame.
        if (shouldRenderGlasses && glasses != null && glasses.ready()) {
            // Glasses transform 0 is the fitted pair, rotated about x by the nose adjustment
            float[] mvpMatrix = mSession.projectedGlassesMatrix(indexToRender, 0, mNoseIndex);
            GLES20.glUseProgram(mGlassesProgram);
            GLES20.glUniformMatrix4fv(mMVPMatrixHandleGlasses, 1, false, mvpMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            glasses.bindMult();
            // Unit 0 is active again for colorMap, which loadAssets set to read unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_BLEND);
            // The model draws the far arm first; mvp[8] is the sideways part of the facing direction
            glasses.render(indexToRender, mvpMatrix[8], mPositionHandle, mTextureCoordinateHandle,
                    mBlendUniformHandleGlasses, mDepthTestUniformHandleGlasses, mFlareHandleGlasses);
            // Only blending is switched off; depth test and culling stay on until the next pass.
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public int getRenderFrame() {
        return mIndexSync;
    }

    public int getActiveFilterIndex() {
        return activeFilterIndex;
    }

    public float getFadeDepth() {
        return mFadeDepth;
    }

    public float getEarIndex() {
        return mEarIndex;
    }

    public int getNoseIndex() {
        return mNoseIndex;
    }

    /** The plain renderer has no gesture that starts on a touch; anchors belong to the card renderer. */
    public void onGLGestureStarted(float x, float y, VTOTextureView.VTOGesture gesture) {
    }

    /**
     * Turning moves through the head frames, one frame per unit of x; the nose adjustment moves
     * one step per unit of y.
     */
    public void onGLMotionDetected(float x, float y, VTOTextureView.VTOGesture gesture) {
        if (gesture == VTOTextureView.VTOGesture.TURN_HEAD) {
            // mIndex may have been set directly since the last turn
            if (Math.round(mTurnPosition) != mIndex) {
                mTurnPosition = mIndex;
            }
            // Clamped to frames 0 to 14; an x of 1 moves one frame.
            mTurnPosition = Math.min(Math.max(mTurnPosition + x, 0), LAST_FRAME);
            mIndex = Math.round(mTurnPosition);
        } else if (gesture == VTOTextureView.VTOGesture.ADJUST_NOSE) {
            // E.g. position 19.6 plus 1.0 clamps to 20.
            mNosePosition = Math.min(Math.max(mNosePosition + y, -MAX_NOSE_OFFSET), MAX_NOSE_OFFSET);
            mNoseIndex = Math.round(mNosePosition);
        } else {
            // Other gestures ask for no pass.
            return;
        }
        resume(false);
    }

    /** Two-finger drags: x changes the fade depth (0 to 1), y the ear offset (0 to 20). */
    public void onTwoFingerGLMotionDetected(float x, float y) {
        mFadeDepth = Math.min(Math.max(mFadeDepth + x, 0.0f), 1.0f);
        mEarIndex = Math.min(Math.max(mEarIndex + y, 0.0f), MAX_EAR_OFFSET);
        resume(false);
    }
}
