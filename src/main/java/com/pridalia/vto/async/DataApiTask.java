/*
 * Runs one data request off the main thread and reports its result to a Handler. A progress dialog
 * is shown before the work starts. Then the request's own delegate executes it, or a failed
 * offline result is built instead. Finally the result is posted as Message.obj and the dialog is
 * cancelled. The handler and the dialog are optional; null skips them.
 */
package com.pridalia.vto.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.syviro.api.data.AbstractDataRequest;
import com.syviro.api.data.DataResult;

public class DataApiTask extends AbstractDataApiTask {

    private Handler _handle;
    private ProgressDialog _progressDialog;

    /**
     * General constructor.
     * @param needNetwork true if request needs network connection
     * @param appContext the calling context
     * @param handle handler
     * @param progressDialog displays a progress dialog
     */
      public DataApiTask(boolean needNetwork, Context appContext, Handler handle, ProgressDialog progressDialog) {
        super(appContext, needNetwork);
        _handle = handle;

        // set progress dialog to store for after execution
        _progressDialog = progressDialog;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (_progressDialog != null) {
            _progressDialog.show();
        }
    }

    @Override
    protected DataResult<?> doInBackground(AbstractDataRequest... params) {
        super.doInBackground(params); // need to set isConnected calling parent doInBackground

        // Only the first request is used. A missing request yields null, which is still posted to
        // the handler.
        if (params == null || params[0] == null) {
            return null;
        }

        DataResult<?> result;
        // When no network is needed, the delegate runs even if the device is offline.
        if (needNetwork && !isConnected) {
            result = sendNetworkNotAvailableResult();
        } else {
            result = params[0].requestDelegate.execute(params[0]);
        }

        return result;
    }

    @Override
    protected void onPostExecute(DataResult<?> result) {
        super.onPostExecute(result);

        sendMessage(result);

        // The dialog is cancelled after the message has been posted, and any exception from cancel
        // is only printed, so it does not reach the caller.
        try {
            if (_progressDialog != null) {
                _progressDialog.cancel();
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void sendMessage(DataResult<?> result){
        if (_handle != null) {
            // Message.obtain reuses a pooled message. Only obj is set, so receivers see what = 0
            // and must tell results apart by obj.
            Message m = Message.obtain();
            m.obj = result;

            _handle.sendMessage(m);
        }
    }

    private DataResult<?> sendNetworkNotAvailableResult() {
        DataResult<?> result = new DataResult<>();
        result.successful = false;
        result.messageCode = "No network connection.";
        result.message = "Your phone isn't connected to a network. Go to settings to connect.";

        return result;
    }
}
