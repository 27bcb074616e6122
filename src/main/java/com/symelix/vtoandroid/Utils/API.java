package com.symelix.vtoandroid.Utils;

import com.symelix.vtoandroid.Models.MenuModel.MenuItemModel;
import com.pridalia.vto.util.VTOConstants;

import java.util.ArrayList;

import retrofit.RestAdapter;

//Endpoints, keys and preference names shared across the app
public class API {

    // Shop API and link service; both addresses go through the vto.host setting.
    public static RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(VTOConstants.endpoint("http://203.0.113.35/")).build();

    /**
     * The setting is read once, when API is first loaded, so vto.host must be set before that.
     */
    public static RestAdapter restAdapter_branch = new RestAdapter.Builder()
            .setEndpoint(VTOConstants.endpoint("http://203.0.113.35/")).build();

    // Placeholders: the real keys are not part of the source.
    public static String Branch_RetailApp_LiveKey = "YOUR_BRANCH_KEY";
    public static String mixpanelLiveToken = "YOUR_MIXPANEL_TOKEN";

    // Main menu, filled by MenuService.
    public static ArrayList<MenuItemModel> menu;

    // SharedPreferences keys
    public static String AppTourFirstPageFragmentLoadCount = "AppTourFirstPageFragmentLoadCount";
    /**
     * Names of stored preferences. Renaming one leaves the values saved under the old name unread.
     */
    public static String VTOCaptureCount = "VTOCaptureCount";

    // Stored as VTOCaptureCount when the first capture is used to shop.
    public static int VTOFirstCaptureCount = 1;
}
