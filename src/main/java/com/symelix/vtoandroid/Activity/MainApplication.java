/*
 * Sets up process-wide libraries once at startup and hands out shared services that are built on
 * first use. onCreate initializes image loading, the try-on context, Branch, Crashlytics, the
 * default Calligraphy font and a Segment analytics singleton. It then reads the Mixpanel distinct
 * id, saves it to shared preferences and identifies the user with that same id in both Mixpanel
 * and Segment. getEarringsService and getTracker build their objects on the first call and return
 * the cached ones after that. GcmKeyRetrieval depends on the context, distinctId and analytics
 * fields that onCreate sets.
 */
package com.symelix.vtoandroid.Activity;

import com.pridalia.vto.util.VTOConstants;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Service.RetrofitEarringsService;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.Methods;
import com.symelix.vtoandroid.Utils.TrackerName;
import com.crashlytics.android.Crashlytics;
import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.util.ImageUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.segment.analytics.Analytics;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.HashMap;

import retrofit.RestAdapter;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/*
   Calligraphy is used in this project for Applying new fonts to the text views.
   Here Font is used as ROBOTO.
*/

public class MainApplication extends Application {

    /**
     * This is the base URL for the earrings REST adapter, and it is resolved once when the class
     * loads.
     */
    private static final String ENDPOINT = VTOConstants.endpoint("http://203.0.113.35/");
    private RetrofitEarringsService.EarringsService earringsService;
    private RestAdapter restAdapter;
    Analytics analytics;
    String distinctId;
    SharedPreferences sharedPreferences;
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    String projectToken = API.mixpanelLiveToken;
    Context context;

    /**
     * The first call builds the RestAdapter and then the service from it. Every later call returns
     * the same instance.
     */
    public RetrofitEarringsService.EarringsService getEarringsService() {
        if (restAdapter == null) {
            restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT).build();
        }
        if (earringsService == null) {
            earringsService = restAdapter.create(RetrofitEarringsService.EarringsService.class);
        }
        return earringsService;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Must run in attachBaseContext, before onCreate, so that classes in the secondary dex
        // files can be loaded when startup code first needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Universal Image Loader init
        ImageUtil.initImageLoader(this);
        // The try-on renderer reads its shaders through this context, from any screen.
        VTOContextProvider.setAppContext(this);

        Branch.getAutoInstance(this);

        // Other code that reads "MixPanelDistinctID" must open this same preferences name.
        sharedPreferences = getApplicationContext().getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

// Initialize the Crashlytics
        Fabric.with(this, new Crashlytics());

// Initialize the Calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("font/RobotoCondensed-Light.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );

        // Create an analytics client with the given context and Segment write key.
        analytics = new Analytics.Builder(this, getResources().getString(R.string.analytics_write_key)).build();

        // Set the initialized instance as a globally accessible instance.
        Analytics.setSingletonInstance(analytics);

        // Turns on verbose logging for all Google Analytics trackers in the process.
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

        Methods.getIPType();

        // Must be set before GcmKeyRetrieval runs, because its background work passes this context
        // to GCM and Segment.
        context = this;
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, projectToken);
        distinctId = mixpanel.getDistinctId();
        editor.putString("MixPanelDistinctID", distinctId);
        // commit writes to disk synchronously, so the id is saved before onCreate continues.
        editor.commit();

        MixpanelAPI.People people = mixpanel.getPeople();
        // Mixpanel People and Segment (two lines below) are keyed by the same distinct id, so
        // their user records line up.
        people.identify(mixpanel.getDistinctId());
        // Segment - Identify the user with distinct ID
        Analytics.with(context).identify(distinctId);

        people.initPushHandling("YOUR_GCM_SENDER_ID");
    }

    /**
     * Non-static, so it reads the outer fields set in onCreate and should only be executed
     * afterward. gcm.register does network I/O and blocks, so the call belongs in doInBackground.
     * The task always returns null; an IOException is only logged to Crashlytics.
     */
    public class GcmKeyRetrieval extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {

                String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                Analytics.with(context).identify(distinctId);
                // Attaches the GCM registration id to Segment's analytics context as the device
                // token.
                analytics.getAnalyticsContext().putDeviceToken(registrationId);
            } catch (IOException ex) {
                Crashlytics.logException(ex);
            }
            return null;
        }
    }

    /**
     * Synchronized, so concurrent callers get a single Tracker for each name. Every branch of the
     * conditional loads R.xml.global_tracker, so the map entries differ only by their key.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.global_tracker) : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker) : analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Static method to support context wrapping
     *
     * @param context
     * @return MainApplication-extended Application
     */
    public static MainApplication get(Context context) {
        // Throws ClassCastException if the app's Application class is not MainApplication.
        return (MainApplication) context.getApplicationContext();
    }


}
