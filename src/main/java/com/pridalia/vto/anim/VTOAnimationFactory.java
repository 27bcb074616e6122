/*
 * Builds Animator objects for on-screen demo hints: a dot that moves along a fixed path, and a
 * view that swings sideways while a yaw value is pushed to a head display on every frame. The
 * coordinate helpers scale fixed tables by the screen density into pixel arrays, and their negated
 * variants mirror the path; callers feed those arrays into dotAnimation. The two demoTurnHead
 * overloads share one choreography and differ only in where the per-frame yaw goes, the shared
 * VTORenderer or an RDPreviewView. Nothing is started here; callers start the returned animators.
 */
package com.pridalia.vto.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;

import com.pridalia.vto.opengl.RDPreviewView;
import com.pridalia.vto.opengl.VTORenderer;
import com.pridalia.vto.opengl.VTOTextureView;
import com.pridalia.vto.util.VTOUtil;

public class VTOAnimationFactory {

    private static final String TAG = VTOAnimationFactory.class.getSimpleName();

    /**
     * ObjectAnimator resolves these names by reflection to View.setTranslationX/Y, so the view
     * moves relative to its laid-out position without a new layout pass.
     */
    private static final String PROPERTY_TRANSLATION_X = "translationX";
    private static final String PROPERTY_TRANSLATION_Y = "translationY";

    /**
     * Total run time in ms of a dot animation. It is set on the whole set, which passes it down to
     * both translation tracks.
     */
    private static final int ANIM_ARROW_DURATION = 5000;

    /**
     * Base leg length in ms for the turn-head demo: the centre leg takes one unit (400 ms) and the
     * left sweep takes two (800 ms).
     */
    private static final int ANIM_DURATION_AUBREY = 400;

    /**
     * Creates a dot animation along the given coordinates
     * @param view view to animate
     * @return dot animation
     */
    public static AnimatorSet dotAnimation(View view, Animator.AnimatorListener animatorListener, float[] xCoords, float[] yCoords) {
        // The X and Y tracks run in parallel. ObjectAnimator spaces each array's values evenly
        // over the duration, so the arrays need not match in length: 16 x values against 32 y
        // values still both start at 0 ms and finish at 5000 ms.
        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator translationX = ObjectAnimator.ofFloat(view,
                VTOAnimationFactory.PROPERTY_TRANSLATION_X, xCoords);

        ValueAnimator translationY = ObjectAnimator.ofFloat(view,
                VTOAnimationFactory.PROPERTY_TRANSLATION_Y, yCoords);

        animatorSet.playTogether(translationX, translationY);
        animatorSet.setDuration(ANIM_ARROW_DURATION);
        // The listener receives the start and end of the set as a whole, not of each track.
        animatorSet.addListener(animatorListener);

        return animatorSet;
    }

    /**
     * 
     * The implementation of demo_turn_head.gif
     * 
     * @param view The view to animate
     * @param textureView The texture view on grey box; yaw updates go to the shared renderer
     * @return The demo animation
     */
    public static Animator demoTurnHead(final View view, final VTOTextureView textureView) {
        AnimatorSet animatorSet = new AnimatorSet();

        long durationTurnHeadLeft = 2 * ANIM_DURATION_AUBREY;
        long durationTurnHeadRight = ANIM_DURATION_AUBREY;

        // 100 scaled by density, so density 3 gives 300 px. The centre leg moves from 0 to +300 px
        // and the sweep from +300 to -300 px, twice the distance in twice the time, so both legs
        // travel at the same speed.
        float displacement = 100 * VTOUtil.getScreenDensity();  // unit = pixels
        ValueAnimator turnHeadLeft = ObjectAnimator.ofFloat(view,
                VTOAnimationFactory.PROPERTY_TRANSLATION_X, displacement, -displacement);
        turnHeadLeft.setDuration(durationTurnHeadLeft);
        turnHeadLeft.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Handler() binds to the looper of the current thread, which is the main thread in
                // animator callbacks. The view stays visible for 500 ms after the sweep ends and
                // is then hidden, unless the set has been started again meanwhile.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!animatorSet.isStarted()) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }, 500);

            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        turnHeadLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // TODO 2D : put in real live algorithms for yaw

                float yaw = -.25f;

                // This runs on every animation frame, so the renderer receives the fixed yaw of
                // -0.25 once per frame for the whole 800 ms sweep, not a value tied to the
                // animated position.
                VTORenderer.sharedRenderer().onGLMotionDetected(yaw, 0, VTOTextureView.VTOGesture.TURN_HEAD);

            }
        });


        ValueAnimator turnHeadCenter = ObjectAnimator.ofFloat(view,
                VTOAnimationFactory.PROPERTY_TRANSLATION_X, 0f, displacement);
        turnHeadCenter.setDuration(durationTurnHeadRight);
        turnHeadCenter.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                // The view is made visible only when the first leg starts, and bringToFront raises
                // it above its siblings in the same parent.
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        turnHeadCenter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float yaw = .25f;

                // Positive yaw on each frame of the centre leg, opposite in sign to the sweep's.
                VTORenderer.sharedRenderer().onGLMotionDetected(yaw, 0, VTOTextureView.VTOGesture.TURN_HEAD);
            }
        });

        // The center leg runs first, then the left sweep; each keeps its own duration, 1200 ms in
        // total.
        animatorSet.playSequentially(turnHeadCenter, turnHeadLeft);
        return animatorSet;
    }

    /**
     * The implementation of demo_turn_head.gif
     * 
     * @param view The view to animate
     * @param previewView The preview view that receives the yaw delta
     * @return The demo animation
     */
    public static Animator demoTurnHead(final View view, final RDPreviewView previewView) {
        // Same timing, path and visibility handling as the renderer overload; only the target of
        // the per-frame yaw differs.
        AnimatorSet animatorSet = new AnimatorSet();

        long durationTurnHeadLeft = 2 * ANIM_DURATION_AUBREY;
        long durationTurnHeadRight = ANIM_DURATION_AUBREY;

        float displacement = 100 * VTOUtil.getScreenDensity();  // unit = pixels
        ValueAnimator turnHeadLeft = ObjectAnimator.ofFloat(view,
                VTOAnimationFactory.PROPERTY_TRANSLATION_X, displacement, -displacement);
        turnHeadLeft.setDuration(durationTurnHeadLeft);
        turnHeadLeft.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Same delayed hide as the renderer overload: 500 ms after the sweep ends, the
                // view goes GONE unless the set is running again.
                new Handler().postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!animatorSet.isStarted()) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }, 500);

            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        turnHeadLeft.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // TODO 2D : put in real live algorithms for yaw

                float yaw = -.25f;

                // The delta goes to the given preview view on every frame instead of to the shared
                // renderer.
                previewView.setDelta(yaw);

            }
        });


        ValueAnimator turnHeadCenter = ObjectAnimator.ofFloat(view,
                VTOAnimationFactory.PROPERTY_TRANSLATION_X, 0f, displacement);
        turnHeadCenter.setDuration(durationTurnHeadRight);
        turnHeadCenter.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
                view.bringToFront();
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        turnHeadCenter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float yaw = .25f;

                previewView.setDelta(yaw);
            }
        });

        // Each leg keeps its own duration, 1200 ms in total.
        animatorSet.playSequentially(turnHeadCenter, turnHeadLeft);
        return animatorSet;
    }

    /**
     * Builds a fresh array on each call. The 16 steps of 30, divided by 3, give 0, 10, … 150
     * before scaling, so at density 2 the dot ends 300 px to the right of its start.
     */
    public static float[] getDotAnimationXCoordinates() {
        float[] xCoordinates = new float[]{0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330, 360, 390, 420, 450};
        for (int i = 0; i< xCoordinates.length; i++) {
            xCoordinates[i] = xCoordinates[i] / 3;
            xCoordinates[i] *= VTOUtil.getScreenDensity();
        }
        return xCoordinates;
    }

    /**
     * Mirrors the path horizontally by negating a freshly built array, so results returned by the
     * positive helper are never altered.
     */
    public static float[] getDotAnimationNegativeXCoordinates() {
        float[] xCoordinates = getDotAnimationXCoordinates();
        for (int i = 0; i<xCoordinates.length; i++) {
            xCoordinates[i] *= -1;
        }
        return xCoordinates;
    }

    /**
     * 32 vertical offsets that grow slowly and then faster. Each is shifted by 40 and divided by
     * 3, so the first entry, 0, becomes about 13.3 and the last, 64, becomes about 34.7 before
     * density; at density 3 the path runs from 40 px to 104 px.
     */
    public static float[] getDotAnimationYCoordinates() {
        float[] yCoordinates = new float[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 27, 30, 33, 36, 39, 42, 46, 50, 54, 59, 64};
        for (int i = 0; i<yCoordinates.length; i++) {
            yCoordinates[i] += 40;
            yCoordinates[i] /= 3;
            yCoordinates[i] *= VTOUtil.getScreenDensity();
        }
        return yCoordinates;
    }

    /**
     * Mirrors the path vertically, so the dot starts about 13.3 density-scaled units above its
     * position and moves upward.
     */
    public static float[] getDotAnimationNegativeYCoordinates() {
        float[] yCoordinates = getDotAnimationYCoordinates();
        for (int i = 0; i<yCoordinates.length; i++) {
            yCoordinates[i] *= -1;
        }
        return yCoordinates;
    }
}
