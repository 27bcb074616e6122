/*
 * Base for background data requests that records whether the device is connected when the request
 * says it needs a network. Subclasses call super.doInBackground first and then read isConnected.
 */
package com.pridalia.vto.async;

import android.content.Context;
import android.os.AsyncTask;

import com.syviro.api.data.AbstractDataRequest;
import com.syviro.api.data.DataResult;
import com.syviro.util.NetworkManager;

public abstract class AbstractDataApiTask extends AsyncTask<AbstractDataRequest, Void, DataResult<?>> {

    protected Context context;

    protected boolean needNetwork;
    /**
     * This stays false unless a context exists and needNetwork is true, so a null context makes a
     * network-bound request look offline.
     */
    protected boolean isConnected;

 /**
 * General constructor.
 * @param appContext the calling context
 * @param needNetwork true if request needs network connection
 */
    protected AbstractDataApiTask(Context appContext, boolean needNetwork) {
        if (appContext != null) {
            this.context = appContext.getApplicationContext();
        }

        this.needNetwork = needNetwork;
    }

    @Override
    protected DataResult<?> doInBackground(AbstractDataRequest... params) {
        if (context != null && needNetwork) {
            isConnected = NetworkManager.isConnected(context);
        }

        return null;
    }


}
