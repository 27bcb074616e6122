/*
 * Framework DialogFragment that shows a network prompt with two buttons. OK finishes the host,
 * dismisses the dialog and opens the system Settings screen. Retry dismisses the dialog and posts
 * the string "start" on the shared Otto bus. The dialog is registered on that bus only while
 * resumed.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;

public class NetworkPromptDialog extends DialogFragment {
    Button ok;
    Button retry;

Bus bus;

    @Override
    public  void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // The bus is fetched before onResume registers on it, since onCreate always runs first.
        bus=BusProvider.getInstance().getBus();


    }



    @Override
    public void  onResume(){

        super.onResume();
        bus.register(this);
    }

    @Override
    public void  onPause(){

        super.onPause();
        bus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.network_prompt, container, false);
        ok=(Button) rootView.findViewById(R.id.prompt_yes);
        retry=(Button)rootView.findViewById(R.id.prompt_retry);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is finished before Settings is launched, so returning from Settings
                // does not show this screen again.
                getActivity().finish();
                dismiss();
                Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivityForResult(i, 0);
            }
        });
        retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {

                    dismiss();
                    // Otto delivers events by their class, so every registered subscriber that
                    // takes a String receives "start". Failures are only logged to Crashlytics.
                    bus.post("start");
                }catch(Exception e){
                    Crashlytics.logException(e);
                }

            }});
        return rootView;
    }

}
