/*
 * Shows a grid of capture tiles from CapturePreviewGridAdapter and finishes the permission request
 * that the adapter starts: when both permissions are granted it calls back into the adapter to
 * open a new capture, and otherwise it shows a toast.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.symelix.vtoandroid.Adapter.CapturePreviewGridAdapter;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;

/**
 * "My looks": new look, how-to and the saved sessions, added over the product detail.
 */
public class ExistingCaptureFragment extends Fragment {

    CapturePreviewGridAdapter adapter;

    public ExistingCaptureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_existing_capture, container, false);
        // The fragment passes itself to the adapter, and the permission results for request 11
        // come back to onRequestPermissionsResult below.
        adapter = new CapturePreviewGridAdapter(getActivity(), BusProvider.getInstance().getBus(), this);
        ((GridView) rootView.findViewById(R.id.existing_capture_grid)).setAdapter(adapter);
        return rootView;
    }

    // Request 11 comes from the adapter's new look tile.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result with exactly two entries is handled; an empty result, as when the dialog
        // is cancelled, does nothing, not even the toast.
        if (requestCode == 11 && grantResults.length == 2) {
            // Both grants are needed; one denial is enough for the toast.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                adapter.handleNewCaptureClick();
            } else {
                Toast.makeText(getActivity(), "Please provide permission to proceed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
