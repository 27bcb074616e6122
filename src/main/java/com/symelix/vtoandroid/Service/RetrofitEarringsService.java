/*
 * Declares the Retrofit endpoints for earring data: one that loads a product's model JSON by name
 * and one that lists products, each delivering its result asynchronously to a Callback.
 */
package com.symelix.vtoandroid.Service;

import com.symelix.vtoandroid.Models.VTOEarringModel.ProductList;
import com.pridalia.vto.model.EarringModelData;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public class RetrofitEarringsService {

    public interface EarringsService {

        /**
         * The model argument fills {product}, so "abc" requests /images/products/abc/model.json
         * relative to the adapter's base URL.
         */
        @GET("/images/products/{product}/model.json")
        void getModelData(@Path("product") String model, Callback<EarringModelData> callback);

        @GET("/products/")
        void listProducts(Callback<ProductList> callBack);

    }
}
