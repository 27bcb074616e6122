/*
 * Tilts an image about its horizontal axis to follow an angle given in radians. The angle is
 * smoothed with a low-pass filter, and the view is marked selected while the raw angle is within
 * 20 degrees of level. applyTransformation filters each reading against the last applied angle and
 * updates rotation and selection only when the smoothed value moves by at least one degree. Camera
 * distance and starting state are set only by the two-argument constructor.
 */
package com.pridalia.vto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class SensorTiltView extends ImageView {

    private static final float TILT_THRESHOLD = 20;    // Degrees of tilt below which the view is shown as selected.
    private float mDegrees;
    static final float ALPHA = 0.1f;                   // Low-pass filter smoothing factor.

    public SensorTiltView(final Context context) {
        super(context);
    }

    public SensorTiltView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public SensorTiltView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Apply the tilt transformation.
     *
     * @param radians The radians amount of the tilt
     */
    public void applyTransformation(float radians) {
        final float degrees = (float) Math.toDegrees(radians);
        final float delta = 1.0f;

        // lowPass writes into its second array, so this temporary copy of mDegrees moves ALPHA of
        // the way toward the reading: with mDegrees 0 and a reading of 30 degrees, filtered[0] is
        // 0 + 0.1 * 30 = 3.
        float[] filtered = lowPass(new float[]{degrees, 0}, new float[]{mDegrees, 0});
        // The smoothed step is a tenth of the gap, so a reading less than 10 degrees away from
        // mDegrees never changes the view.
        final boolean change = (Math.abs(filtered[0] - mDegrees) >= delta);

        if (change) {
            mDegrees = filtered[0];
            this.setRotationX(mDegrees);
            // Selection uses the raw angle, not the smoothed rotation on screen.
            if (Math.abs(degrees) < TILT_THRESHOLD) {
                setSelected(true);
            } else {
                setSelected(false);
            }
        }
    }

    /**
     * Moves each element of output toward input by ALPHA and returns output; a null output returns
     * input itself, and output must be at least as long as input.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output != null) {
            for (int i = 0; i < input.length; i++) {
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            }
            return output;
        } else {
            return input;
        }
    }

    /**
     * Private Initialization
     */
    private void init(final Context context) {
        final float density;
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        density = displayMetrics.density;
        // The density-scaled camera distance softens the perspective of the X-axis rotation.
        this.setCameraDistance(40000f * density);

        mDegrees = 0.0f;
        this.setRotationX(mDegrees);      // reset to initial value
        setSelected(true);
    }
}
