/*
 * Reports whether the device is online by asking the connectivity service for its active network;
 * having no active network counts as offline.
 */
package com.symelix.vtoandroid.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//Network availability check
public class Network {

    public Network() {
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
