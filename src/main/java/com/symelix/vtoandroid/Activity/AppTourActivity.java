package com.symelix.vtoandroid.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.symelix.vtoandroid.Fragments.AppTourSecondPageFragment;
import com.symelix.vtoandroid.R;

/**
 * The capture tutorial: AppTourSecondPageFragment plays the video; "I am ready" opens NewCapture,
 * skip closes this screen.
 */
public class AppTourActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_tour);
        // The tutorial page is shown with no action bar above it.
        getSupportActionBar().hide();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.app_tour_container, new AppTourSecondPageFragment()).commit();
    }
}
