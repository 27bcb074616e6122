package com.pridalia.vto.dialog;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Shown when the media volume is muted, since recording is guided by voice cues; the activity's
 * volume keys then control the media stream so the user can turn it up at once.
 */
public class VolumeDialog extends ActionDialog {

    public VolumeDialog(Activity activity) {
        super(activity);
        // The activity keeps the media stream for its keys after the dialog closes; the dialog's
        // own window needs it while shown.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle("Volume is off");
        setSubtitle("Turn up the volume with the volume buttons to hear the recording instructions.");
        setButtonText("OK");
    }
}
