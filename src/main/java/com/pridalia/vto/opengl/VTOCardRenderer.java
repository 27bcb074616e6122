/*
 * Renders the earring-card view for one target: it draws the captured video frame into a zoomed
 * strip viewport, masks the head, and then draws one card per ear with the card shader program.
 * renderTarget picks a strip centre, optionally auto-centred on an ear point projected through the
 * head and projection matrices. It clamps that centre so the viewport covers the whole target and
 * records the visible fraction in renderedRegion. The gesture handlers reuse renderedRegion and
 * stripZoom from the last render to map touches into strip coordinates. They move the left anchor
 * on frames below 5 or the right anchor on frames above 9, clamp the adjustments to ±20, persist
 * them and resume.
 */
package com.pridalia.vto.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.util.RawResourceReader;

import io.binocular.capturelibrary.R;

/**
 * Renders earring cards on the captured head. Ears can be anchored by placing them onscreen
 * as well as by adjusting the anchor on the head.
 */
public class VTOCardRenderer extends VTORenderer {
    public static final String TAG = VTOCardRenderer.class.getSimpleName();

    /**
     * Returns the region from the most recent renderTarget call, with origin and size expressed as
     * fractions of the full zoomed strip.
     */
    public RDRect getRenderedRegion() {
        return renderedRegion;
    }

    /**
     * Replaced on every render; until the first render it is a default RDRect, which the gesture
     * mapping would then use.
     */
    protected RDRect renderedRegion = new RDRect();
    /**
     * Zoom of the last rendered target; the gesture handlers compare it with 1.0 to decide whether
     * to remap touches and how strongly to scale drags.
     */
    protected float stripZoom;
    /**
     * Normalised strip centre (0..1 on both axes) used by the current render to place the
     * viewport.
     */
    protected float[] centerPoint;

    /**
     * Lazily creates the shared instance on first call and stores it in the inherited
     * mSharedRenderer field, so later calls return the same renderer.
     */
    public static VTORenderer sharedRenderer() {
        if (mSharedRenderer == null) {
            mSharedRenderer = new VTOCardRenderer();
        }
        return mSharedRenderer;
    }

    @Override
    protected void loadAssets () {
        super.loadAssets();

        // Load and link the card shaders
        final Context context = VTOContextProvider.getContext();
        final String vertexShader = RawResourceReader.readTextFileFromRawResource(context, R.raw.card_vert);
        final String fragmentShader = RawResourceReader.readTextFileFromRawResource(context, R.raw.card_frag);

        final int vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        // The linked card program is kept in mGlassesProgram, and renderTarget switches to it
        // before drawing the cards.
        mGlassesProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"position", "uv"});

        // The program must be in use for the glUniform1i call below to set its sampler.
        GLES20.glUseProgram(mGlassesProgram);

        // Look up the uniform handles of the card program
        mMVPMatrixHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "mvp");
        mTextureUniformHandleGlasses = GLES20.glGetUniformLocation(mGlassesProgram, "colorMap");

        // Points the colorMap sampler at texture unit 0, the unit renderTarget activates before
        // binding each card texture.
        GLES20.glUniform1i(mTextureUniformHandleGlasses, 0);
    }

    /**
     * Pixel size of the whole zoomed strip, recomputed on every render.
     */
    protected int fullWidth;
    protected int fullHeight;

    @Override
    protected void renderTarget(VTORenderTarget target) {
        // If the target is missing or cannot be made current, the frame is skipped without drawing
        // anything.
        if (target == null || !target.makeCurrent(true)) {
            return;
        }

        // Reads mIndexSync once, so the video frame, head mask and both cards all use the same
        // frame index.
        int indexToRender = mIndexSync;

        // Targets that do not centre when rotated always take the centre from aperture 7.
        int apRenderIndex = target.shouldCenterWhenRotated() ? indexToRender : 7;
        centerPoint = mSession.stripCenter(apRenderIndex, 2);// compute center from the predefined aperture
        if (!target.shouldCenterVertically()) {// since apertures are horizontal in nature we keep the strip filling the full vertical space
            centerPoint[1] = 0.5f;
        }
        stripZoom = target.getStripZoom();
        // The ear points need the head poses, which a session showing only its frames lacks
        if(CardSetRenderView.getShouldAutoCenter() && stripZoom != 1.0f && mSession.isLoaded()) {
            RDPoint earPoint = new RDPoint();
            // Maps the frame index to a blend weight: mIndex/14*3-1, clamped to [0,1]. For
            // example, 4 gives -0.14→0 (left ear only), 7 gives 0.5, 9 gives 0.93 and 10 gives
            // 1.14→1 (right ear only).
            float percentage = (float) mIndex / (float) 14;
            percentage = (3 * percentage) - 1;
            percentage = Math.min(percentage, 1.0f);
            percentage = Math.max(percentage, 0.0f);

            // Linear interpolation between the left and right ear translations using that weight.
            earPoint.x = (mSession.earTranslateL[0]) * (1 - percentage) + mSession.earTranslateR[0] * percentage;
            earPoint.y = (mSession.earTranslateL[1]) * (1 - percentage) + mSession.earTranslateR[1] * percentage;
            earPoint.z = (mSession.earTranslateL[2]) * (1 - percentage) + mSession.earTranslateR[2] * percentage;

            float[] project = new float[4];
            // Transforms the ear point by the head matrix of mIndex and divides x, y and z by w.
            Matrix.multiplyMV(project, 0, mSession.headMatrix(mIndex), 0, new float[]{earPoint.x,earPoint.y, earPoint.z,1.0f}, 0);
            for (int i = 0; i < 3; i++) {
                project[i] *= (1.0f / project[3]);
            }
            // The input is cloned because Android's multiplyMV gives undefined results when the
            // output array is also the input.
            Matrix.multiplyMV(project, 0, mSession.getProjectionMatrix(), 0, project.clone(), 0);

            for (int i = 0; i < 3; i++) {
                project[i] *= (1.0f / project[3]);
            }

            // Converts normalised device coordinates from -1..1 to the 0..1 range used by
            // centerPoint.
            project[0] = (project[0] + 1) / 2.0f;
            project[1] = (project[1] + 1) / 2.0f;

            if(target.getStripZoom() == 1.0f) {
                project[0] = 0.5f;
            }

            centerPoint[0] = project[0];
            centerPoint[1] = project[1];
        }

        // The strip assumes a 480:640 frame aspect; for example, a render width of 480 at zoom 2
        // gives fullWidth 960 and fullHeight 1280.
        fullWidth = (int) (target.getRenderWidth() * target.getStripZoom());
        fullHeight = (int) (target.getRenderWidth() * 640.0f / 480.0f * target.getStripZoom());

        // Half the target size is the smallest centre that keeps the strip's left and top edges at
        // or beyond the target's edges.
        int minX = target.getRenderWidth() / 2;
        int minY = target.getRenderHeight() / 2;
        int maxX = fullWidth - minX;
        int maxY = fullHeight - minY;

        // Example: with centerPoint x 0.9, centerX is 864, maxX is 960-240=720, so it clamps to
        // 720 and deltaX becomes 240-720=-480, lining up the strip's right edge with the target's
        // right edge.
        int centerX = (int) (centerPoint[0] * fullWidth);
        int centerY = (int) (centerPoint[1] * fullHeight);

        // Clamp center position
        centerX = (centerX < minX) ? minX : centerX;
        centerY = (centerY < minY) ? minY : centerY;
        centerX = (centerX > maxX) ? maxX : centerX;
        centerY = (centerY > maxY) ? maxY : centerY;

        int deltaX = minX - centerX;
        int deltaY = minY - centerY;

        // A negative delta shifts the strip left or up so that its clamped centre falls at the
        // target's centre.
        target.setRelativeViewport(deltaX, deltaY, fullWidth, fullHeight);

        // The visible window as strip fractions; in the example above, origin x is 480/960=0.5 and
        // width is 480/960=0.5.
        renderedRegion = new RDRect(
                -deltaX / (float) fullWidth,
                -deltaY / (float) fullHeight,
                ((float) target.getRenderWidth()) / ((float) fullWidth),
                ((float) target.getRenderHeight()) / ((float) fullHeight));

        VTO3DGlasses target3DGlasses = target.getGlasses();
        // The glasses object is treated as a card set; a null value stays null and is checked
        // before any card is drawn.
        VTOCardSet cardSet = (VTOCardSet) target3DGlasses;
        // Cards count as rendered only once the reveal has reached the mesh step.
        boolean shouldRenderGlasses = mSession.isLoaded() && mRevealStep.ordinal() >= VTORevealStep.kVTORevealMesh.ordinal();

        target.sceneRendered(this, shouldRenderGlasses);

        // Because && binds tighter than ||, this is true when the cards render with no override
        // (-1), or when the override is 5.
        boolean skipRendering = shouldRenderGlasses && target.getFilterOverride() == -1 || target.getFilterOverride() == 5;

        float alpha = mRemainingAnimationTime / kVTORevealDurations[mRevealStep.ordinal()];

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glCullFace(GLES20.GL_BACK);

        // When a filter is active, the filtered frame texture replaces the raw frame for this
        // index.
        int frameToRender = mSession.videoFrame(indexToRender);
        if(activeFilterIndex > 0) {
            frameToRender = filteredFrameTexture;
        }

        // Bind the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameToRender);
        // The copy program draws the frame as a full quad, with full texture coordinates and a
        // vertical flip.
        GLES20.glUseProgram(mCopyProgram);

        GLES20.glUniform4f(mQuadRectUniformHandleCopy, 0.0f, 0.0f, 1.0f, 1.0f);
        GLES20.glUniform4f(mCoordRectUniformHandleCopy, 0.0f, 0.0f, 1.0f, 1.0f);
        GLES20.glUniform1i(mFlipVUniformHandleCopy, 1);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        // Interleaved position and uv, two floats each
        int stride = (2 + 2) * 4;

        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, stride, 0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, stride, 2 * 4);

        // Six vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        if (mSession.isLoaded() && target3DGlasses != null && target3DGlasses.ready()) {
            // Scorch the occluders to prep the depth buffer
            float offsetFactors[] = {0, -1};
            float shadowMatrix[] = new float[16];
            Matrix.setIdentityM(shadowMatrix, 0);

            // With colour writes masked, rendering the head leaves the visible frame unchanged.
            GLES20.glColorMask(false, false, false, false);
            mSession.renderHead(indexToRender, mNoseIndex, mEarIndex, mSession.mIndexCount, 0, offsetFactors, shadowMatrix);
            GLES20.glColorMask(true, true, true, true);

            GLES20.glUseProgram(mGlassesProgram);

            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

            // Draw the cards
            float currentModelMatrix[] = new float[16];

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
            // The source is added unscaled and the destination is scaled by one minus source
            // alpha, which suits premultiplied card textures.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // Render the right ear card
            float angle = cardSet.getRightProductAngle(indexToRender);

            float modelMatrix[] = mSession.modelMatrixRightEar(cardSet.lookAt);
            // The projected head matrix for this frame is shared by both cards.
            float matrix[] = mSession.projectedHeadMatrix(indexToRender);

            Matrix.setIdentityM(currentModelMatrix, 0);
            // Each card's matrix is built as projectedHead × earModel × rotation about Y by the
            // product angle, in degrees.
            Matrix.rotateM(currentModelMatrix, 0, angle, 0, 1.0f, 0);


            // Clones are passed for the same reason as with multiplyMV: overlapping input and
            // output are undefined in Android's multiplyMM.
            Matrix.multiplyMM(currentModelMatrix, 0, modelMatrix, 0, currentModelMatrix.clone(), 0);
            Matrix.multiplyMM(currentModelMatrix, 0, matrix, 0, currentModelMatrix.clone(), 0);

            GLES20.glUniformMatrix4fv(mMVPMatrixHandleGlasses, 1, false, currentModelMatrix, 0);
            // The right card culls front faces, while the left card below culls back faces.
            GLES20.glCullFace(GLES20.GL_FRONT);
            cardSet.bindRightTexture(indexToRender);
            // Element 8 of the column-major matrix is the x component of the transformed Z axis.
            target3DGlasses.render(indexToRender, currentModelMatrix[8], mPositionHandle, mTextureCoordinateHandle, mBlendUniformHandleGlasses, mDepthTestUniformHandleGlasses, mFlareHandleGlasses);

            // Render the left ear card
            angle = cardSet.getLeftProductAngle(indexToRender);

            modelMatrix = mSession.modelMatrixLeftEar(cardSet.lookAt);
            Matrix.setIdentityM(currentModelMatrix, 0);
            Matrix.rotateM(currentModelMatrix, 0, angle, 0, 1.0f, 0);
            Matrix.multiplyMM(currentModelMatrix, 0, modelMatrix, 0, currentModelMatrix.clone(), 0);
            Matrix.multiplyMM(currentModelMatrix, 0, matrix, 0, currentModelMatrix.clone(), 0);

            GLES20.glUniformMatrix4fv(mMVPMatrixHandleGlasses, 1, false, currentModelMatrix, 0);
            GLES20.glCullFace(GLES20.GL_BACK);
            cardSet.bindLeftTexture(indexToRender);
            target3DGlasses.render(indexToRender, currentModelMatrix[8], mPositionHandle, mTextureCoordinateHandle, mBlendUniformHandleGlasses, mDepthTestUniformHandleGlasses, mFlareHandleGlasses);
            GLES20.glDisable(GLES20.GL_BLEND);

            // Listeners are told about the right ear on frames above 9 and the left ear on frames
            // below 5; frames 5 to 9 notify neither.
            if(mIndex > 9 && earringLocationUpdater != null) {
                earringLocationUpdater.rightEarringUpdated();
            }
            if(mIndex < 5 && earringLocationUpdater != null) {
                earringLocationUpdater.leftEarringUpdated();
            }
        }
    }
    /**
     * Divisor applied to drag deltas, reset on every motion event.
     */
    float dragFactor = 0.01f;

    @Override
    public void onGLGestureStarted(float x, float y, VTOTextureView.VTOGesture gesture) {
        // When no session is loaded, only the base handler runs.
        if(VTOGLSession.getCurrentVTOGLSession() == null || !VTOGLSession.getCurrentVTOGLSession().isLoaded()) {
            super.onGLGestureStarted(x, y, gesture);
            return;
        }

        // Maps the touch from target fractions into strip fractions and flips y. For example, a
        // region with origin (0.5, 0.25) and size 0.5 turns a touch at (0.5, 0.5) into (0.75,
        // 0.5). At zoom 1 the coordinates are passed on unchanged, without the flip.
        if(stripZoom != 1.0f) {
            x = renderedRegion.size.width * x + renderedRegion.origin.x;
            y = renderedRegion.size.height * y + renderedRegion.origin.y;
            y = 1.0f - y;
        }

        if(gesture.equals(VTOTextureView.VTOGesture.PLACE_ANCHOR)) {
            // Frames 5 to 9 set neither ear, but the clamp, write and resume below still run.
            if (mIndex < 5) {
                mSession.setScreenSpaceLeftEar(new float[]{x, y}, mIndex);
            } else if (mIndex > 9) {
                mSession.setScreenSpaceRightEar(new float[]{x, y}, mIndex);
            }

            // Clamps both ears to ±20 after any placement, whichever ear was set.
            mSession.earAdjustL[0] = Math.min(Math.max(mSession.earAdjustL[0], -20.0f), 20.0f);
            mSession.earAdjustL[1] = Math.min(Math.max(mSession.earAdjustL[1], -20.0f), 20.0f);

            mSession.earAdjustR[0] = Math.min(Math.max(mSession.earAdjustR[0], -20.0f), 20.0f);
            mSession.earAdjustR[1] = Math.min(Math.max(mSession.earAdjustR[1], -20.0f), 20.0f);

            if(mIndex < 5 && earringLocationUpdater != null) {
                earringLocationUpdater.leftEarringUpdated();
            } else if (mIndex > 9 && earringLocationUpdater != null) {
                earringLocationUpdater.rightEarringUpdated();
            }

            mSession.writeEarAdjustments();
            resume(false);
            VTOTextureView.placed = true;
        } else {
            super.onGLGestureStarted(x, y, gesture);
        }
    }

    @Override
    public void onGLMotionDetected(float x, float y, VTOTextureView.VTOGesture gesture) {
        // Zoomed drags move less: a 0.1 delta adds 0.1/0.05=2 when zoomed, versus 0.1/0.01=10 at
        // zoom 1.
        if(stripZoom != 1.0f) {
            dragFactor = 0.05f;
        } else {
            dragFactor = 0.01f;
        }
        // Only ADJUST_ANCHOR is handled here; unlike onGLGestureStarted, this handler does not
        // check for a loaded session first.
        if(gesture.equals(VTOTextureView.VTOGesture.ADJUST_ANCHOR)) {
            if (mIndex < 5) {
                mSession.earAdjustL[0] += x / dragFactor;
                mSession.earAdjustL[1] += y / dragFactor;
                if (earringLocationUpdater != null) {
                    earringLocationUpdater.leftEarringUpdated();
                }
            } else if (mIndex > 9) {
                mSession.earAdjustR[0] += x / dragFactor;
                mSession.earAdjustR[1] += y / dragFactor;
                if (earringLocationUpdater != null) {
                    earringLocationUpdater.rightEarringUpdated();
                }
            }

            mSession.earAdjustL[0] = Math.min(Math.max(mSession.earAdjustL[0], -20.0f), 20.0f);
            mSession.earAdjustL[1] = Math.min(Math.max(mSession.earAdjustL[1], -20.0f), 20.0f);

            mSession.earAdjustR[0] = Math.min(Math.max(mSession.earAdjustR[0], -20.0f), 20.0f);
            mSession.earAdjustR[1] = Math.min(Math.max(mSession.earAdjustR[1], -20.0f), 20.0f);
            mSession.writeEarAdjustments();


            resume(false);
        } else {
            super.onGLMotionDetected(x, y, gesture);
        }
    }

    /**
     * Optional listener; every call site checks it for null.
     */
    protected IEarringLocationUpdated earringLocationUpdater;

    public void setEarringLocationUpdater(IEarringLocationUpdated earringLocationUpdater) {
        this.earringLocationUpdater = earringLocationUpdater;
    }

    /**
     * Both constants equal the literals in the mIndex < 5 and mIndex > 9 tests above.
     */
    public static final int maxFrameForleftAdjust = 5;
    public static final int minFrameForRightAdjust = 9;
}
