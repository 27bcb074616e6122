/*
 * Earring capture screen built on the library's CaptureFragment, drawn with the card renderer.
 * Three factories store different arguments: a detectScale flag, a session id to fix, or test
 * settings that use a movie. Each factory also sets the static ModelFactory.useCards flag.
 * initRecordingAdapter binds the recording flipper, sounds and record button and installs
 * viewChangeCallback. That callback logs VTO_CaptureFace on turnLeft and posts show and close
 * events for the processing dialog on the Otto bus. The bus is fetched in onCreate and registered
 * only between onResume and onPause.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.symelix.vtoandroid.Events.NewCaptureProcessingDialogCloseEvent;
import com.symelix.vtoandroid.Events.NewCaptureProcessingDialogShowEvent;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Methods;
import com.pridalia.vto.adapter.CustomRecordingAdapter;
import com.pridalia.vto.adapter.RecordingAdapter;
import com.pridalia.vto.app.CaptureFragment;
import com.pridalia.vto.opengl.ModelFactory;
import com.pridalia.vto.opengl.VTOCardRenderer;
import com.pridalia.vto.opengl.VTORenderer;
import com.squareup.otto.Bus;

import java.util.HashMap;

public class EarringCaptureFragment extends CaptureFragment {
    String authValue;
    Bus bus;
    Activity activity = getActivity();
    String LoginStatus = "NA";
    SharedPreferences sharedPreferences;
    ProgressDialog ringProgressDialogg;
    /**
     * Filled each time the turnLeft state is entered; the same two keys are overwritten on every
     * pass.
     */
    HashMap<String, String> VTOData = new HashMap<>();

    public static EarringCaptureFragment newInstance(Boolean detectScale) {
        EarringCaptureFragment fragment = new EarringCaptureFragment();
        // useCards is static, so setting it affects the whole process and stays true after this
        // fragment is gone.
        ModelFactory.useCards = true;
        Bundle args = new Bundle();
        args.putBoolean("detectScale", detectScale);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Only fixSessionId is stored here, so detectScale is left unset in the arguments.
     */
    public static EarringCaptureFragment newFixInstance(String sessionId) {
        EarringCaptureFragment fragment = new EarringCaptureFragment();
        ModelFactory.useCards = true;
        Bundle args = new Bundle();
        args.putString("fixSessionId", sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    public static EarringCaptureFragment newTestInstance() {
        EarringCaptureFragment fragment = new EarringCaptureFragment();
        Bundle args = new Bundle();
        ModelFactory.useCards = true;
        args.putBoolean("detectScale", false);
        args.putBoolean("testUsingMovie", true);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Only three states are acted on; every other state falls through the switch without effect.
     */
    protected CustomRecordingAdapter.ViewChangeCallback viewChangeCallback = new CustomRecordingAdapter.ViewChangeCallback() {
        @Override
        public void viewChanged(CustomRecordingAdapter.RecordingState uiState) {
            switch (uiState) {
                case turnLeft:
                    // The token is re-read on every turnLeft, so a login change between captures
                    // is reflected in the event.
                    sharedPreferences = getActivity().getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
                    authValue = sharedPreferences.getString("authToken", "0");
                    if (!authValue.equalsIgnoreCase("0")) {
                        LoginStatus = "RegisteredUser";
                    } else {
                        LoginStatus = "GuestUser";
                    }

                    VTOData.put("Platform", "AndroidApp");
                    VTOData.put("Login", LoginStatus);


                    Methods.segmentAnalytics(getActivity(), "VTO_CaptureFace", VTOData);
                    break;
                case processing:
                    // bus is assigned in onCreate, so this post relies on the callback firing only
                    // after onCreate has run.
                    bus.post(new NewCaptureProcessingDialogShowEvent());
                    break;
                case review:
                    bus.post(new NewCaptureProcessingDialogCloseEvent());
                    break;
            }
        }
    };

    @Override
    protected VTORenderer sharedRenderer() {
        // The card renderer singleton pairs with the useCards flag set by the factories.
        return VTOCardRenderer.sharedRenderer();
    }

    @Override
    protected void initializeHeadTurn() {
        maxHeadTurn = 70;
    }

    @Override
    public RecordingAdapter initRecordingAdapter() {

        // The flipper is looked up in the host activity's view hierarchy, so that layout must
        // contain recording_state_flipper when the adapter is built.
        CustomRecordingAdapter customRecordingAdapter = new CustomRecordingAdapter(getActivity(), getActivity().findViewById(R.id.recording_state_flipper)) {
            // The setup hooks are empty, so each state's views stay as inflated.
            @Override
            public void setupPreRecordingView(View v) {

            }

            @Override
            public void setupTurnLeftView(View v) {

            }

            @Override
            public void setupTurnLeftToCenterView(View v) {

            }

            @Override
            public void setupTurnRightView(View v) {

            }

            @Override
            public void setupTurnRightToCenterView(View v) {

            }

            @Override
            public void setupProcessingView(View v) {

            }

            @Override
            public void setupReviewView(View v) {

            }
        };
        // Four sounds are passed, with the center clip used in both the second and fourth
        // positions.
        customRecordingAdapter.setSounds(R.raw.turn_left, R.raw.center, R.raw.turn_right, R.raw.center);
        customRecordingAdapter.setRecordButton(R.id.button_record);
        customRecordingAdapter.setViewChangeCallback(viewChangeCallback);
        return customRecordingAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus = BusProvider.getInstance().getBus();
    }

    @Override
    protected void setRetryAndDelay() {
        maxResultRequestRetries = 20;
        resultRequestDelay = 4500;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here mirrors the register in onResume.
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }
}
