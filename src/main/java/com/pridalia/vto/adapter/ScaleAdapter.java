/*
 * Shows a horizontally mirrored QR code framed by four bars and, once the code is detected, plays
 * a countdown sound and reports when it is done. startScale makes the view visible and loads the
 * sound. setDetectionStatus colors the bars blue or with the error color and, on detection, plays
 * the sound if it has loaded. countdownComplete becomes true 3.5 s after that play. show and hide
 * swap between the QR overlay and the top and bottom containers with their shadows.
 */
package com.pridalia.vto.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridalia.vto.util.VTOUtil;
import com.pridalia.vto.view.MirroredTextView;

import io.binocular.capturelibrary.R;

public class ScaleAdapter {

    private final static String TAG = ScaleAdapter.class.getSimpleName();

    private Context context;

    private View view;

    private ImageView qrCode;

    private View bar1;

    private View bar2;

    private View bar3;

    private View bar4;

    private View topContainer;

    private View bottomContainer;

    private View topShadow;

    private View bottomShadow;

    private MirroredTextView mInstructionsText;

    private SoundPool soundPool;

    private boolean soundLoaded = false;
    /**
     * Becomes true 3.5 s after the countdown starts and is what countdownComplete returns; this
     * class does not reset it.
     */
    private boolean soundPlayed = false;

    private int soundId;

    private View qrContainer;

    public View getQRCodeImage() {
        return qrCode;
    }

    public View getQRContainer() {
        return qrContainer;
    }

    public ScaleAdapter(Context context, View view) {
        this.context = context;

        this.view = view;

        init();
    }

    private void init() {

        qrCode = (ImageView) view.findViewById(R.id.qr_code);
        // A 180° rotation about the Y axis mirrors the image horizontally.
        qrCode.setRotationY(180);

        qrContainer = view.findViewById(R.id.qr_code_container);

        mInstructionsText = (MirroredTextView) view.findViewById(R.id.instructions_message);

        bar1 = view.findViewById(R.id.bar1);
        bar2 = view.findViewById(R.id.bar2);
        bar3 = view.findViewById(R.id.bar3);
        bar4 = view.findViewById(R.id.bar4);
        topContainer = view.findViewById(R.id.top_container);
        bottomContainer = view.findViewById(R.id.bottom_container);
        topShadow = view.findViewById(R.id.top_shadow);
        bottomShadow = view.findViewById(R.id.bottom_shadow);

        VTOUtil.loadDeviceInfo(context);
        float width = VTOUtil.getScreenWidth();

        // A square with sides equal to the screen width, for example 1080 x 1080 px on a 1080 px
        // wide screen; the float width is truncated back to an int.
        android.widget.RelativeLayout.LayoutParams layoutParams = new android.widget.RelativeLayout.LayoutParams((int)width, (int)width);

        qrCode.setLayoutParams(layoutParams);
        qrCode.invalidate();
    }

    /**
     * Called with each detection result. The first true call with a loaded sound starts the
     * countdown; later true calls find soundLoaded false and only recolor the bars.
     */
    public void setDetectionStatus(boolean detected) {
        if (detected) {
            bar1.setBackgroundColor(context.getResources().getColor(R.color.blue));
            bar2.setBackgroundColor(context.getResources().getColor(R.color.blue));
            bar3.setBackgroundColor(context.getResources().getColor(R.color.blue));
            bar4.setBackgroundColor(context.getResources().getColor(R.color.blue));

            playCountdown();
        } else {
            bar1.setBackgroundColor(context.getResources().getColor(R.color.error));
            bar2.setBackgroundColor(context.getResources().getColor(R.color.error));
            bar3.setBackgroundColor(context.getResources().getColor(R.color.error));
            bar4.setBackgroundColor(context.getResources().getColor(R.color.error));
        }
    }

    /**
     * Reverses show: the bars and QR container go, and the top and bottom containers with their
     * shadows return.
     */
    public void hide() {
        bar1.setVisibility(View.GONE);
        bar2.setVisibility(View.GONE);
        bar3.setVisibility(View.GONE);
        bar4.setVisibility(View.GONE);
        qrContainer.setVisibility(View.GONE);
        topContainer.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.VISIBLE);
        topShadow.setVisibility(View.VISIBLE);
        bottomShadow.setVisibility(View.VISIBLE);
    }

    public void show() {
        bar1.setVisibility(View.VISIBLE);
        bar2.setVisibility(View.VISIBLE);
        bar3.setVisibility(View.VISIBLE);
        bar4.setVisibility(View.VISIBLE);
        qrContainer.setVisibility(View.VISIBLE);
        topContainer.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        topShadow.setVisibility(View.GONE);
        bottomShadow.setVisibility(View.GONE);

        // After 3 s the instruction view is mirrored and its text is replaced with the line-up
        // prompt.
        mInstructionsText.postDelayed(new Runnable() {

            @Override
            public void run() {
                String line_up = context.getString(R.string.scale_line_up_qr);

                mInstructionsText.mirrorText();
                mInstructionsText.setText(line_up);
            }
        }, 3000);
    }

    /**
     * Stays false if detection arrived before the sound finished loading, because playCountdown
     * then plays nothing.
     */
    public boolean countdownComplete() {
        return soundPlayed;
    }

    public void startScale() {
        view.setVisibility(View.VISIBLE);

        // Must run before detection can play the countdown. Until the load completes, soundLoaded
        // stays false and playCountdown does nothing. A pool from an earlier start is released.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        soundId = soundPool.load(context, R.raw.countdown_321, 1);
    }

    /**
     * Clearing soundLoaded makes the countdown play at most once per load started by startScale.
     * The 3500 ms delay, not the end of playback, marks the countdown as complete.
     */
    private void playCountdown() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (soundLoaded) {
            soundLoaded = false;
            soundPool.play(soundId, vol, vol, 1, 0, 1f);
            // new Handler() uses the calling thread's Looper, so a detection reported here needs a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPlayed = true;
                }
            }, 3500);
        }
    }
}
