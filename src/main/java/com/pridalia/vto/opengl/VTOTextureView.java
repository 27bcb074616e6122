/*
 * Draws the glasses try-on scene into a texture view for the shared VTORenderer, and turns touch
 * input into try-on gestures. For each pass the renderer asks whether the view wants or needs a
 * render. The view compares a snapshot of what it last drew (frame, nose index, filter, fade, ear,
 * fast mode) with the renderer's current values, and sceneRendered refreshes that snapshot. It
 * takes 3D glasses from a shared pool while the renderer's active tag matches its own and hands
 * them back otherwise, posting pool work to the render handler. Drags are sorted into one gesture
 * per touch and sent to the renderer as normalized deltas, and a pinch animates the strip zoom
 * between two fixed levels.
 */
package com.pridalia.vto.opengl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;

import com.pridalia.vto.util.VTOLogger;
import com.pridalia.vto.util.VTOUtil;

public class VTOTextureView extends RDTextureView implements VTORenderer.VTORenderTarget {

    private static final String TAG = VTOTextureView.class.getSimpleName();

    public enum VTOGesture {
        TURN_HEAD,
        ADJUST_NOSE,
        ADJUST_ARMS,
        ADJUST_FADE,
        ADJUST_ANCHOR,
        PLACE_ANCHOR
    };

    /**
     * Static, so the gesture decided in one view holds for every instance until
     * onStartTrackingTouch or onStopTrackingTouch resets it to null; null means the current drag
     * is not classified yet.
     */
    public static VTOGesture currentGesture = null;

    /**
     * While true, every drag is treated as anchor work: PLACE_ANCHOR while placed is false,
     * ADJUST_ANCHOR once it is true.
     */
    protected static boolean placingEarrings = false;

    public static boolean placed = true;

    /**
     * The ID of the pointer used for the last motion event.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Constant value for the MotionEvent.INVALID_POINTER_ID. See platform
     * MotionEvent for the definition.
     */
    public static final int INVALID_POINTER_ID = 0xff;

    /**
     * Constants for the use of getPointerId() in handling multitouch.
     */
    public static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00,
            ACTION_POINTER_INDEX_SHIFT = 8, ACTION_POINTER_UP = 0x6;

    /**
     * Last position of the active pointer, from which each move's delta is taken; it is moved back
     * to the down point when tracking starts and set to -1000 when it stops.
     */
    protected float mLastMotionX = -1, mLastMotionY = -1;
    /**
     * Where the current pointer went down; ACTION_MOVE compares against it to decide when a drag
     * begins.
     */
    private float mDownMotionX, mDownMotionY;

    /**
     * Set once movement passes the slop; until then moves are only tested against the slop and
     * never classified.
     */
    protected boolean mIsDragging;

    /**
     * Fixed slop in pixels, not scaled by density; the pointer must move more than 12 px on either
     * axis from the down point before a drag starts.
     */
    protected int mScaledTouchSlop = 12;

    float mTouchProgressOffset;

    public int vtoVisibility;

    /**
     * At -1 a change of the renderer's active filter makes the view stale; any other value takes
     * the filter out of the staleness check.
     */
    public int filterOverride = -1;
    public int index = 0;

    /**
     * Changed only by the ScaleListener animators, which run it between MIN_STRIP_ZOOM and
     * MAX_STRIP_ZOOM.
     */
    public float stripZoom = 1.0f;
    public final float MIN_STRIP_ZOOM = 1.0f;
    public final float MAX_STRIP_ZOOM = 1.8f;

    /**
     * The view renders only while the renderer's active tag equals this value, and the same value
     * keys its glasses in the shared pool.
     */
    protected int mVTOTextureViewTag = 1;

    public VTOTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The detector gets events only while multiTouch is set, that is, after a second finger
        // has gone down.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setVTOTextureViewTag(int tag) {
        // Held glasses are retagged from the old value to the new one before the field changes, so
        // they stay keyed to this view.
        if (mGlasses != null)
            mGlasses.replaceTagWithTag(mVTOTextureViewTag, tag);

        mVTOTextureViewTag = tag;
    }

    public int getVTOTextureViewTag() {
        return mVTOTextureViewTag;
    }

    public int getRenderHeight() {
        return mSurfaceHeight;
    }

    public int getRenderWidth() {
        return mSurfaceWidth;
    }

    public int getFilterOverride() {
        return filterOverride;
    }

    public float getStripZoom() {
        return stripZoom;
    }

    public void setRelativeViewport(int oX, int oY, int w, int h) {
        // Sets the viewport on the GL context that is current when called, so makeCurrent must
        // have succeeded first.
        GLES20.glViewport(oX, oY, w, h);
    }

    /**
     * Unlike needsRender, this has no side effects and ignores forceRender. Unless ignoreTag is
     * set, a view whose tag differs from the active tag never wants a render. Otherwise it wants
     * one when its snapshot is stale, or when its last pass was fast, the renderer is no longer in
     * fast mode and the glasses are ready, so a fast pass gets redrawn in full.
     */
    public boolean wantsRender(VTORenderer renderer, boolean ignoreTag) {

        boolean needsRender = false;

        int tag = VTORenderer.getActiveTag();

        if (!ignoreTag && tag != mVTOTextureViewTag) {
            needsRender = false;
        } else if (isRenderedStateWrong(renderer)
                || (mRenderedFast && !renderer.fastRender && mGlasses != null && mGlasses.ready())) {
            needsRender = true;
        }

        return needsRender;
    }

    protected View mProgressBar;

    public void setProgressBar(View progressBar) {
        mProgressBar = progressBar;
    }

    /**
     * Besides deciding, this loads or unloads the pooled glasses to follow the active tag and
     * updates the progress bar. A view whose tag does not match returns its glasses and never
     * needs a render.
     */
    public boolean needsRender(VTORenderer renderer) {
        boolean needsRender = false;

        int tag = VTORenderer.getActiveTag();

        int frame = renderer.getRenderFrame();

        if (tag != mVTOTextureViewTag) {
            unloadGlasses();
        } else {
            loadGlasses();

            // Set the active index for the shared 3D glasses
            if (mGlasses != null) mGlasses.setActiveIndex(frame, tag);

            // forceRender returns true on every check and skips the readiness tests and the
            // progress bar update.
            if (forceRender) {
                needsRender = true;
            } else {

                // Only check glasses ready after a state change or glasses not rendered yet
                if (!mGlassesRendered && frame == mRenderedFrame && mGlasses != null && !mGlasses.ready()) {
                    needsRender = false;
                } else if (!mGlassesRendered && mGlasses != null && mGlasses.ready()) {
                    needsRender = true;
                } else {
                    // Update progress bar visibility
                    if (mProgressBar != null) {
                        if (mGlasses != null && mGlasses.complete()) {
                            if (mProgressBar.getVisibility() == View.VISIBLE) {
                                // View.post runs the change on the UI thread. Visibility is read
                                // before posting, so a change is queued only when it differs from
                                // the current state.
                                mProgressBar.post(new Runnable() {
                                    public void run() {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        } else if (mProgressBar.getVisibility() == View.INVISIBLE) {
                            mProgressBar.post(new Runnable() {
                                public void run() {
                                    mProgressBar.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                    // Progress bar aside, this path renders only when the snapshot differs from
                    // the renderer's state.
                    needsRender = isRenderedStateWrong(renderer);
                }
            }
        }

        return needsRender;
    }

    protected boolean isRenderedStateWrong(VTORenderer renderer) {

        int frame = renderer.getRenderFrame();

        // Fade and ear are compared with exact float equality, so any change to them counts.
        // Example: with filterOverride at 2, a filter change alone returns false, while a new
        // frame or nose index still returns true.
        return  (filterOverride == -1 && mRenderedFilter != renderer.getActiveFilterIndex()) ||
                (mRenderedFade != renderer.getFadeDepth()) ||
                (mRenderedEar != renderer.getEarIndex()) ||
                ((frame != mRenderedFrame) || (renderer.getNoseIndex() != mRenderedNoseIndex));
    }

    protected VTO3DGlasses mGlasses = null;
    protected boolean multiTouch = false;

    public void loadGlasses() {
        // Dequeues only when nothing is held and both paths are set, so calling it on every check
        // is harmless and getGlasses may still return null.
        if (mGlasses == null && mModelDir != null && mAssetDir != null) {
            mGlasses = VTO3DGlasses.dequeueSharedGlasses(mModelDir, mAssetDir, mVTOTextureViewTag);
        }
    }

    public void unloadGlasses() {
        if (mGlasses != null) {
            // The field is copied into finals because it is cleared at once, before the posted
            // return to the pool runs; the next loadGlasses therefore dequeues fresh glasses.
            final VTO3DGlasses glasses = mGlasses;
            final int tag = mVTOTextureViewTag;
            VTORenderer.sharedRenderer().getRenderHandler().post(
                    new Runnable() {
                        public void run() {
                            VTO3DGlasses.enqueueSharedGlasses(glasses, tag);
                        }
                    }
            );
            mGlasses = null;
        }
    }

    protected String mModelDir;
    protected String mAssetDir;

    public void setPaths(final String modelDir, final String assetDir) {
        // All of this runs on the render thread, in order: store the new paths, give back glasses
        // loaded from the old ones, mark the snapshot stale so the next check redraws, then resume
        // the renderer.
        VTORenderer.sharedRenderer().getRenderHandler().post(
                new Runnable() {
                    public void run() {
                        mModelDir = modelDir;
                        mAssetDir = assetDir;
                        unloadGlasses();
                        clearRenderState();
                        VTORenderer.sharedRenderer().resume(false);
                    }
                }
        );
    }

    public VTO3DGlasses getGlasses() {
        loadGlasses();
        return mGlasses;
    }

    /**
     * Snapshot of the renderer state at the last pass, written by sceneRendered and compared by
     * isRenderedStateWrong; setting mRenderedFrame to -1 is how code here forces a redraw.
     */
    protected int mRenderedFrame = -1;
    protected int mRenderedNoseIndex = -1;
    protected int mRenderedFilter = -1;
    protected float mRenderedFade = -1.0f;
    protected float mRenderedEar = -1.0f;
    protected boolean mGlassesRendered = false;
    protected boolean mRenderedFast = false;

    /**
     * renderedGlasses is unboxed into a boolean field, so passing null throws a
     * NullPointerException.
     */
    public void sceneRendered(VTORenderer renderer, Boolean renderedGlasses) {
        mRenderedFrame = renderer.getRenderFrame();
        mRenderedNoseIndex = renderer.getNoseIndex();
        mGlassesRendered = renderedGlasses;
        mRenderedFast = renderer.fastRender;
        mRenderedFilter = renderer.getActiveFilterIndex();
        mRenderedFade = renderer.getFadeDepth();
        mRenderedEar = renderer.getEarIndex();
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        // Registers with the shared renderer both when the surface appears and when it is resized.
        VTORenderer.sharedRenderer().registerView(this);
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
        VTORenderer.sharedRenderer().registerView(this);
    }

    /**
     * This view is removed from the renderer and then its glasses are put back in the pool, both
     * on the render thread, so a pass in progress keeps them until it ends.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        VTORenderer.sharedRenderer().removeView(this);
        VTORenderer.sharedRenderer().getRenderHandler().post(
                new Runnable() {
                    public void run() {
                        unloadGlasses();
                    }
                }
        );
        // Clears the snapshot on the calling thread straight away, while the removal of the
        // glasses still waits on the render thread.
        clearRenderState();
        return super.onSurfaceTextureDestroyed(surface);
    }

    /**
     * The values are meant to differ from the renderer's, so the next isRenderedStateWrong returns
     * true. mGlassesRendered is set true so that needsRender skips both readiness branches and
     * falls through to that staleness check.
     */
    protected void clearRenderState() {
        mRenderedFrame = -1;
        mRenderedNoseIndex = -1;
        mGlassesRendered = true;
        mRenderedFast = false;
        mRenderedFilter = -1;
        mRenderedFade = -1000;
        mRenderedEar = 1000;
    }

    public boolean makeCurrent(boolean frameStart) {
        if (super.makeCurrent()) {
            if (frameStart) {
                // Color and depth are cleared only at frame start, so later draws into other
                // viewports in the same frame are not erased.
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            }
            return true;
        }
        return false;
    }

    /**
     * While true, needsRender returns true on every check for the active tag.
     */
    public boolean forceRender = false;

    public boolean centerVertically = true;

    public boolean shouldCenterWhenRotated() {
        return false;
    }

    public boolean shouldCenterVertically() {
        return centerVertically;
    }

    /**
     * Returns whether the parent should be kept from intercepting the drag. A gesture is chosen
     * once per drag: earring mode first, then shouldStartAdjusting, then the dominant axis. The
     * axis decides only if its delta is strictly between 10 and 100 px, otherwise the gesture
     * stays null and the next event tries again. Example: delta (15, 4) with one finger gives
     * TURN_HEAD, while a jump of (150, 4) is ignored.
     */
    protected final boolean trackTouchEvent(final MotionEvent event) {

        final int index = event.findPointerIndex(mActivePointerId);

        final float x = event.getX(index);
        final float y = event.getY(index);

        float deltaX = x - mLastMotionX;
        float deltaY = y - mLastMotionY;

        mLastMotionX = x;
        mLastMotionY = y;

        boolean requestDisableTouchHandling = false;
        int minGestureDelta = 10;
        int maxGestureDelta = 100;

        // Keep decision for meaning of gesture if it exists.
        if (currentGesture == null) {

            // Earring override
            if (placingEarrings) {
                if (!placed) {
                    currentGesture = VTOGesture.PLACE_ANCHOR;
                } else {
                    currentGesture = VTOGesture.ADJUST_ANCHOR;
                }
            } else if (shouldStartAdjusting(x, y)) {
                currentGesture = VTOGesture.ADJUST_ANCHOR;
            } else if (Math.abs(deltaX) > Math.abs(deltaY)) {

                VTOLogger.log(TAG, "deltaX: " + Math.abs(deltaX));

                if (Math.abs(deltaX) > minGestureDelta && Math.abs(deltaX) < maxGestureDelta) {
                    if (multiTouch) {
                        currentGesture = VTOGesture.ADJUST_FADE;
                    } else {
                        currentGesture = VTOGesture.TURN_HEAD;
                    }
                }
            } else {

                VTOLogger.log(TAG, "deltaY: " + Math.abs(deltaY));

                if (Math.abs(deltaY) > minGestureDelta && Math.abs(deltaY) < maxGestureDelta) {
                    if (multiTouch) {
                        currentGesture = VTOGesture.ADJUST_ARMS;
                    } else {
                        currentGesture = VTOGesture.ADJUST_NOSE;
                    }
                }
            }
        }

        if (currentGesture != null) {

            // Clamp limit for one event's delta. With density 2 it is 10 px, so a 25 px move
            // clamps to 10 and divides to 1.0, keeping head, nose and arm deltas in [-1, 1].
            float percent = 5.0f * VTOUtil.getScreenDensity();

            if (currentGesture.equals(VTOGesture.PLACE_ANCHOR)) {

                // Start anchor placement gesture
                VTORenderer.sharedRenderer().onGLGestureStarted(x / getWidth(), 1.0f - y / getHeight(), currentGesture);

                // Force render
                mRenderedFrame = -1;

            } else if (currentGesture.equals(VTOGesture.ADJUST_ANCHOR)) {

                // Claim the drag from the parent
                requestDisableTouchHandling = true;

                // Both axes are divided by the width, so the same number of pixels gives the same
                // value horizontally and vertically.
                float normX = deltaX / getWidth();
                float normY = deltaY / getWidth();

                // Send motion to renderer
                VTORenderer.sharedRenderer().onGLMotionDetected(normX, normY, currentGesture);

                // Force render
                mRenderedFrame = -1;

            } else if (currentGesture.equals(VTOGesture.TURN_HEAD)) {

                if (deltaX > percent) deltaX = percent;
                if (deltaX < -percent) deltaX = -percent;

                float headDelta = deltaX / percent;
                deltaX = headDelta;
                deltaY = 0.0f;

                // Turn head, anchor adjust and fade claim the drag; nose and arms return false,
                // leaving the parent free to scroll.
                requestDisableTouchHandling = true;

                // Send motion to renderer
                VTORenderer.sharedRenderer().onGLMotionDetected(deltaX, deltaY, currentGesture);
            } else if (currentGesture.equals(VTOGesture.ADJUST_NOSE) && adjustNoseEnabled) {

                if (deltaY > percent) deltaY = percent;
                if (deltaY < -percent) deltaY = -percent;

                float noseDelta = deltaY / percent;
                deltaX = 0.0f;
                deltaY = noseDelta;

                // Send motion to renderer
                VTORenderer.sharedRenderer().onGLMotionDetected(deltaX, deltaY, currentGesture);

            } else if (currentGesture.equals(VTOGesture.ADJUST_FADE)) {

                // Same limit as percent, but the result is divided by 15 rather than by the limit.
                // With density 2 a clamped move gives at most 10 / 15 ≈ 0.667 per event.
                float fadePercent = 5.0f * VTOUtil.getScreenDensity();

                if (deltaX > fadePercent) deltaX = fadePercent;
                if (deltaX < -fadePercent) deltaX = -fadePercent;

                float fadeDelta = deltaX / 15;
                deltaX = fadeDelta;
                deltaY = 0.0f;

                requestDisableTouchHandling = true;

                // Send motion to renderer
                VTORenderer.sharedRenderer().onTwoFingerGLMotionDetected(deltaX, deltaY);
            } else if (currentGesture.equals(VTOGesture.ADJUST_ARMS)) {

                if (deltaY > percent) deltaY = percent;
                if (deltaY < -percent) deltaY = -percent;

                float armDelta = deltaY / percent;
                deltaX = 0.0f;
                deltaY = armDelta;

                // Send motion to renderer
                VTORenderer.sharedRenderer().onTwoFingerGLMotionDetected(deltaX, deltaY);
            }
        }

        // Only the move that starts a drag passes this value to attemptClaimDrag; the other calls
        // ignore it.
        return requestDisableTouchHandling;
    }

    public boolean acceptGestures = true;

    public boolean adjustNoseEnabled = true;

    /**
     * Returns true whenever the view is enabled and accepting gestures, so it keeps getting the
     * rest of the touch stream; the superclass still sees every event.
     */
    public boolean onTouchEvent(final MotionEvent event) {

        if (!isEnabled() || !acceptGestures) {
            return super.onTouchEvent(event);
        }

        if (multiTouch) {
            // Let the ScaleGestureDetector inspect all events.
            mScaleDetector.onTouchEvent(event);
        }

        boolean handled = true;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // On a first down the pointer count is 1, so index 0 becomes the active pointer.
                final int index = event.getPointerCount() - 1;
                mActivePointerId = event.getPointerId(index);
                final float x = event.getX(index);
                final float y = event.getY(index);
                mDownMotionX = x;
                mDownMotionY = y;
                mLastMotionX = x;
                mLastMotionY = y;

                // With a zero delta only earring mode can classify here, so anchor placement
                // reacts to a tap while other gestures wait for motion.
                trackTouchEvent(event);

                break;
            }

            // When the slop is passed, onStartTrackingTouch moves the last point back to the down
            // point. The first tracked delta then spans the whole slop distance, for example 13
            // px, enough to classify at once.
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    // Already dragging
                    trackTouchEvent(event);
                } else {
                    // Scrollable view, so check if it should be a drag
                    final int index = event.findPointerIndex(mActivePointerId);
                    final float x = event.getX(index);
                    final float y = event.getY(index);
                    if (Math.abs(x - mDownMotionX) > mScaledTouchSlop
                            || Math.abs(y - mDownMotionY) > mScaledTouchSlop) {
                        onStartTrackingTouch();
                        final boolean requestDisable = trackTouchEvent(event);
                        attemptClaimDrag(requestDisable);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    trackTouchEvent(event);
                }

                // Runs even if no drag began, which also clears multiTouch and the shared gesture.
                onStopTrackingTouch();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                }
                break;

            // A second finger resets the down and last-motion points and becomes the active
            // pointer, and turns on multitouch so that later gestures are fade or arms rather than
            // head or nose.
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest pointer is the last index; it becomes the active pointer and the
                // reference for both slop and deltas.
                final int index = event.getPointerCount() - 1;
                final float x = event.getX(index);
                final float y = event.getY(index);
                mDownMotionX = x;
                mDownMotionY = y;
                mLastMotionX = x;
                mLastMotionY = y;
                mActivePointerId = event.getPointerId(index);

                multiTouch = true;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                // Only lifting the active pointer changes the tracked points.
                onSecondaryPointerUp(event);
                break;
        }

        super.onTouchEvent(event);
        return handled;
    }

    protected boolean shouldStartAdjusting(float x, float y) {
        // Hook for subclasses: returning true for a touch point turns an unclassified drag into
        // ADJUST_ANCHOR; the default never does.
        return false;
    }

    /**
     * Called when the user has started a touch event.
     */
    void onStartTrackingTouch() {
        // Clears the shared gesture so this drag is classified anew, and tells an attached scroll
        // view not to intercept.
        mIsDragging = true;
        mLastMotionX = mDownMotionX;
        mLastMotionY = mDownMotionY;
        currentGesture = null;

        if (mScrollView != null) mScrollView.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Called when the user has completed a touch event.
     */
    void onStopTrackingTouch() {
        mIsDragging = false;
        // -1000 marks the last point as unset until the next down or tracking start overwrites it.
        mLastMotionX = -1000;
        mLastMotionY = -1000;
        currentGesture = null;

        // The next touch starts as single-finger, so vertical drags go back to nose and horizontal
        // to head.
        multiTouch = false;

        if (mScrollView != null) mScrollView.requestDisallowInterceptTouchEvent(false);
    }

    /**
     * A pinch toggles between two zoom levels instead of scaling continuously. Spreading starts at
     * MIN_STRIP_ZOOM and animates up; pinching in starts at MAX_STRIP_ZOOM and animates down.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        ValueAnimator animator, reverseAnimator;

        public ScaleListener() {

            // Both animators are built once and reused, each running 250 ms. Every frame writes
            // stripZoom and resets mRenderedFrame so the renderer redraws.
            animator = ValueAnimator.ofFloat(1.0f, MAX_STRIP_ZOOM);
            reverseAnimator = ValueAnimator.ofFloat(MAX_STRIP_ZOOM, 1.0f);

            animator.setDuration(250);
            reverseAnimator.setDuration(250);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    stripZoom = (Float) (animation.getAnimatedValue());
                    mRenderedFrame = -1;
                }
            });

            reverseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    stripZoom = (Float) (animation.getAnimatedValue());
                    mRenderedFrame = -1;
                }
            });
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float oldStripZoom = stripZoom;

            // Matches only when stripZoom equals an end value exactly, so pinches during an
            // animation start nothing.
            if (stripZoom == MIN_STRIP_ZOOM) {
                if (detector.getScaleFactor() > 1) {
                    animator.start();
                }
            } else if (stripZoom == MAX_STRIP_ZOOM) {
                if (detector.getScaleFactor() < 1) {
                    reverseAnimator.start();
                }
            }

            if (oldStripZoom != stripZoom) {
                mRenderedFrame = -1;
            }

            return true;
        }
    }

    /**
     * Asks the parent not to intercept touch events while this view claims the drag.
     *
     * @param abortDrag true if this view claims the drag.
     */
    protected void attemptClaimDrag(boolean abortDrag) {
        // Passing false lets the parent intercept again.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(abortDrag);
        }
    }

    /**
     * Set by attachScrollView and toggled apart from the direct parent, so a wrapping scroll view
     * higher in the hierarchy also stops intercepting during a drag.
     */
    protected ScrollView mScrollView = null;
    protected ScaleGestureDetector mScaleDetector;

    /**
     * Handles a secondary pointer going up by moving the active pointer to another one.
     *
     * @param ev MotionEvent that triggered the call.
     */
    protected final void onSecondaryPointerUp(MotionEvent ev) {
        // The action word carries the lifted pointer's index in bits 8–15. Example: action 0x0106
        // gives index 1.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up.  Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mDownMotionX = ev.getX(newPointerIndex);
            mDownMotionY = ev.getY(newPointerIndex);
            mLastMotionX = mDownMotionX;
            mLastMotionY = mDownMotionY;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * Attach a scroll view to allow correct scrolling of a wrapped VTOTextureView
     *
     * @param scrollView The scroll view of the wrapper
     */

    public void attachScrollView(ScrollView scrollView) {
        // The stored view is what onStartTrackingTouch and onStopTrackingTouch switch interception
        // on and off for.
        mScrollView = scrollView;
    }
}
