/*
 * Shows one button that opens the retail app when it is installed, and otherwise opens a link
 * fetched from the Branch link service. onCreate disables the button and starts an asynchronous
 * request for that link. When the request succeeds, the returned url is stored in app_link and the
 * button is enabled. onResume checks the install state again each time the screen returns, so the
 * label and click action follow whether the package is present now.
 */
package com.symelix.vtoandroid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.symelix.vtoandroid.Interface.BranchInterface;
import com.symelix.vtoandroid.Models.BranchModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.API;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DownloadRetailAppActivity extends Activity {
    /**
     * Stays empty until the link request succeeds. The not-installed click handler reads it only
     * when the button is clicked.
     */
    String app_link = "";
    Activity activity;
    /**
     * Keeps its empty default when the launching intent has no "sku" extra.
     */
    String sku = "";
    TextView downloadApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_retail_app);

        activity = this;
        Intent intent = getIntent();
        if (intent.getStringExtra("sku") != null)
            sku = intent.getStringExtra("sku");

        downloadApp = (TextView) activity.findViewById(R.id.download_retail_app_button);
        // Stays disabled until the link request succeeds, so a click cannot open an empty
        // app_link.
        downloadApp.setEnabled(false);

        BranchInterface branchInterface = API.restAdapter_branch.create(BranchInterface.class);
        // This is an asynchronous Retrofit 1 call, so onCreate returns before the link exists. On
        // Android the callback arrives on the main thread, so it can touch the view directly.
        branchInterface.createBranchLink(
                API.Branch_RetailApp_LiveKey,
                "{\"$always_deeplink\":\"false\",\"source\":\"VTOApp\",\"branch_intent\":\"symelix://app.shop.example/listing/?category=Jewellery&type=Earrings\",\"$android_url\":\"https://play.google.com/store/apps/details?id=com.symelix.android&hl=en\"}",
                new Callback<BranchModel>() {
                    @Override
                    public void success(BranchModel branchModel, Response response) {
                        downloadApp.setEnabled(true);
                        app_link = branchModel.url;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first start and again on every return to the screen, for example
        // after the user installs the app from the store.
        checkForRetailAppAvailability();
    }

    public void checkForRetailAppAvailability() {
        // Both branches replace the click listener, so only the most recent check decides what a
        // click does.
        if (appInstalledOrNot("com.symelix.android")) {
            // this app is installed
            downloadApp.setText("Go To Retail App");
            downloadApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("symelix://app.shop.example/listing/?category=jewellery&type=Earrings"));
                    startActivity(intent);

                }
            });

        } else {
            // this app is not installed
            downloadApp.setText("Get The Retail App");
            downloadApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads app_link when the click happens, not when the listener is set, so it
                    // picks up a link that arrived after onResume.
                    Uri uriUrl = Uri.parse(app_link);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    startActivity(launchBrowser);
                }
            });
        }
    }

    /*
    * This method will check the availability of the retail app installed in the user phone
    * */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // Throws NameNotFoundException when the package is absent. The returned info is
            // discarded; only the absence of an exception matters.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
