/*
 * Requests a product's detail by SKU and posts the NewProductDetailModel itself on the shared Otto
 * bus, or posts a String message on failure. The interface and bus are created once in the
 * constructor, and the request completes asynchronously.
 */
package com.symelix.vtoandroid.Service;

import com.symelix.vtoandroid.Interface.NewProductDetailInterface;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.squareup.otto.Bus;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewProductDetailService {

    public NewProductDetailInterface newProductDetailInterface  ;
    public Bus bus ;

    public NewProductDetailService(){
        this.newProductDetailInterface = API.restAdapter.create(NewProductDetailInterface.class);
        this.bus = BusProvider.getInstance().getBus();

    }

    public  void fetchProductDetail(String sku){

        try{
            newProductDetailInterface.getProductDetail(sku, new Callback<NewProductDetailModel>() {
                @Override
                public void success(NewProductDetailModel newProductDetailModel, Response response) {

                    // The model is posted as it is, so Otto delivers it to every subscriber of
                    // NewProductDetailModel. It is not tied to the SKU that asked for it.
                    bus.post(newProductDetailModel);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Nothing is posted when the error or its message is null.
                    if(error != null && error.getMessage() != null) {
                        bus.post(error.getMessage());
                    }
                }
            });

        }catch (Exception e){
            e.getMessage();
            // Synchronous failures while the request is being issued are posted as their message
            // string.
            bus.post(e.getMessage());
        }
    }
}
