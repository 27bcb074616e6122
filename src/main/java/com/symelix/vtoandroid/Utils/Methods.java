/*
 * Static helpers with no shared state beyond the app's tracker and the analytics singletons. The
 * product analytics methods build a common set of PDP_ properties in productProperties, add their
 * own extras (fixed keys, or caller-named pairs through putPairs) and send one Segment track call.
 * Other methods send Google Analytics hits through MainApplication's app tracker or append to the
 * Mixpanel profile. The rest size an ExpandableListView so it can sit inside a ScrollView, check
 * activity and screen state, and write an image to share.
 */
package com.symelix.vtoandroid.Utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.symelix.vtoandroid.Activity.MainApplication;
import com.symelix.vtoandroid.Interface.GetIPTypeInterface;
import com.symelix.vtoandroid.Models.IPTypeModel;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

//Helpers shared by the screens: analytics, device checks, list sizing and file saving
public class Methods {

    private static final String TAG = "Methods";

    // Asks the shop API for the IP type; nothing reads it yet, so it is only logged.
    public static void getIPType() {
        // Returns at once; Retrofit calls success or failure later, and a failure is only logged,
        // never thrown.
        API.restAdapter.create(GetIPTypeInterface.class).getIPType(new Callback<IPTypeModel>() {
            @Override
            public void success(IPTypeModel ipTypeModel, Response response) {
                Log.d(TAG, "IP type: " + ipTypeModel.type);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "IP type failed: " + error.getMessage());
            }
        });
    }

    private static Tracker getTracker(Activity activity) {
        // Every Google Analytics helper here sends through this one APP_TRACKER instance.
        return MainApplication.get(activity).getTracker(TrackerName.APP_TRACKER);
    }

    public static void setEventTracker(Activity activity, String category, String action, String label) {
        getTracker(activity).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void setScreenTracker(Activity activity, String screenName) {
        Tracker tracker = getTracker(activity);
        // The screen name stays set on the tracker, so it also tags later hits sent through it
        // until another call changes it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Enhanced ecommerce product click from the list named listName.
    public static void setProductClickTracker(Activity activity, String listName, String sku, String name,
                                              String category, int position, String action) {
        Product product = new Product().setId(sku).setName(name).setCategory(category).setPosition(position);
        // The click action names the same list, so the click is credited to listName.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_CLICK).setProductActionList(listName);
        Tracker tracker = getTracker(activity);
        // As in setScreenTracker, this screen name stays on the tracker for later hits.
        tracker.setScreenName(listName);
        tracker.send(new HitBuilders.EventBuilder().setCategory(listName).setAction(action)
                .addProduct(product).setProductAction(productAction).build());
    }

    public static void segmentAnalytics(Activity activity, String event, HashMap<String, String> data) {
        Properties properties = new Properties();
        // Each map entry becomes one property; an empty map sends the event with no properties.
        properties.putAll(data);
        Analytics.with(activity).track(event, properties);
    }

    public static void setSegmentCustomEventTracker_CHK(Activity activity, String event, HashMap<String, ArrayList<String>> data) {
        Properties properties = new Properties();
        // The same as segmentAnalytics, except that each value is a list of strings and is sent as
        // a list-valued property.
        properties.putAll(data);
        Analytics.with(activity).track(event, properties);
    }

    // Properties every product event carries.
    private static Properties productProperties(String baseSku, String type, String category, String material,
                                                String metalColor, String diamondType, String purity, String sku,
                                                String tahStatus, String codStatus, String onlineAvailable,
                                                String loginStatus, String currency, int price, int finalPrice) {
        // putValue returns the Properties, so the calls chain; both prices go in as ints and
        // everything else as strings.
        return new Properties().putValue("PDP_BaseSKU", baseSku).putValue("PDP_Type", type)
                .putValue("PDP_Category", category).putValue("PDP_Material", material)
                .putValue("PDP_MetalColor", metalColor).putValue("PDP_DiamondQuality", diamondType)
                .putValue("PDP_Purity", purity).putValue("PDP_SKU", sku).putValue("PDP_TAHAvailable", tahStatus)
                .putValue("PDP_CODAvailable", codStatus).putValue("PDP_OnlineAvailable", onlineAvailable)
                .putValue("PDP_Login", loginStatus).putValue("PDP_Currency", currency)
                .putValue("PDP_ListPrice", price).putValue("PDP_OfferPrice", finalPrice);
    }

    // Adds name/value pairs; callers pad unused pairs with blank names.
    private static Properties putPairs(Properties properties, Object... pairs) {
        // Walks the index pairs pairs[0]/pairs[1], pairs[2]/pairs[3] and so on, so callers must
        // pass an even count.
        for (int i = 0; i < pairs.length; i += 2) {
            // Example: ("Size", "7", " ", "x") adds only Size=7, because a name that trims to
            // empty skips its pair; a null name throws.
            if (!pairs[i].toString().trim().isEmpty()) {
                // The value keeps its Object type, so the int prices from
                // setSegmentCustomEventTracker2 stay numbers.
                properties.putValue(pairs[i].toString(), pairs[i + 1]);
            }
        }
        return properties;
    }

    public static void setSegmentCustomEventTracker(Activity activity, String event, String baseSku, String type,
                                                    String category, String material, String metalColor,
                                                    String diamondType, String purity, String sku, String tahStatus,
                                                    String codStatus, String onlineAvailable, String loginStatus,
                                                    String currency, int price, int finalPrice,
                                                    String key1, String value1, String key2, String value2,
                                                    String key3, String value3, String key4, String value4,
                                                    String key5, String value5, String key6, String value6,
                                                    String key7, String value7) {
        // Base product properties come first, then up to seven caller pairs; a caller pair whose
        // name matches a PDP_ key overwrites that value.
        Properties properties = productProperties(baseSku, type, category, material, metalColor, diamondType,
                purity, sku, tahStatus, codStatus, onlineAvailable, loginStatus, currency, price, finalPrice);
        putPairs(properties, key1, value1, key2, value2, key3, value3, key4, value4, key5, value5,
                key6, value6, key7, value7);
        Analytics.with(activity).track(event, properties);
    }

    // Variant change: five text pairs and two price pairs.
    public static void setSegmentCustomEventTracker2(Activity activity, String event, String baseSku, String type,
                                                     String category, String material, String metalColor,
                                                     String diamondType, String purity, String sku, String tahStatus,
                                                     String codStatus, String onlineAvailable, String loginStatus,
                                                     String currency, int price, int finalPrice,
                                                     String key1, String value1, String key2, String value2,
                                                     String key3, String value3, String key4, String value4,
                                                     String key5, String value5, String priceKey1, int priceValue1,
                                                     String priceKey2, int priceValue2) {
        Properties properties = productProperties(baseSku, type, category, material, metalColor, diamondType,
                purity, sku, tahStatus, codStatus, onlineAvailable, loginStatus, currency, price, finalPrice);
        // The price pairs are autoboxed ints, so their values are sent as numbers, unlike the five
        // text pairs.
        putPairs(properties, key1, value1, key2, value2, key3, value3, key4, value4, key5, value5,
                priceKey1, priceValue1, priceKey2, priceValue2);
        Analytics.with(activity).track(event, properties);
    }

    public static void setSegmentEventTracker(Activity activity, String event, String baseSku, String type,
                                              String category, String size, String material, String metalColor,
                                              String diamondType, String purity, String sku, String tahStatus,
                                              String codStatus, String onlineAvailable, String loginStatus,
                                              String currency, int price, int finalPrice, String option) {
        Properties properties = productProperties(baseSku, type, category, material, metalColor, diamondType,
                purity, sku, tahStatus, codStatus, onlineAvailable, loginStatus, currency, price, finalPrice);
        // This variant adds size and option under fixed keys instead of caller-named pairs.
        properties.putValue("PDP_Size", size).putValue("PDP_Option", option);
        Analytics.with(activity).track(event, properties);
    }

    // Records the product SKU (and price when known, -1 otherwise) on the Mixpanel profile under the event name.
    public static void PeopleProperties_ForMixPanel(Activity activity, String event, String sku, int price) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, API.mixpanelLiveToken);
        MixpanelAPI.People people = mixpanel.getPeople();
        // The profile is identified with the current distinct id before appending, so the appends
        // land on this device's profile.
        people.identify(mixpanel.getDistinctId());
        // append adds to a list property, so each call grows, for example, Wishlist_SKU by one
        // entry instead of replacing it.
        people.append(event + "_SKU", sku);
        // Only -1 counts as "no price"; any other value, 0 included, is appended.
        if (price != -1) {
            people.append(event + "_Price", price);
        }
    }

    public static boolean isActivityAlive(Activity activity) {
        // True only before finish() and before destruction, so async callbacks can check it before
        // touching the activity's views.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isTablet(Activity activity) {
        // Masks out the size bits; LARGE and XLARGE count as tablets, while NORMAL and SMALL do
        // not.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Sizes a list inside a ScrollView to all its rows. Called before group's expanded state flips,
    // so group counts as expanded when it is collapsed now and the other way round.
    public static void setExpandableListViewHeightBasedOnChildren(ExpandableListView listView, int group) {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        // Rows are measured at the list's current width, so the height comes out right only after
        // the list has been laid out.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each view is built fresh with a null convertView, used only for measuring and then
            // dropped.
            View groupView = adapter.getGroupView(i, false, null, listView);
            groupView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += groupView.getMeasuredHeight();
            // Example: group 2 is collapsed and about to expand, so isGroupExpanded(2) is false
            // and i == group is true, and its children count; an expanded group that is not
            // toggling also counts (true != false), but the group being collapsed does not.
            if (listView.isGroupExpanded(i) != (i == group)) {
                for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                    View childView = adapter.getChildView(i, j, false, null, listView);
                    childView.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                    // Each child adds its own height plus one divider.
                    height += childView.getMeasuredHeight() + listView.getDividerHeight();
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds the dividers between groups: with 3 groups, 2 divider heights.
        params.height = height + listView.getDividerHeight() * (adapter.getGroupCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    // Writes the bitmap as a JPEG to external storage for sharing.
    public static File saveFile(Bitmap bitmap) throws IOException {
        // The file name is fixed, so each share overwrites the previous image in the root of
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "symelix_share.jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 of 100; the stream is closed in finally even when compress throws, and an
            // IOException from opening or closing reaches the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
