/*
 * Declares two asynchronous Retrofit GETs that build their query string from a map. One returns a
 * ProductListModel and the other a list of suggestion strings.
 */
package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.ProductListingModel.ProductListModel;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public interface ProductListingInterface {


    /**
     * Each map entry becomes one query parameter, so {"page":"2"} adds page=2.
     */
    @GET("/v5/products/catalog/")
    void getProductList(@QueryMap Map<String, String> options
            , Callback<ProductListModel> response);

    @GET("/v2/search/suggest/")
    void getSearchList(@QueryMap Map<String, String> options
            , Callback<ArrayList<String>> response);
}
