package com.symelix.vtoandroid.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.pridalia.vto.async.RetrofitCSSHandler;
import com.pridalia.vto.async.RetrofitSessionHandler;

/**
 * Routes caratlanevto app links to ProductActivity, or opens
 * DownloadRetailAppActivity when the retail app is not installed.
 */
public class LinkDispatcherActivity extends Activity {
    /**
     * Entry point for caratlanevto links; it finishes itself after routing, so it never stays on
     * the back stack when the retail app is installed.
     */
    Activity activity;
    Bundle optionsBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);

        // Session and CSS upload base URLs are set before any dispatch so ProductActivity sees
        // them already configured.
        setEndpoints("https://vto-sessions.shop.example/", "https://vto-sessions.shop.example/");

        boolean installed = appInstalledOrNot("com.symelix.android");
        if (installed) {
            try {
                dispatchIntent(getIntent());
            } catch (IllegalArgumentException e) {
                // Thrown when we're unable to process the link uri
            } finally {
                // Finishes whether dispatch succeeded or threw, so a malformed link leaves no
                // blank screen.
                finish();
            }
        } else {
            // Only this branch leaves the activity open.
            Intent downloadIntent = new Intent(activity, DownloadRetailAppActivity.class);
            downloadIntent.putExtra("sku", "");
            downloadIntent.putExtra("vto_path", "");
            downloadIntent.putExtra("openVTO", false);
            downloadIntent.putExtra("lastIndexOnListingPage", 1);

            startActivity(downloadIntent);
            //Download the retail app ;
        }
    }

    /*
* This method will check the availability of the retail app installed in the user phone
* */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Throws IllegalArgumentException on a null uri, which onCreate catches; other schemes fall
     * through and nothing starts.
     */
    public void dispatchIntent(Intent intent) {
        optionsBundle = new Bundle();
        try {
            // Reads the options bundle from the activity's own intent, not the parameter; optionsBundle stays
            // an empty Bundle when absent.
            if (getIntent().getBundleExtra("options_bundle") != null) {
                optionsBundle = getIntent().getBundleExtra("options_bundle");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        final Uri uri = intent.getData();
        if (uri == null)
            throw new IllegalArgumentException("Uri cannot be null");

        // Validate scheme of the uri, we need it to be caratlanevto
        final String scheme = uri.getScheme().toLowerCase();

        Intent dispatch = null;
        if ("caratlanevto".equals(scheme)) {
            dispatch = mapAppLink(uri);
        }

        if (dispatch != null)
            startActivity(dispatch);
    }

    /**
     * maps the caratlanevto app links to intents; a link with no path maps to none
     */
    private Intent mapAppLink(Uri uri) {
        final String path = uri.getLastPathSegment();
        if (path == null)
            return null;
        Intent intent = null;
        switch (path.toLowerCase()) {
            case "pd":
                intent = newProductActivityIntent(this, uri);
                break;
            case "listing":
                intent = newListingPageIntent(this, uri);
                break;
            case "openpagewithsku":
                intent = newOpenPageWithSKUIntent(this, uri);
                break;
        }
        return intent;
    }

    public Intent newListingPageIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public Intent newProductActivityIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public Intent newOpenPageWithSKUIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, ProductActivity.class);
        intent.setData(uri);
        // Only this route forwards the options bundle that dispatchIntent collected.
        intent.putExtra("options_bundle", optionsBundle);
        // CLEAR_TOP reuses an existing ProductActivity in the task, removing activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public void setEndpoints(String sessionUploadEndpoint, String CSSUploadEndpoint) {
        RetrofitCSSHandler.setBaseURL(CSSUploadEndpoint);
        RetrofitSessionHandler.setBaseURL(sessionUploadEndpoint);
    }
}
