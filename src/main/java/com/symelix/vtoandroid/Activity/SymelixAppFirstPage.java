package com.symelix.vtoandroid.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

import com.symelix.vtoandroid.Fragments.AppTourFirstPageFragment;
import com.symelix.vtoandroid.R;

public class SymelixAppFirstPage extends  ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // make the device go into full-screen mode
        goFullScreen();
        // Window features must be requested before content is added, so goFullScreen runs ahead of
        // super.onCreate and setContentView; calling requestWindowFeature later throws.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.symelix_app_first_page);
        //hide the action bar in fullscreen mode
        getSupportActionBar().hide();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Add the intro fragment
        AppTourFirstPageFragment appTourFirstPageFragment = new AppTourFirstPageFragment();
        // The container id must exist in symelix_first_page_main_frame_layout, which
        // setContentView above has already inflated.
        transaction.add(R.id.symelix_first_page_main_frame_layout, appTourFirstPageFragment);
        transaction.commit();
    }

    public void goFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
