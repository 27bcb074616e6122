/*
 * Requests variant data for a SKU and posts the VariantDataModel on the shared Otto bus, or posts
 * a String message on failure. The interface and bus are created once in the constructor.
 */
package com.symelix.vtoandroid.Service;

import com.symelix.vtoandroid.Interface.VariantDataInterface;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.squareup.otto.Bus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VariantDataService {

    public VariantDataInterface variantDataInterface;

    public Bus bus;

    public VariantDataService(){

        variantDataInterface = API.restAdapter.create(VariantDataInterface.class);
        this.bus = BusProvider.getInstance().getBus();
    }

    /**
     * The call is not wrapped in a try/catch, so an exception thrown while the request is being
     * issued goes back to the caller instead of being posted on the bus.
     */
    public  void fetchVariantData(String sku){

        variantDataInterface.getVariantData(sku, new Callback<VariantDataModel>() {
            @Override
            public void success(VariantDataModel variantDataModel, Response response) {
                // Subscribers of VariantDataModel receive the result, with nothing linking it to
                // the SKU that was requested.
                bus.post(variantDataModel);
            }

            @Override
            public void failure(RetrofitError error) {

                // The failure message is posted as a plain String, "null" when the error has none.
                bus.post(String.valueOf(error.getMessage()));
            }
        });
    }
}
