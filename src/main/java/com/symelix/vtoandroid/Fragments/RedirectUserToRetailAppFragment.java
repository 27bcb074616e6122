/*
 * Shows a screen whose button deep-links into a retail app's earrings listing through a custom
 * "retailapp" URI, falling back to a download screen when no app handles it. The activity captured
 * in onCreateView is used both to find the button and as the context for the fallback intent.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.DownloadRetailAppActivity;
import com.symelix.vtoandroid.R;

public class RedirectUserToRetailAppFragment extends Fragment {
    Activity activity;
    TextView gotoRetailApp;

    public RedirectUserToRetailAppFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored here because onViewCreated and the click listener both need the activity.
        activity = getActivity();
        return inflater.inflate(R.layout.redirect_user_to_retail_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Searched in the activity's window rather than in the inflated view, so it returns null
        // if the id is not in that hierarchy at this point.
        gotoRetailApp = (TextView) activity.findViewById(R.id.goto_retail_app_button);
        gotoRetailApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("retailapp://app.retailer.example/listing/?category=jewellery&type=Earrings&screen_title=Earrings"));
                // If no installed app handles the retailapp scheme, the download screen opens instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(activity, DownloadRetailAppActivity.class));
                }
            }
        });
    }
}
