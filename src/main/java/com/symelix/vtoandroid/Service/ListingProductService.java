/*
 * Fetches the first page of a product listing for a map of query options. On success it posts a
 * LoadProductEvent on the shared Otto bus, and on failure it posts the error message as a String.
 * The Retrofit interface and bus are created once per instance, and the request runs
 * asynchronously through a callback.
 */
package com.symelix.vtoandroid.Service;

import android.os.Bundle;

import com.symelix.vtoandroid.Events.LoadProductEvent;
import com.symelix.vtoandroid.Interface.ProductListingInterface;
import com.symelix.vtoandroid.Models.ProductListingModel.ProductListModel;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListingProductService {

    public ProductListingInterface productListingInterface;
    public Bus bus;

    public  ListingProductService(){

        productListingInterface = API.restAdapter.create(ProductListingInterface.class);
        this.bus = BusProvider.getInstance().getBus();

    }


    /**
     * options are passed to getProductList unchanged, so the keys and values the caller puts in
     * the map become the request parameters.
     */
    public void fetchListingProduct(Map<String, String> options) {

        try {
            productListingInterface.getProductList(options, new Callback<ProductListModel>() {
                @Override
                public void success(ProductListModel productListModel, Response response) {

                    // When hits is null, only a stack trace is printed and nothing is posted, so
                    // subscribers waiting for a listing receive no event.
                    if (productListModel.hits != null) {
                        // succeeded
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("listingProduct", productListModel);
                        LoadProductEvent loadProductEvent = new LoadProductEvent(productListModel);
                        // LoadProductEvent is a different type from LoadMoreProductEvent, which
                        // lets subscribers tell a first page apart from an appended one.
                        bus.post(loadProductEvent);

                    } else {
                        // no products
                        try {
                            throw new IOException("No Result!!");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


                @Override
                public void failure(RetrofitError error) {
                    // The error text is posted as a String only when the message is non-null.
                    if(error.getMessage()!= null){
                        if(error == null && error.getMessage() == null){
                            bus.post("Oops! Something" + " went wrong");
                        } else {

                            bus.post(error.getMessage());

                        }
                    }
                }

            });
        }catch (Exception e){
            e.printStackTrace();
            // A failure that is thrown while the request is being issued, rather than one reported
            // through the callback, also reaches subscribers as a message string.
            bus.post(e.getMessage());
        }
    }
}
