package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

//Interface To get Variant Data
//The Model Class is Variant Data Model
public interface VariantDataInterface {

    /**
     * The sku fills a path segment beneath the product path used for the product detail.
     */
    @GET("/v5/products/{sku}/customize/")
    void getVariantData(@Path("sku") String sku, Callback<VariantDataModel> response);
}
