/*
 * Loads the app menu and announces it. The constructor schedules getData on the activity's UI
 * thread, and getData checks connectivity, requests the menu items, stores them in the static
 * API.menu and then posts a MenuServiceDataDownloadedEvent. When the device is offline or the
 * request fails, a toast is shown instead, so subscribers get no event.
 */
package com.symelix.vtoandroid.Service;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.symelix.vtoandroid.Events.MenuServiceDataDownloadedEvent;
import com.symelix.vtoandroid.Interface.LandingPageInterface;
import com.symelix.vtoandroid.Models.MenuModel.MenuItemModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Network;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MenuService {

    private Bus bus;


    /**
     * The work starts as soon as the object is built, so creating a MenuService is what triggers
     * the download.
     */
    public MenuService(final Activity context){

        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getData(context);

            }
        });
    }

    protected void getData(final Context context) {

        new Network();
        // The bus and Retrofit interface are set up only on the online path. When offline, only
        // the network toast appears.
        if (Network.isOnline(context)) {

            bus = BusProvider.getInstance().getBus();
            final LandingPageInterface landingPageInterface;
            landingPageInterface = API.restAdapter.create(LandingPageInterface.class);

            try {
                landingPageInterface.getMenuItem(new Callback<ArrayList<MenuItemModel>>() {
                    @Override
                    public void success(ArrayList<MenuItemModel> menuItemModels, Response response) {

                        try {
                            // API.menu is assigned before the event is posted, so a subscriber
                            // that reads API.menu when it handles the event sees the new list.
                            API.menu = menuItemModels;
                            MenuServiceDataDownloadedEvent menuServiceDataDownloadedEvent = new MenuServiceDataDownloadedEvent();
                            bus.post(menuServiceDataDownloadedEvent);

                        } catch (Exception e) {
                            // An exception here is reported to Crashlytics as well as shown to the
                            // user as a generic error toast.
                            Crashlytics.logException(e);
                            Toast.makeText(context, context.getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // No event is posted on failure, so subscribers keep whatever API.menu
                        // held before.
                        Toast.makeText(context, context.getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.something_wrong), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }


        } else {

            try {
                // A failure to show the toast is caught, so getData never throws from this branch.
                Toast.makeText(context, context.getString(R.string.check_network), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
