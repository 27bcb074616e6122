package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

//Interface To get ProductDetail Data
//The Model Class is NewProductDetailModel
public interface NewProductDetailInterface {

    /**
     * The sku fills a path segment, so a blank sku changes the path sent to the server.
     */
    @GET("/v5/products/{sku}/")
    void getProductDetail(@Path("sku") String sku, Callback<NewProductDetailModel> response);
}
