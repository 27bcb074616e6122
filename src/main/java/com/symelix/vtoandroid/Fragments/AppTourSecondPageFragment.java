package com.symelix.vtoandroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.symelix.vtoandroid.Activity.NewCapture;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Methods;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class AppTourSecondPageFragment extends Fragment {
    Button IAmReady;
    Button Skip;
    int height;
    int width;
    /**
     * An android.resource URI built in onCreate and parsed in onCreateView; onCreate always runs
     * first, so the value is set by then.
     */
    String appTourVideoPath;
    DisplayMetrics displayMetrics;
    View rootView;
    VideoView videoView;
    SeekBar seekBar;
    Bus bus;
    Activity activity;
    /**
     * Created in seekBarSetup, and it reschedules itself while the video plays.
     */
    Runnable onEverySecond;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity=getActivity();
        try {
            // The authority part of an android.resource URI is the package name, so it must match
            // the application package for the raw resource to resolve.
            appTourVideoPath="android.resource://com.symelix.vtoandroid/"+ R.raw.apptourvideo;
        }catch(Exception e){
            Crashlytics.logException(e);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bus= BusProvider.getInstance().getBus();
        rootView = inflater.inflate(R.layout.app_tour_secondpages, container, false);
        IAmReady=(Button) rootView.findViewById(R.id.secondpagenextbutton1);
        Skip=(Button) rootView.findViewById(R.id.secondpageskipbutton2);
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        Methods.setEventTracker(getActivity(), "App Tour - 1", "Loading App Tour page number - 1", "AppTour");
        videoView = (VideoView)rootView.findViewById(R.id.secondpagevideoview);
        seekBar = (SeekBar)rootView.findViewById(R.id.seekbar);
        // Full width and 70% of the display height; for example, 1920 px gives (int)(1920 * 0.7f)
        // = 1344 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(height * 0.7f));
        try {
            videoView.setLayoutParams(layoutParams);
            videoView.requestLayout();
        }catch (Exception e){
            Crashlytics.logException(e);
        }
        // The duration is only known once the media is prepared, so the seek bar's maximum is set
        // from here rather than before start.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                seekBarSetup();
            }


        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                segmentCallForVideoComplete();
            }
        });

        videoView.setVideoURI(Uri.parse(appTourVideoPath));

        // VideoView holds a start request until preparation finishes, so calling it right after
        // setting the URI is enough.
        videoView.start();



        IAmReady.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Finishing the host after the launch means Back from the capture screen does
                    // not return to the tour.
                    if (activity != null) {
                        Intent i = new Intent(activity, NewCapture.class);
                        activity.startActivity(i);
                        activity.finish();
                    }
                }
                catch(Exception e)
                {
                    Crashlytics.logException(e);
                }
                // Runs whether or not the launch above threw, so TUT_Complete is sent even on
                // failure.
                segmentCallForVideoComplete();

            }
        });

        Skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                segmentCallFOrSkipTutorial();

                activity.finish();

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The runnable's setProgress calls arrive with fromUser false and are ignored
                // here, so automatic updates never trigger a seek.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return rootView;



    }


    @Override
    public void onResume() {
        super.onResume();
        // The bus is a shared instance obtained in onCreateView, and registration is paired with
        // the unregister in onPause.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    /**
     * A stored token other than "0" gives TUT_Login "RegisteredUser" and "0" gives "User";
     * TUT_Platform is set from Methods.isTablet. Failures, including a null activity, are logged
     * to Crashlytics and not rethrown.
     */
    public void segmentCallForVideoComplete(){
        try {
            HashMap<String, String> VTODataForVideoComplete = new HashMap<>();
            SharedPreferences sharedPreferences = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
            String authValue = sharedPreferences.getString("authToken", "0");
            if (!authValue.equalsIgnoreCase("0")) {
                VTODataForVideoComplete.put("TUT_Login", "RegisteredUser");

            } else {
                VTODataForVideoComplete.put("TUT_Login", "User");
            }

            if (Methods.isTablet(activity)) {

                VTODataForVideoComplete.put("TUT_Platform", "AndroidTablet");

            } else {

                VTODataForVideoComplete.put("TUT_Platform", "AndroidMobile");
            }
            Methods.segmentAnalytics(activity, "TUT_Complete", VTODataForVideoComplete);
        }
        catch(Exception e)
        {
            Crashlytics.logException(e);
        }
    }
    /**
     * Sends the same login and platform properties as the completion event, under the name
     * TUT_Skip.
     */
    public void segmentCallFOrSkipTutorial(){
        try {
            HashMap<String, String> VTODataForSkipTutorial = new HashMap<>();

            SharedPreferences sharedPreferences = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
            String authValue = sharedPreferences.getString("authToken", "0");
            if (!authValue.equalsIgnoreCase("0")) {
                VTODataForSkipTutorial.put("TUT_Login", "RegisteredUser");

            } else {

                VTODataForSkipTutorial.put("TUT_Login", "User");
            }

            if (Methods.isTablet(activity)) {

                VTODataForSkipTutorial.put("TUT_Platform", "AndroidTablet");

            } else {

                VTODataForSkipTutorial.put("TUT_Platform", "AndroidMobile");
            }


            Methods.segmentAnalytics(activity, "TUT_Skip", VTODataForSkipTutorial);
        }catch(Exception e){
            Crashlytics.logException(e);
        }
    }


    /**
     * Both getDuration and getCurrentPosition return milliseconds, so progress values can go
     * straight to seekTo. For example, a 30000 ms video gives a maximum of 30000, and 12.4 s into
     * playback the progress reads 12400. Once playback pauses or ends, the runnable stops
     * rescheduling and nothing here restarts it.
     */
    public void seekBarSetup () {
        onEverySecond=new Runnable() {

            public void run() {
                // The seek bar is null-checked, but videoView is dereferenced on both paths.
                if(seekBar != null) {
                    seekBar.setProgress(videoView.getCurrentPosition());
                }

                if(videoView.isPlaying()) {
                    seekBar.postDelayed(onEverySecond, 1000);
                }

            }
        };
        seekBar.setMax(videoView.getDuration());
        seekBar.postDelayed(onEverySecond, 1000);
    }


}
