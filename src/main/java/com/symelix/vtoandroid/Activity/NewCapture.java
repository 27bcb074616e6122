/*
 * Runs the earring capture screen, hosting an EarringCaptureFragment and reacting to its callbacks
 * through CaptureFragment.OnFragmentInteractionListener. onCreate shows a blocking "prepare"
 * dialog and wires the buttons. If camera and storage permissions are missing it requests them
 * first; once they are granted, setupPreRecording adds the fragment. The fragment then reports
 * onSessionCreated, which dismisses that dialog and stores the session id, and later
 * onCaptureComplete or onCaptureFailure. newSessionID is the shared state: approval hands it to
 * SessionActivity, while start over, help, close, back and failure delete that session's files.
 * Processing dialogs are driven by Otto bus events, received only between onResume and onPause.
 */
package com.symelix.vtoandroid.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLES10;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symelix.vtoandroid.Events.NewCaptureProcessingDialogCloseEvent;
import com.symelix.vtoandroid.Events.NewCaptureProcessingDialogShowEvent;
import com.symelix.vtoandroid.Fragments.EarringCaptureFragment;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Methods;
import com.symelix.vtoandroid.Utils.Network;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pridalia.vto.app.CaptureFragment;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.util.CameraUtil;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that owns the capture flow; the fragment calls back into it through the listener
 * methods below.
 */
public class NewCapture extends ActionBarActivity implements CaptureFragment.OnFragmentInteractionListener {

    /**
     * Holds this activity so the anonymous listeners can use it as a Context; it must be set
     * before segmentCallForVTO runs.
     */
    Activity activity;

    Bus bus;

    private EarringCaptureFragment cFragment;
    /**
     * Null until the fragment reports a session; it is overwritten by onSessionCreated and
     * onCaptureComplete and is read for approval and for every session-file deletion.
     */
    private String newSessionID;
    private TextView approveCaptureButton, rejectCaptureButton;

    private VTOSessionManager sessionManager;

    /**
     * Non-cancelable dialog shown in onCreate; it is dismissed only in onSessionCreated or
     * onDestroy.
     */
    ProgressDialog ringProgressDialog;

    /**
     * Created only when a NewCaptureProcessingDialogShowEvent arrives, so it stays null until
     * then.
     */
    ProgressDialog processingProgressDialog;

    /**
     * Defaults to an empty string and takes the intent's "prev" extra when present; it is
     * forwarded to SessionActivity on approval.
     */
    String prev;


    /**
     * Set to "RegisteredUser" or "Guest" by segmentCallForVTO before each analytics call.
     */
    String LoginStatus = "NA";

    /**
     * Reused across analytics calls; segmentCallForVTO overwrites its Platform and Login keys each
     * time.
     */
    HashMap<String, String> VTOData = new HashMap<>();

    //Variable to save authToken
    String authValue;

    ImageView close_button, help_button,switchUI,switchUITextSuggestion;

    SharedPreferences sharedPreferences;

    RelativeLayout newCaptureMainLayout;



    /**
     * Wraps the base context with Calligraphy so its custom fonts apply to views inflated by this
     * activity; this has to happen here, before any layout is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_capture);

        activity = this;

        // The bus is only obtained here; registration waits for onResume so that subscriptions
        // follow the visible lifecycle.
        bus = BusProvider.getInstance().getBus();


        // Runs after activity is assigned, because segmentCallForVTO reads SharedPreferences
        // through that field.
        segmentCallForVTO("NewLook");

        // The user cannot dismiss this dialog, so it blocks the screen until the fragment reports
        // a session or the activity is destroyed, for example after a permission denial finishes
        // it.
        ringProgressDialog = ProgressDialog.show(activity, "Please wait ....", "While we prepare for Capture....", true);
        ringProgressDialog.setCancelable(false);

        getSupportActionBar().hide();

        sessionManager = VTOSessionManager.getInstance();

        prev="";

        // Each level is null-checked so an intent without extras, or without the key, leaves prev
        // as the empty string.
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("prev")!=null) {
            prev = getIntent().getExtras().getString("prev");
        }

        approveCaptureButton = (TextView) findViewById(R.id.continue_button);
        rejectCaptureButton = (TextView) findViewById(R.id.start_over);
        close_button = (ImageView) findViewById(R.id.new_capture_close_button);
        help_button = (ImageView) findViewById(R.id.new_capture_help_button);
        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                segmentCallForVTO("TUT_Start");

                Intent i = new Intent(activity,AppTourActivity.class);

                // The unapproved capture's files are deleted before leaving for the tour; any
                // failure is logged and navigation still proceeds.
                if(newSessionID!=null){
                    VTOSessionManager sessionManager = VTOSessionManager.getInstance();
                    try {
                        sessionManager.deleteSessionFromFilesystem(sessionManager.getSessionById(activity, newSessionID));
                    }
                    catch(Exception e){
                        Crashlytics.logException(e);
                    }
                }

                activity.startActivity(i);
                // The activity finishes before the slide transition is set, so the tour replaces
                // this screen rather than stacking on it.
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // Approve and start over stay hidden until onCaptureComplete makes them visible.
        approveCaptureButton.setVisibility(View.INVISIBLE);
        rejectCaptureButton.setVisibility(View.INVISIBLE);

        approveCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                segmentCallForVTO("CaptureRecording");
                Methods.setEventTracker(activity,"New Capture", "Approve Capture clicked", "Capture Approved in New Capture page");

                // Opens the session view for the current newSessionID and passes prev along; this
                // screen then finishes.
                Intent i = SessionActivity.getSessionIntent(activity, newSessionID, true);

                i.putExtra("prev",prev);

                startActivity(i);
                finish();
            }
        });

        rejectCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start over rebinds the swap button and restarts recording in the existing
                // fragment first, then deletes the rejected session's files. newSessionID keeps
                // the old id until the fragment reports again.
                setupPreRecordingView(findViewById(R.id.capture_pre_recording));

                // restart capture
                cFragment.restartRecording();

                Methods.setEventTracker(activity, "New Capture", "Start Over Clicked", "Capture Rejected in New Capture page");

                segmentCallForVTO("StartOverIntermediate");

                try {
                    VTOSessionManager sessionManager = VTOSessionManager.getInstance();

                    if (sessionManager != null) {
                        sessionManager.deleteSessionFromFilesystem(sessionManager.getSessionById(activity, newSessionID));
                    }
                }
                catch(Exception e){
                    Crashlytics.logException(e);
                }
                // hide the controls
                approveCaptureButton.setVisibility(View.INVISIBLE);
                rejectCaptureButton.setVisibility(View.INVISIBLE);
            }
        });

        // check camera permission
        if(!hasPermission()) {
            // Request code 11 is the one matched in onRequestPermissionsResult; the fragment is
            // only added once both permissions come back granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
        }
        else {
            // show pre-recording controls
            setupPreRecording();
        }

        getSupportActionBar().setTitle("New Capture");

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches delete the current session's files, if any, and finish, so the
                // value of prev does not change what close does.
                if(!prev.equalsIgnoreCase("")) {

                    if(newSessionID!=null){
                        VTOSessionManager sessionManager = VTOSessionManager.getInstance();
                        try {
                            sessionManager.deleteSessionFromFilesystem(sessionManager.getSessionById(activity, newSessionID));
                        }
                        catch(Exception e){
                            Crashlytics.logException(e);
                        }
                    }

                    if (activity != null) {
                        activity.finish();
                    }
                }
                else{
                    if(newSessionID!=null){
                        VTOSessionManager sessionManager = VTOSessionManager.getInstance();
                        try {
                            sessionManager.deleteSessionFromFilesystem(sessionManager.getSessionById(activity, newSessionID));
                        }
                        catch(Exception e){
                            Crashlytics.logException(e);
                        }
                    }

                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        });

        try {
            // Each lookup has its own try, so a failing cast only logs and leaves that one field
            // null. The listeners below are wrapped in try blocks as well.
            newCaptureMainLayout = (RelativeLayout) findViewById(R.id.main_layout_capture);
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }

        try {
            switchUI = (ImageView) findViewById(R.id.switch_ui);
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }


        try {
            switchUITextSuggestion = (ImageView) findViewById(R.id.switch_ui_text_suggestion);
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }


        try {
            // A tap anywhere on the main layout hides the switch-camera suggestion text.
            newCaptureMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        switchUITextSuggestion.setVisibility(View.INVISIBLE);
                    }
                    catch(Exception e){
                        Crashlytics.logException(e);
                    }

                }
            });
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }

        try {
            // The hide step and the flip step have separate try blocks, so a failure to hide the
            // suggestion still lets cFragment.flipCamera run.
            switchUI.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        switchUITextSuggestion.setVisibility(View.INVISIBLE);
                    }
                    catch(Exception e){
                        Crashlytics.logException(e);
                    }

                    try {
                        cFragment.flipCamera();
                    }
                    catch(Exception e){
                        Crashlytics.logException(e);
                    }
                }
            });
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }

    }

    /**
     * Returns true only when both CAMERA and WRITE_EXTERNAL_STORAGE are granted; if either one is
     * missing, both are requested.
     */
    private boolean hasPermission() {
        return (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Creates the fragment, binds the swap button and adds the fragment to capture_container. Any
     * exception is logged and replaced by an error dialog whose Ok closes the screen.
     */
    private void setupPreRecording() {
        try {
            cFragment = EarringCaptureFragment.newInstance(false);
            setupPreRecordingView(findViewById(R.id.capture_pre_recording));

            // commitAllowingStateLoss does not throw if the activity's state has already been
            // saved, as it might be when this runs from the permission callback; the added
            // fragment may then be missing after a restore.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.capture_container, cFragment, null).commitAllowingStateLoss();
        } catch (Exception e) {
            Crashlytics.logException(e);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Error");
            builder.setMessage("Sorry, this feature is not available in your phone.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Called on first setup and again before every restart, and each call replaces the swap
     * button's listener. A tap plays a FlipInX animation on the main layout and asks the fragment
     * to swap cameras.
     */
    public void setupPreRecordingView(View view) {
        ImageButton cameraSwapButton = (ImageButton) view.findViewById(R.id.swap_camera_button);
        cameraSwapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View mainLayout = findViewById(R.id.main_layout_capture);
                YoYo.with(Techniques.FlipInX).playOn(mainLayout);
                cFragment.swapCamera();
            }
        });
        // disable swapping if there is only one camera
        if(Camera.getNumberOfCameras() < 2){
            cameraSwapButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the fragment has a session. It uses the GL renderer string to decide whether the
     * switch-camera controls are shown, then dismisses the prepare dialog and records the id. A
     * null renderer, or one for which CameraUtil.shouldFlipCamera is false, hides both controls.
     */
    @Override
    public void onSessionCreated(String sessionId) {

        try {
            if (GLES10.glGetString(GLES10.GL_RENDERER) != null) {
                if (CameraUtil.shouldFlipCamera(GLES10.glGetString(GLES10.GL_RENDERER))) {
                    // Visibility changes are posted with runOnUiThread so they apply on the UI
                    // thread, whichever thread delivers this callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switchUI.setVisibility(View.VISIBLE);
                                switchUITextSuggestion.setVisibility(View.VISIBLE);
                            }
                            catch (Exception e){
                                Crashlytics.logException(e);
                            }
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                switchUI.setVisibility(View.INVISIBLE);
                                switchUITextSuggestion.setVisibility(View.INVISIBLE);
                            }
                            catch (Exception e){
                                Crashlytics.logException(e);
                            }
                        }
                    });
                }
            }
            else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            switchUI.setVisibility(View.INVISIBLE);
                            switchUITextSuggestion.setVisibility(View.INVISIBLE);
                        }
                        catch (Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                });
            }

        }catch (Exception e){
            Crashlytics.logException(e);
        }


        // This runs after the try, so the prepare dialog is dismissed even if the renderer check
        // threw.
        ringProgressDialog.dismiss();

        newSessionID = sessionId;
    }

    /**
     * Logs the failure, closes any processing dialog and deletes the session files, then shows a
     * dialog chosen by session status. Every Try again button resets the pre-recording view and
     * restarts recording in the same fragment.
     */
    @Override
    public void onCaptureFailure(String sessionId) {

        Methods.setEventTracker(activity, "New Capture", "Capture Failure", "Capture Failure in New Capture page");

        //Capture failure
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The session is looked up by the sessionId argument before the deletion below, and its
        // status later picks the message.
        VTOSession session = sessionManager.getSessionById(this, sessionId);

        try {
            // processingProgressDialog exists only after a show event has arrived, so it is dismissed
            // only when set, and the deletion that follows still runs.
            if (processingProgressDialog != null) processingProgressDialog.dismiss();
            VTOSessionManager sessionManager = VTOSessionManager.getInstance();
            // Deletion uses the stored newSessionID rather than the sessionId argument. An
            // exception here is logged and the dialog is still built.
            sessionManager.deleteSessionFromFilesystem(sessionManager.getSessionById(activity, newSessionID));
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }


        // Statuses 3 and 4 get the server-issue message. Any other non-null status except 5 gets
        // the network-failure message while offline; otherwise, as for a null session or status 5,
        // the follow-the-instructions message.
        if (session != null && (session.status == 3 || session.status == 4)) {

            ///pop up with error message
            builder.setTitle("Capture did not complete");
            // Worked case: status 4 lands here whatever the network state, while status 2 lands
            // here neither offline nor online.
            builder.setMessage("There was some issue with our servers\nRequesting you to try again");
            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // setup pre-recording
                    setupPreRecordingView(findViewById(R.id.capture_pre_recording));

                    // restart capture
                    cFragment.restartRecording();
                }
            });

        } else if (session != null && session.status != 5 && !Network.isOnline(activity)) {

            new Network();
            // The Settings button opens system settings and leaves this screen open. Try Again
            // resets the pre-recording view and restarts recording in the same fragment.
            ///no internet, pop up - request to connect to internet, try again
            builder.setTitle("Network Failure");
            builder.setMessage("Please connect to a network and try again.");
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            });
            builder.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // setup pre-recording
                    setupPreRecordingView(findViewById(R.id.capture_pre_recording));

                    // restart capture
                    cFragment.restartRecording();
                }
            });
        } else {
            ///Capture did not succeed
            builder.setTitle("Capture did not Complete");
            // Reached, for example, by status 2 while online, by status 5 while offline, or when
            // no session was found.
            builder.setMessage("Requesting you to follow the instructions and try again.");
            builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // setup pre-recording
                    setupPreRecordingView(findViewById(R.id.capture_pre_recording));

                    // restart capture
                    cFragment.restartRecording();
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Only one dialog is created; its buttons are the only way back into recording after a
        // failure.
        dialog.show();
    }

    /**
     * Marks the capture as finished: it reveals approve and start over and stores the id, so
     * approval opens this session.
     */
    @Override
    public void onCaptureComplete(String sessionId) {

        Methods.setEventTracker(activity,"New Capture", "Capture Complete","Capture complete in New Capture page");


        // make final result controls visible
        approveCaptureButton.setVisibility(View.VISIBLE);
        rejectCaptureButton.setVisibility(View.VISIBLE);

        newSessionID = sessionId;
    }

    @Override
    public void onScaleComplete(String sessionId) {

    }

    @Override
    public void onScaleFailure(String sessionId) {

    }

    /**
     * Back deletes the current session's files, if any, and finishes directly; both branches of
     * the prev check end in finish.
     */
    @Override
    public void onBackPressed() {

        if(newSessionID!=null){
            VTOSessionManager sessionManager = VTOSessionManager.getInstance();
            try {
                sessionManager.deleteSessionFromFilesystem(sessionManager.getSessionById(activity, newSessionID));
            }
            catch(Exception e){
                Crashlytics.logException(e);
            }
        }

        // prev is re-read from the intent here, in the same way as in onCreate.
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("prev")!=null) {
            prev = getIntent().getExtras().getString("prev");
        }

            if(prev.equalsIgnoreCase("")) {
            finish();
        }
        else {
            finish();
        }
    }

//    Subscribing to NewCaptureProcessingDialogShowEvent message
    @Subscribe public void NewCapturePocessingDialogHandleMethod(NewCaptureProcessingDialogShowEvent message){
        // Each show event builds a new non-cancelable processing dialog and stores it in
        // processingProgressDialog, replacing any earlier reference.
        processingProgressDialog = ProgressDialog.show(activity, "Please wait ....", "While we process your capture ....",true);
        processingProgressDialog.setCancelable(false);

    }

    //    Subscribing to NewCaptureProcessingDialogCloseEvent message
    @Subscribe public void NewCaptureProcessingDialogCloseMethod(NewCaptureProcessingDialogCloseEvent message){
        // A close event that arrives before any show event hits a null dialog; the exception is
        // caught and logged.
        try {
            processingProgressDialog.dismiss();
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }

    }

//    Unregistering Otto bus from NewCaptureActivity
    @Override
    protected void onPause() {
        // Unregistering on pause means events posted while this screen is not in front are not
        // delivered to its subscribers.
        super.onPause();
        bus.unregister(this);
    }

//    Registering Otto bus from NewCaptureActivity
    @Override
    protected void onResume() {
        // Registering on resume, paired with the unregister in onPause, keeps the activity
        // registered at most once at a time.
        super.onResume();
        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Both dismissals share one try, so a missing processingProgressDialog is only logged after
            // the first dialog has already been dismissed.
            ringProgressDialog.dismiss();
            processingProgressDialog.dismiss();
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Derives the login state from the stored authToken and sends the screen name to Segment with
     * Platform and Login. A missing token reads as "0" and is reported as Guest; any other value
     * is reported as RegisteredUser.
     */
    public void segmentCallForVTO(String screen_name) {
        sharedPreferences = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);

        authValue = sharedPreferences.getString("authToken", "0");


        if (!authValue.equalsIgnoreCase("0")) {
            LoginStatus = "RegisteredUser";
        } else {
            LoginStatus = "Guest";
        }

        // Both keys are put on every call, so a token change between calls is reflected in the
        // next event.
        VTOData.put("Platform", "AndroidApp");
        VTOData.put("Login", LoginStatus);

        Methods.segmentAnalytics(activity, screen_name, VTOData);
    }

    /**
     * Handles only request code 11, and only when Methods.isActivityAlive accepts the activity;
     * other codes fall through with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(Methods.isActivityAlive(activity)) {
            switch (requestCode) {
                // Example: grantResults of {GRANTED, DENIED} fails the check below, so the toast
                // shows and the screen closes; {GRANTED, GRANTED} adds the fragment.
                case 11: {
                    // If request is cancelled, the result arrays are empty, and the screen closes
                    // as on a denial.
                    if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // show pre-recording controls
                        setupPreRecording();
                    } else {
                        // permission denied, close the capture screen
                        Toast.makeText(activity, "Please provide permission to proceed.", Toast.LENGTH_SHORT).show();
                        // Finishing also triggers onDestroy, which dismisses the prepare dialog
                        // that is still showing.
                        finish();
                    }
                    return;
                }
            }
        }
    }
}
