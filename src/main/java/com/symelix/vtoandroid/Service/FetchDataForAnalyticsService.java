/*
 * Requests a product's detail by SKU and posts the result on the shared Otto bus, wrapped together
 * with the caller's analytics context. The interface and bus are obtained once in the constructor.
 * The asynchronous Retrofit callback posts either an AnalyticsDataReceivedEvent or a plain String
 * error message.
 */
package com.symelix.vtoandroid.Service;

import com.symelix.vtoandroid.Events.AnalyticsDataReceivedEvent;
import com.symelix.vtoandroid.Interface.NewProductDetailInterface;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.squareup.otto.Bus;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FetchDataForAnalyticsService {

    public NewProductDetailInterface newProductDetailInterface  ;
    public Bus bus ;

    public FetchDataForAnalyticsService(){
        this.newProductDetailInterface = API.restAdapter.create(NewProductDetailInterface.class);
        this.bus = BusProvider.getInstance().getBus();

    }

    /**
     * requestedSku, initialSKU and the stored analytics map travel with the event, so a subscriber
     * can match each asynchronous response to the request it came from, even when several requests
     * overlap.
     */
    public  void fetchProductDetail(String sku, final String initialSKU, final HashMap<String,String> CommonDataForAnalytics_Stored){

        try{

            final String requestedSku = sku ;

            newProductDetailInterface.getProductDetail(sku, new Callback<NewProductDetailModel>() {
                @Override
                public void success(NewProductDetailModel newProductDetailModel, Response response) {

                    AnalyticsDataReceivedEvent analyticsDataReceivedEvent = new AnalyticsDataReceivedEvent(newProductDetailModel,requestedSku ,initialSKU,CommonDataForAnalytics_Stored);
                    // Otto delivers this to subscribers of AnalyticsDataReceivedEvent, separately
                    // from the String messages posted on failure.
                    bus.post(analyticsDataReceivedEvent);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Nothing is posted when the error or its message is null, so a subscriber can
                    // receive no callback at all.
                    if(error != null && error.getMessage() != null) {
                        bus.post(error.getMessage());
                    }
                }
            });

        }catch (Exception e){
            e.getMessage();
            // An exception thrown while the request is being issued, before any callback, is
            // posted as its message string.
            bus.post(e.getMessage());
        }
    }
}
