/*
 * Drives the on-screen guidance for a head-turn recording. Before recording, it shows a timed
 * help-text sequence and a tilt indicator fed by accelerometer and magnetometer readings. While
 * recording, it shows a chain of arrow images, dot animations and sound cues. A tap on the record
 * container starts the session, or cancels it while recording, and reports through
 * RecordingCallback. Each dot animation's end listener schedules the next step only while
 * isRecording is true, so the chain runs left, back to center, right, back to center, then into
 * reviewRecording. pause, destroy and retry clear isRecording and remove pending runnables; retry
 * and resume register the sensors again.
 */
package com.pridalia.vto.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridalia.vto.anim.VTOAnimationFactory;
import com.pridalia.vto.dialog.ActionDialog;
import com.pridalia.vto.dialog.VTODialog;
import com.pridalia.vto.opengl.RDPreviewView;
import com.pridalia.vto.util.VTOUtil;
import com.pridalia.vto.view.SensorTiltView;
import com.pridalia.vto.view.VTOTextView;

import io.binocular.capturelibrary.R;

import org.apache.commons.lang3.ArrayUtils;

public class RecordingAdapter {

    protected final static String TAG = RecordingAdapter.class.getSimpleName();

    /**
     * Delay in ms before each posted arrow step, and before the first arrow step after recording
     * starts.
     */
    protected static final int ANIMATION_DELAY_TIME = 750;

    /**
     * Codes passed to getAnimatorListener; each names the dot move that just ended and selects the
     * step that follows it.
     */
    protected static class AnimationDirection {
        public static final int CENTER_TO_LEFT = 0;
        public static final int LEFT_TO_CENTER = 1;
        public static final int CENTER_TO_RIGHT = 2;
        public static final int RIGHT_TO_CENTER = 3;
    }

    /**
     * Calls to the host: startRecording on the first accepted tap, cancelRecording on a tap during
     * recording, resetRecording when the cancel dialog is dismissed, and stopRecording when the
     * last dot move ends.
     */
    public interface RecordingCallback {
        public void startRecording();
        public void cancelRecording();
        public void resetRecording();
        public void stopRecording();
    }

    protected RecordingCallback mCallback;

    protected Context context;

    protected View view;

    protected ImageView mAnimationView;

    protected ImageView mDotView;

    protected RDPreviewView mPreviewView;

    protected VTOTextView mLabel;

    protected View mLine;

    protected Handler handler;

    protected ImageView handView;

    protected View recordText;

    protected ImageView btnImage;

    protected  View btnRecord ;

    /**
     * True from the record tap until cancel, pause, destroy or retry; the help-text runnables,
     * show methods and animation listeners read it to decide whether to continue.
     */
    protected boolean isRecording;

    /**
     * Set by the load-complete listener and cleared by each play, so a cue plays only once the
     * sound queued for it has finished loading.
     */
    protected boolean soundLoaded = false;

    protected SoundPool soundPool;

    /**
     * Id of the next cue to play; each step that plays a cue replaces it with the load of the
     * following one.
     */
    protected int soundId;

    /**
     * Allows a single tilt warning per adapter; the click handler clears it and nothing in this
     * class sets it again.
     */
    protected boolean shouldWarn = true;

    protected View mProcessingContainer;

    protected SensorTiltView mTiltView;

    protected SensorManager mSensorManager;

    /**
     * Latest magnetometer and accelerometer readings (x, y, z), the azimuth, pitch and roll from
     * getOrientation in radians, and the 3x3 rotation matrix stored row by row in nine floats.
     */
    protected float[] mValuesMagnet;
    protected float[] mValuesAccel;
    protected float[] mValuesOrientation;
    protected float[] mRotationMatrix;
    protected SensorEventListener mEventListener;

    /**
     * Leaves context, view and every view field unset and does not call init, so no listeners or
     * sounds exist until those fields are assigned and init runs.
     */
    protected RecordingAdapter() {

    }

    /**
     * init runs at once, so the view must already contain every id that init looks up.
     */
    public RecordingAdapter(Context context, View view) {
        this.context = context;
        this.view = view;

        init();
    }

    public void setRecordingCallback(RecordingCallback callback) {
        mCallback = callback;
    }

    /**
     * Order matters: views are bound before the sensor listener and click handler use them, and
     * the first cue load and the help-text timer are started last.
     */
    protected void init()  {
        mTiltView = (SensorTiltView) view.findViewById(R.id.sensor_tilt_view);
        btnRecord =  view.findViewById(R.id.bottom_container);
        btnImage = (ImageView) view.findViewById(R.id.btn_record);
        recordText = view.findViewById(R.id.record_text);
        mAnimationView = (ImageView) view.findViewById(R.id.recording_animation_view);
        mDotView = (ImageView) view.findViewById(R.id.recording_focal_circle);
        mLabel = (VTOTextView) view.findViewById(R.id.tv_recording_help_label);
        mProcessingContainer = view.findViewById(R.id.processing_container);
        mLine = view.findViewById(R.id.center_line);
        handView = (ImageView) view.findViewById(R.id.hand_imageview);


        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        mValuesMagnet  = new float[3];
        mValuesAccel   = new float[3];
        mValuesOrientation = new float[3];
        mRotationMatrix = new float[9];

        mEventListener = new SensorEventListener() {

            /**
             * Processes sensor data
             */
            @Override
            public void onSensorChanged(SensorEvent event) {

                // An event refreshes only its own sensor's copy, and the orientation is then
                // recomputed from the newest pair; events from any other sensor type return before
                // that recomputation.
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
                        break;
                    case Sensor.TYPE_ACCELEROMETER:
                        System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
                        break;
                    default:
                        return;
                }

                SensorManager.getRotationMatrix(mRotationMatrix, null, mValuesAccel, mValuesMagnet);
                // Swapping the Y axis for Z changes which rotation getOrientation reports at index
                // 1 (pitch), the only value passed to the tilt view.
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X,
                        SensorManager.AXIS_Z, mRotationMatrix);
                SensorManager.getOrientation(mRotationMatrix, mValuesOrientation);
                mTiltView.applyTransformation(mValuesOrientation[1]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        VTOUtil.loadDeviceInfo(context);
        int width = VTOUtil.getScreenWidth();
        // The animation view spans the screen width at height width / 2.8125, truncated to an int;
        // a 1080 px wide screen gives 384 px.
        int height = (int) (width / 2.8125);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.BELOW, R.id.top_container);
        // 60 dp converted to pixels and truncated; at density 3.0 the margin is 180 px.
        params.topMargin = (int)(60 * (VTOUtil.getScreenDensity()));
        mAnimationView.setLayoutParams(params);

        RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dotParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Puts the dot 190 dp from the top of the parent, centered horizontally; that is 570 px at
        // density 3.0.
        dotParams.topMargin = (int)(190 * (VTOUtil.getScreenDensity()));
        mDotView.setLayoutParams(dotParams);

        registerSensorListeners();

        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // If the tilt view is not selected, the first tap only shows a warning and clears
                // shouldWarn. The next tap then starts recording whatever the tilt.
                if (!mTiltView.isSelected() && shouldWarn) {

                    shouldWarn = false;

                    ActionDialog dialog = new ActionDialog(context);
                    dialog.setTitle(context.getString(R.string.dialog_record_tilted_title));
                    dialog.setSubtitle(context.getString(R.string.dialog_record_tilted_subtitle));
                    dialog.setButtonText(context.getString(R.string.ok));
                    dialog.show();

                } else if (!isRecording) {

                    // Set first so the pending help-text runnables return early and the show
                    // methods and listeners in the arrow chain are allowed to proceed.
                    isRecording = true;

                    // remove tilt guide view
                    mSensorManager.unregisterListener(mEventListener);
                    mTiltView.setVisibility(View.GONE);

                    showArrowViews();
                    btnImage.setSelected(true);

                    mCallback.startRecording();
                } else {
                    // cancelRecording runs before retry resets the views, and retry, just below,
                    // makes the button clickable again. resetRecording waits until the dialog is
                    // dismissed.
                    btnRecord.setClickable(false);
                    isRecording = false;
                    mCallback.cancelRecording();
                    soundPool.autoPause();
                    retry();

                    VTODialog dialog = new VTODialog(v.getContext());
                    dialog.setTitle(context.getString(R.string.dialog_record_canceled_title));
                    dialog.setSubtitle(context.getString(R.string.dialog_record_canceled_subtitle));
                    dialog.setCancelable(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mCallback.resetRecording();
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Allows up to 10 simultaneous streams on the music stream. Loading is asynchronous, so
        // soundLoaded stays false until the first cue has loaded.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // turn_left is the first cue, played by showLeftArrow.
        soundId = soundPool.load(context, R.raw.turn_left, 1);

        btnImage.setVisibility(View.INVISIBLE);
        recordText.setVisibility(View.INVISIBLE);
        mLabel.setText(context.getString(R.string.dialog_record_help_1));
        // Help text runs help_1, then help_2 after 2 s, then help_3 after 2 more s. The record
        // button and its text appear only at the 4 s mark. A recording started earlier keeps its
        // own instructions.
        mLabel.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isRecording) {
                    return;
                }
                mLabel.setText(context.getString(R.string.dialog_record_help_2));
                mLabel.postDelayed(mRunnable, 2000);
            }
        }, 2000);
    }

    /**
     * Final help-text stage, which also reveals the record button hidden in init; retry sets this
     * same state directly.
     */
    protected Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (isRecording) {
                return;
            }
            mLabel.setText(context.getString(R.string.dialog_record_help_3));
            btnImage.setVisibility(View.VISIBLE);
            recordText.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Stops the chain, the sensors and the sound, but leaves the views as they are. resume
     * registers only the sensors again, so an interrupted recording is not continued by resume.
     */
    public void pause() {

        isRecording = false;
        //Stop listening to sensor events
        mSensorManager.unregisterListener(mEventListener);

        if (handler != null) {
            handler.removeCallbacks(animateHandView);
            handler.removeCallbacks(animateArrowViews);
        }

        // Arrow steps are posted on mAnimationView rather than handler, so they are removed
        // separately.
        mAnimationView.removeCallbacks(RightArrow);
        mAnimationView.removeCallbacks(RightBackArrow);
        mAnimationView.removeCallbacks(LeftBackArrow);
        mAnimationView.removeCallbacks(LeftArrow);

        // autoPause pauses every stream currently playing in this pool.
        soundPool.autoPause();
    }

    /**
     * Cancels the same runnables as pause, but keeps the sensors registered and the sound playing;
     * retry calls it before resetting the views.
     */
    public void destroy() {
        isRecording = false;
        if (handler != null) {
            handler.removeCallbacks(animateHandView);
            handler.removeCallbacks(animateArrowViews);
        }

        mAnimationView.removeCallbacks(RightArrow);
        mAnimationView.removeCallbacks(RightBackArrow);
        mAnimationView.removeCallbacks(LeftBackArrow);
        mAnimationView.removeCallbacks(LeftArrow);
    }

    public void resume() {
        registerSensorListeners();

    }

    /**
     * Both sensors are needed because each event recomputes the orientation from the latest
     * accelerometer and magnetometer values together.
     */
    protected void registerSensorListeners() {
        // register sensor listeners
        mSensorManager.registerListener(mEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(mEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Posted once, 1 s after showHandAnimation. Removing itself first drops any other pending copy
     * on the same handler before the demo animation starts. Any exception from the animation is
     * printed and swallowed.
     */
    protected final Runnable animateHandView = new Runnable() {

        @Override
        public void run() {

            try {
                handler.removeCallbacks(this);
                VTOAnimationFactory.demoTurnHead(handView, mPreviewView).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Replaces handler, so pause and destroy can later cancel runnables only on this newest
     * handler.
     */
    public void showHandAnimation() {
        handler = new Handler();
        handler.postDelayed(animateHandView, 1000);
    }

    /**
     * First step of the arrow chain, run 750 ms after recording starts: it hides the record text
     * and starts the left move.
     */
    protected final Runnable animateArrowViews = new Runnable() {

        @Override
        public void run() {
            try {
                handler.removeCallbacks(this);
                recordText.setVisibility(View.INVISIBLE);
                showLeftArrow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used only as an argument to the head-turn demo in animateHandView.
     */
    public void setPreviewView(RDPreviewView previewView) {
        mPreviewView = previewView;
    }

    /**
     * Third step, posted by showRightArrow: the dot moves from center to right along the factory's
     * coordinates, the center line hides, and turn_right plays while turn_center loads for
     * RightBackArrow.
     */
    protected Runnable RightArrow = new Runnable() {
        public void run() {
            mAnimationView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_arrow_right));
            float[] x = VTOAnimationFactory.getDotAnimationXCoordinates();
            float[] y = VTOAnimationFactory.getDotAnimationYCoordinates();
            AnimatorSet zigZagAnimation = VTOAnimationFactory.dotAnimation(mDotView, getAnimatorListener(AnimationDirection.CENTER_TO_RIGHT), x, y);
            zigZagAnimation.start();

            mLine.setVisibility(View.INVISIBLE);
            mLabel.setText(context.getString(R.string.dialog_record_help_rotate_right));

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (soundLoaded) {
                soundLoaded = false;
                soundPool.play(soundId, vol, vol, 1, 0, 1f);
                soundId = soundPool.load(context, R.raw.turn_center, 1);
            }
        }
    };

    protected Runnable RightBackArrow = new Runnable() {
        public void run() {
            mAnimationView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_arrow_back));
            float[] x = VTOAnimationFactory.getDotAnimationXCoordinates();
            float[] y = VTOAnimationFactory.getDotAnimationYCoordinates();

            // Reversing both arrays runs the center-to-right path backwards, so the dot goes from
            // right to center.
            ArrayUtils.reverse(x);
            ArrayUtils.reverse(y);
            AnimatorSet zigZagAnimation = VTOAnimationFactory.dotAnimation(mDotView, getAnimatorListener(AnimationDirection.RIGHT_TO_CENTER), x, y);
            zigZagAnimation.start();
            mLine.setVisibility(View.VISIBLE);
            mLabel.setText(context.getString(R.string.dialog_record_help_rotate_to_center));


            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // No next cue is loaded here because this is the last move; retry loads turn_left
            // again.
            if (soundLoaded) {
                soundLoaded = false;
                soundPool.play(soundId, vol, vol, 1, 0, 1f);
            }
        }
    };

    /**
     * Second step: the negative-x path, reversed, brings the dot from the left back to center.
     * turn_center plays and turn_right is loaded for RightArrow.
     */
    protected Runnable LeftBackArrow = new Runnable() {
        public void run() {
            mAnimationView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_arrow_center));
            float[] x = VTOAnimationFactory.getDotAnimationNegativeXCoordinates();
            float[] y = VTOAnimationFactory.getDotAnimationYCoordinates();
            ArrayUtils.reverse(x);
            ArrayUtils.reverse(y);
            AnimatorSet zigZagAnimation = VTOAnimationFactory.dotAnimation(mDotView, getAnimatorListener(AnimationDirection.LEFT_TO_CENTER), x, y);
            zigZagAnimation.start();

            mLine.setVisibility(View.VISIBLE);
            mLabel.setText(context.getString(R.string.dialog_record_help_rotate_to_center));

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (soundLoaded) {
                soundLoaded = false;
                soundPool.play(soundId, vol, vol, 1, 0, 1f);
                soundId = soundPool.load(context, R.raw.turn_right, 1);
            }
        }
    };

    /**
     * Only swaps the image and shows the view; showLeftArrow starts the dot animation for this
     * step itself.
     */
    protected Runnable LeftArrow = new Runnable() {
        public void run() {
            mAnimationView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_arrow_left));
            mAnimationView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posts only while recording, so an animation that ends after pause or cancel schedules
     * nothing.
     */
    public void showRightArrow() {
        if (isRecording) {
            mAnimationView.postDelayed(RightArrow, ANIMATION_DELAY_TIME);
        }
    }

    public void showRightBackArrow() {
        if (isRecording) {
            mAnimationView.postDelayed(RightBackArrow, ANIMATION_DELAY_TIME);
        }
    }

    /**
     * Unlike the other show methods it does not check isRecording; it is reached from
     * animateArrowViews. It plays turn_left, loaded in init or retry, and queues turn_center for
     * LeftBackArrow.
     */
    public void showLeftArrow() {

        mAnimationView.post(LeftArrow);

        float[] x = VTOAnimationFactory.getDotAnimationNegativeXCoordinates();
        float[] y = VTOAnimationFactory.getDotAnimationYCoordinates();
        mDotView.setVisibility(View.VISIBLE);
        VTOAnimationFactory.dotAnimation(mDotView, getAnimatorListener(AnimationDirection.CENTER_TO_LEFT), x, y).start();

        mLabel.setText(context.getString(R.string.dialog_record_help_rotate_left));
        mLine.setVisibility(View.INVISIBLE);


        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // If the queued cue has not loaded yet, both the play and the next load are skipped, and
        // soundId keeps the earlier cue for the next step.
        if (soundLoaded) {
            soundLoaded = false;
            soundPool.play(soundId, vol, vol, 1, 0, 1f);
            soundId = soundPool.load(context, R.raw.turn_center, 1);
        }
    }

    public void showLeftBackArrow() {
        if (isRecording) {
            mAnimationView.postDelayed(LeftBackArrow, ANIMATION_DELAY_TIME);
        }
    }

    /**
     * Replaces handler, as showHandAnimation does; the first arrow step follows 750 ms later.
     */
    protected void showArrowViews() {
        handler = new Handler();
        handler.postDelayed(animateArrowViews, ANIMATION_DELAY_TIME);
    }

    /**
     * Example: when the CENTER_TO_LEFT move ends during recording, showLeftBackArrow posts
     * LeftBackArrow 750 ms later. That step's LEFT_TO_CENTER end then leads on to RightArrow. An
     * end reached while not recording does nothing.
     */
    protected Animator.AnimatorListener getAnimatorListener(final int direction) {

        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isRecording) {

                    switch (direction) {

                        case AnimationDirection.CENTER_TO_LEFT:
                            showLeftBackArrow();
                            break;
                        case AnimationDirection.LEFT_TO_CENTER:
                            showRightArrow();
                            break;
                        case AnimationDirection.CENTER_TO_RIGHT:
                            showRightBackArrow();
                            break;
                        case AnimationDirection.RIGHT_TO_CENTER:
                            reviewRecording();
                            break;
                    }
                }
            }

            // Animator also calls onAnimationEnd after a cancel, so only isRecording there keeps a
            // canceled move from advancing the chain.
            @Override
            public void onAnimationCancel(Animator animator) {
            }
        };
    }

    /**
     * Returns to the ready state reached at the end of the help text. It reloads turn_left as the
     * first cue and cancels pending steps through destroy. It then restores the button, tilt view
     * and help_3 text, hides the guidance views and registers the sensors again. soundLoaded
     * becomes true when that reload completes.
     */
    public void retry() {

        isRecording = false;
        soundId = soundPool.load(context, R.raw.turn_left, 1);

        destroy();

        mLabel.setVisibility(View.VISIBLE);
        mLabel.setText(context.getString(R.string.dialog_record_help_3));

        btnImage.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.VISIBLE);
        btnRecord.setClickable(true);
        btnImage.setSelected(false);

        mTiltView.setVisibility(View.VISIBLE);

        recordText.setVisibility(View.VISIBLE);
        mAnimationView.setVisibility(View.GONE);
        mDotView.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        mProcessingContainer.setVisibility(View.GONE);

        resume();
    }

    /**
     * Reached when the right-to-center move ends. The button stays unclickable here, and
     * hideProcessing later hides the processing container and shows the drag-to-review hint.
     */
    protected void reviewRecording() {

        mCallback.stopRecording();
        mLabel.setVisibility(View.INVISIBLE);
        mProcessingContainer.setVisibility(View.VISIBLE);
        btnImage.setVisibility(View.INVISIBLE);

        mAnimationView.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        mDotView.setVisibility(View.GONE);
        btnRecord.setClickable(false);
    }

    public void hideProcessing() {
        mProcessingContainer.setVisibility(View.GONE);
        mLabel.setVisibility(View.VISIBLE);
        mLabel.setText(context.getString(R.string.dialog_record_help_drag_to_review));
    }
}
