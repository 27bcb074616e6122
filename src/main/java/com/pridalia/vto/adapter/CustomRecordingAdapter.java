/*
 * Drives a seven-screen ViewFlipper through a timed head-turn capture. The record button starts
 * recording and sets the turnLeft state, and updateUIState then schedules that state's Runnable on
 * the handler. Each Runnable shows its screen, reports the state to viewChangeCallback, may play
 * that step's sound, advances recordingState and calls updateUIState again, so the chain runs
 * turnLeft, leftToCenter, turnRight, rightToCenter, processing, review. showProcessing stops
 * recording, and hideProcessing later reveals the review screen. Optional sounds load one at a
 * time into a SoundPool, their durations set the gaps between screens, and pause, destroy and
 * retry cancel any queued step.
 */
package com.pridalia.vto.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.pridalia.vto.dialog.VTODialog;
import com.pridalia.vto.util.VTOUtil;

import io.binocular.capturelibrary.R;

public class CustomRecordingAdapter extends RecordingAdapter{

	public interface ViewChangeCallback{
		public void viewChanged(RecordingState newState);
	}

	public enum RecordingState{
		pre_capture,
		turnLeft,
		leftToCenter,
		turnRight,
		rightToCenter,
		processing,
		review
	}

	public CustomRecordingAdapter(Context context, View view) {
		super(context, view);
	}

	/**
	 * Delay in milliseconds before the next screen when the step just shown has no sound set;
	 * setTransitionTime changes it.
	 */
	protected int defaultTransition = 2500;

	/**
	 * One slot per sound step, in the order turn left, left to center, turn right, right to
	 * center; 0 means no sound for that step.
	 */
	protected int[] soundResourceIDs;
	/**
	 * Per-slot delay in milliseconds, the clip's duration plus 150, or 0 when no duration could be
	 * read.
	 */
	protected int[] soundLengths;
	protected boolean usingSound = false;
	/**
	 * Slot whose sound is loaded or loading; a step plays only when this matches its own slot.
	 */
	protected int currentSoundIndex = 0;

	protected ViewFlipper recordingView;
	/**
	 * The step the next Runnable shows; each Runnable reports it to the callback and then advances
	 * it.
	 */
	protected RecordingState recordingState = RecordingState.pre_capture;
	protected ViewChangeCallback viewChangeCallback;

	protected ViewGroup preRecordingView;
	/**
	 * Child positions in the ViewFlipper; init and the Runnables rely on the layout holding the
	 * screens in exactly this order.
	 */
	public final static int PRERECORDING_VIEW_INDEX = 0;
	public final static int TURN_LEFT_VIEW_INDEX = 1;
	public final static int TURN_LEFT_TO_CENTER_VIEW_INDEX = 2;
	public final static int TURN_RIGHT_VIEW_INDEX = 3;
	public final static int TURN_RIGHT_TO_CENTER_VIEW_INDEX = 4;
	public final static int PROCESSING_VIEW_INDEX = 5;
	public final static int REVIEW_VIEW_INDEX = 6;

	/**
	 * Must be set before recording starts, since every step calls it without a null check.
	 */
	public void setViewChangeCallback(ViewChangeCallback cb){
		viewChangeCallback = cb;
	}

    @Override
    protected void init() {
    	// view must be a ViewFlipper whose children 0 to 6 match the index constants; each child
    	// is handed to its setup hook.
    	recordingView = (ViewFlipper)view;

    	this.setupPreRecordingView(recordingView.getChildAt(PRERECORDING_VIEW_INDEX));
    	this.setupTurnLeftView(recordingView.getChildAt(TURN_LEFT_VIEW_INDEX));
    	this.setupTurnLeftToCenterView(recordingView.getChildAt(TURN_LEFT_TO_CENTER_VIEW_INDEX));
    	this.setupTurnRightView(recordingView.getChildAt(TURN_RIGHT_VIEW_INDEX));
    	this.setupTurnRightToCenterView(recordingView.getChildAt(TURN_RIGHT_TO_CENTER_VIEW_INDEX));
    	this.setupProcessingView(recordingView.getChildAt(PROCESSING_VIEW_INDEX));
    	this.setupReviewView(recordingView.getChildAt(REVIEW_VIEW_INDEX));

        // Every scheduled step is posted to this handler, so steps cannot be scheduled before init
        // runs.
        handler = new Handler();

        //load device specs
        VTOUtil.loadDeviceInfo(context);

        recordingView.setDisplayedChild(PRERECORDING_VIEW_INDEX);
    }

    /**
     * Pass 0 for any step that should stay silent; the screen after that step then waits
     * defaultTransition instead.
     */
    public void setSounds(int turnLeftResourceID, int leftToCenterResourceID, int turnRightResourceID, int rightToCenterResourceID){
    	usingSound = true;
    	soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC,0);
    	soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,int status) {
				soundLoaded=true;
			}
		});
    	// Starts at -1 so the first increment in loadNewSound lands on slot 0.
    	currentSoundIndex = -1;
    	soundResourceIDs = new int[4];
    	soundLengths = new int[4];
    	soundResourceIDs[0] = turnLeftResourceID;
    	soundResourceIDs[1] = leftToCenterResourceID;
    	soundResourceIDs[2] = turnRightResourceID;
    	soundResourceIDs[3] = rightToCenterResourceID;
    	// Only one sound is loaded at a time; loadNewSound loads the first set slot here and the
    	// next after each play.
    	loadNewSound();

    	// Durations are read for every slot up front, so each delay method can look one up by slot
    	// index.
    	getSoundPlaybackTimes();
    }

    /**
     * Reads each raw resource's duration through MediaMetadataRetriever; a slot with an ID but no
     * file descriptor or duration metadata gets 0, which makes its delay immediate rather than the
     * default.
     */
    private void getSoundPlaybackTimes(){
    	MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
    	for(int i=0; i<soundResourceIDs.length; ++i){
    		if(soundResourceIDs[i] != 0){
    			AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundResourceIDs[i]);
	    		if(afd != null){
		    		metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		    		String soundLengthMetadata = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		    		if(soundLengthMetadata != null){
		    			// For a clip of 1200 ms the metadata reads "1200" and soundLengths[i]
		    			// becomes 1350.
		    			soundLengths[i] = Integer.parseInt(soundLengthMetadata);
		    			soundLengths[i] += 150; // Adding a small epsilon so the new screen will display after the sound file completes
		    		}
		    		else{
		    			soundLengths[i] = 0;
		    		}
	    		}
	    		else{
	    			soundLengths[i] = 0;
	    		}
    		}
    		else{
    			soundLengths[i] = 0;
    		}
    	}
    }
    
    // The record button is looked up in the pre-recording layout
    public void setRecordButton(int recordButtonID){
    	// Requires init to have run, since recordingView is read here.
    	btnRecord = recordingView.getChildAt(PRERECORDING_VIEW_INDEX).findViewById(recordButtonID);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !isRecording ) {   //if we are not already recording
                    isRecording = true;
                    showArrowViews();
                    
                    mCallback.startRecording();

                } else {
                    //we are recording, so let's stop
                    btnRecord.setClickable(false);
                    isRecording = false;

                    mCallback.cancelRecording();


                    // soundPool is only created by setSounds.
                    if(usingSound){
                        soundPool.autoPause();
                    }

                    // retry cancels queued steps and returns to the pre-recording screen before
                    // the dialog appears.
                    retry();

                    VTODialog dialog = new VTODialog(v.getContext());
                    dialog.setTitle(context.getString(R.string.dialog_record_canceled_title));
                    dialog.setSubtitle(context.getString(R.string.dialog_record_canceled_subtitle));
                    dialog.setCancelable(false);
                    // mCallback.resetRecording runs only once the dialog is dismissed.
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
    }

    /**
     * First step, posted without delay; leaving the state at leftToCenter makes updateUIState
     * schedule the next screen after slot 0's length.
     */
    protected Runnable showTurnLeft = new Runnable() {

		@Override
		public void run() {
			recordingView.setDisplayedChild(TURN_LEFT_VIEW_INDEX);
			viewChangeCallback.viewChanged(recordingState);
			if(usingSound){
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Plays only the sound of this step's own slot, once it has loaded; otherwise this
				// step stays silent but the sequence still moves on.
				if(soundLoaded && currentSoundIndex == 0) {
					soundLoaded = false;
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
					// Starts loading the next set slot while this one plays, so a later step can
					// find it ready.
					loadNewSound();
				}
			}

			recordingState = RecordingState.leftToCenter;
			updateUIState();

		}

	};

	/**
	 * Same pattern for slot 1; if slot 1 is empty, loadNewSound has already moved the index past
	 * it, so this step stays silent.
	 */
	protected Runnable showLeftToCenter = new Runnable() {

		@Override
		public void run() {
			recordingView.setDisplayedChild(TURN_LEFT_TO_CENTER_VIEW_INDEX);
			viewChangeCallback.viewChanged(recordingState);
			if(usingSound){
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(soundLoaded && currentSoundIndex == 1) {
					soundLoaded = false;
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
					loadNewSound();
				}
			}

			recordingState = RecordingState.turnRight;
			updateUIState();

		}

	};

	/**
	 * Same pattern for slot 2, moving the state on to rightToCenter.
	 */
	protected Runnable showTurnRight = new Runnable() {

		@Override
		public void run() {
			recordingView.setDisplayedChild(TURN_RIGHT_VIEW_INDEX);
			viewChangeCallback.viewChanged(recordingState);
			if(usingSound){
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				if(soundLoaded && currentSoundIndex == 2) {
					soundLoaded = false;
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
					loadNewSound();
				}
			}

			recordingState = RecordingState.rightToCenter;
			updateUIState();

		}

	};

	protected Runnable showRightToCenter = new Runnable() {

		@Override
		public void run() {
			recordingView.setDisplayedChild(TURN_RIGHT_TO_CENTER_VIEW_INDEX);
			viewChangeCallback.viewChanged(recordingState);
			if(usingSound){
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Slot 3 is the last, so no further load follows the play.
				if(soundLoaded && currentSoundIndex == 3) {
					soundLoaded = false;
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
				}
			}

			recordingState = RecordingState.processing;
			updateUIState();

		}

	};

	/**
	 * Sets review, which updateUIState leaves unscheduled, so the chain ends here; the review
	 * screen waits for hideProcessing.
	 */
	protected Runnable showProcessing = new Runnable() {

		@Override
		public void run() {
			recordingView.setDisplayedChild(PROCESSING_VIEW_INDEX);
			viewChangeCallback.viewChanged(recordingState);

        	recordingState = RecordingState.review;
        	updateUIState();
        	
     	 	mCallback.stopRecording();
		}

	};

	/**
	 * Maps the current state to the call that schedules its screen: turnLeft is posted at once,
	 * the next four are delayed, and review or pre_capture schedule nothing.
	 */
	protected void updateUIState(){
		switch(recordingState){
			case turnLeft:
				showLeftArrow();
				break;
			case leftToCenter:
				showLeftBackArrow();
				break;
			case rightToCenter:
				showRightBackArrow();
				break;
			case turnRight:
				showRightArrow();
				break;
			case processing:
				reviewRecording();
				break;
			case review:
				break;
			default:
				break;
		}
	}
    
    @Override
    public void hideProcessing(){
    	
    	// Switches screens only if the sequence reached review; after a cancel the state is
    	// turnLeft, so the pre-recording screen stays.
    	if(recordingState == RecordingState.review){
    		recordingView.setDisplayedChild(REVIEW_VIEW_INDEX);
    		viewChangeCallback.viewChanged(recordingState);
    	}

    }

    @Override
    public void retry(){
    	
    	isRecording = false;
    	// destroy clears pending steps and sets currentSoundIndex to 0, which the sound branch
    	// below then puts back to -1.
    	this.destroy();
        // Reloads from the first set slot, as setSounds does; without sounds there is nothing to
        // load.
        if(usingSound){
            currentSoundIndex = -1;
            loadNewSound();
        }
        
        recordingView.setDisplayedChild(PRERECORDING_VIEW_INDEX);
    	// The pre-recording screen shows while the state is turnLeft; the next record tap sets
    	// turnLeft again through showArrowViews.
    	recordingState = RecordingState.turnLeft;
		this.resume();
    	
    }

    @Override
    public void resume(){
    	
    }

    /**
     * Removes every queued step so none fires while paused; resume here is empty, so the sequence
     * does not continue on its own.
     */
    @Override
    public void pause(){

    	isRecording = false;
    	if(handler != null){
    		handler.removeCallbacks(showTurnLeft);
    		handler.removeCallbacks(showTurnRight);
    		handler.removeCallbacks(showLeftToCenter);
    		handler.removeCallbacks(showRightToCenter);
    		handler.removeCallbacks(showProcessing);
    	}
    	// Like the cancel path, only setSounds creates soundPool.
    	if(usingSound){
    		soundPool.autoPause();
    	}
    }

    /**
     * Same cancellation as pause but without pausing sound; it leaves currentSoundIndex at 0, so
     * callers using sound must reset it, as retry does.
     */
    @Override
    public void destroy(){
    	
    	isRecording = false;
    	if(handler != null){
    		handler.removeCallbacks(showTurnLeft);
    		handler.removeCallbacks(showTurnRight);
    		handler.removeCallbacks(showLeftToCenter);
    		handler.removeCallbacks(showRightToCenter);
    		handler.removeCallbacks(showProcessing);
    	}
    	currentSoundIndex = 0;
    }

	@Override
    public void showHandAnimation(){
		// Don't do anything
	}
	
	@Override
    protected void showArrowViews(){
		// Called on the record tap; starting at turnLeft makes updateUIState post the first step.
		recordingState = RecordingState.turnLeft;
		updateUIState();
    }

    @Override
    public void showLeftArrow(){
    	// Posted with no delay so the turn-left screen appears as recording starts.
    	handler.post(showTurnLeft);
    }

    /**
     * Each delay uses the duration of the sound just played, so the next screen appears after that
     * sound ends; a step with no sound set waits the default transition.
     */
    @Override
    public void showLeftBackArrow(){
    	// With a 1200 ms turn-left clip, soundLengths[0] is 1350, so left-to-center appears 1350
    	// ms after turn-left.
    	if(usingSound && soundResourceIDs[0] != 0){
    		handler.postDelayed(showLeftToCenter, soundLengths[0]);
    	}
    	else{
    		handler.postDelayed(showLeftToCenter, defaultTransition);
    	}
    }

    @Override
    public void showRightArrow(){
    	// Slot 1, the left-to-center sound, times the switch to turn right.
    	if(usingSound && soundResourceIDs[1] != 0){
    		handler.postDelayed(showTurnRight, soundLengths[1]);
    	}
    	else{
    		handler.postDelayed(showTurnRight, defaultTransition);
    	}
    }

    @Override
    public void showRightBackArrow(){
    	// Slot 2, the turn-right sound, times the switch to right-to-center.
    	if(usingSound && soundResourceIDs[2] != 0){
    		handler.postDelayed(showRightToCenter, soundLengths[2]);
    	}
    	else{
    		handler.postDelayed(showRightToCenter, defaultTransition);
    	}
    }

    @Override
    protected void reviewRecording(){
    	// Slot 3, the right-to-center sound, times the switch to processing.
    	if(usingSound && soundResourceIDs[3] != 0){
    		handler.postDelayed(showProcessing, soundLengths[3]);
    	}
    	else{
    		handler.postDelayed(showProcessing, defaultTransition);
    	}
    }
    
    /**
     * Requires setSounds to have run, since it reads soundResourceIDs and soundPool. Example with
     * slots {a, 0, c, 0}: from -1 it loads a at 0; after a plays it skips 1 and loads c at 2;
     * after c plays it skips 3 and stops at 4, loading nothing, and the outer check keeps it at 4.
     */
    public void loadNewSound(){
    	// The index moves past every empty slot, so it stops on the next slot with a sound or past
    	// the end.
    	if(currentSoundIndex < soundResourceIDs.length){
    		currentSoundIndex++;
    		// Skip slots that have no sound set
    		while(currentSoundIndex < soundResourceIDs.length && soundResourceIDs[currentSoundIndex] == 0){
    			currentSoundIndex++;
    		}
			if(currentSoundIndex < soundResourceIDs.length){
				soundId = soundPool.load(context, soundResourceIDs[ currentSoundIndex],1);
			}
    	}
    }
    
    /**
     * Affects only steps whose slot has no sound set; the value goes straight to postDelayed.
     */
    public void setTransitionTime(int milliseconds){
    	defaultTransition = milliseconds;
    }
    
    public void setupPreRecordingView(View view){
    	// Override in child class implementations to set up the views
    }
    public void setupTurnLeftView(View view){
    	// Override in child class implementations to set up the views
    }
    public void setupTurnLeftToCenterView(View view){
    	// Override in child class implementations to set up the views
    }
    public void setupTurnRightView(View view){
    	// Override in child class implementations to set up the views
    }
    public void setupTurnRightToCenterView(View view){
    	// Override in child class implementations to set up the views
    }
    public void setupProcessingView(View view){
    	// Override in child class implementations to set up the views
    }
    public void setupReviewView(View view){
    	// Override in child class implementations to set up the views
    }
    

}
