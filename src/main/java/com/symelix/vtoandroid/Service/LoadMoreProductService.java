/*
 * Fetches an additional page of products for an existing listing and posts the result on the
 * shared Otto bus as a LoadMoreProductEvent, or posts a String message on failure. Before the
 * request it rewrites the limit entry in the caller's options map. The request runs asynchronously
 * through a Retrofit callback.
 */
package com.symelix.vtoandroid.Service;

import com.symelix.vtoandroid.Events.LoadMoreProductEvent;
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

public class LoadMoreProductService {

    public ProductListingInterface productListingInterface;
    public Bus bus ;

    public LoadMoreProductService(){

        this.productListingInterface = API.restAdapter.create(ProductListingInterface.class);
        this.bus = BusProvider.getInstance().getBus();

    }

    /**
     * This modifies the options map it is given, so the caller sees the adjusted limit after the
     * call.
     */
    public void fetchListingProduct(Map<String, String> options) {

        try {
            // A limit of "80" is kept, while a missing limit or any other number becomes "90". For
            // example, "20" becomes "90". A non-numeric limit makes parseInt throw, and the outer
            // catch then posts that exception's message.
            if (options.get("limit") == null || Integer.parseInt(options.get("limit")) != 80) {
                options.put("limit", "90");
            }

            productListingInterface.getProductList(options, new Callback<ProductListModel>() {
                @Override
                public void success(ProductListModel productListModel, Response response) {

                    // With null hits nothing is posted, so no load-more event arrives for that
                    // request.
                    if (productListModel.hits != null) {

                        // succeeded
                        LoadMoreProductEvent loadMoreProductEvent = new LoadMoreProductEvent(productListModel);
                        bus.post(loadMoreProductEvent);

                    } else {

                        // no products available...
                        try {
                            throw new IOException("No Result!!");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }



                @Override
                public void failure(RetrofitError error) {
                    // The failure message is posted as a plain String ("null" when the error has
                    // none) on the same bus the other services use.
                    bus.post(String.valueOf(error.getMessage()));
                }

            });

        }catch (Exception e){
            e.printStackTrace();
            // Exceptions thrown while the request is being set up, including the parse failure
            // above, are posted as their message string.
            bus.post(e.getMessage());
        }
    }
}
