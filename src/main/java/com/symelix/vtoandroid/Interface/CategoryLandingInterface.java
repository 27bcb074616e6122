/*
 * Declares one asynchronous Retrofit GET in which the type argument fills the {type} path segment.
 * The parsed CategoryLandingModel or an error arrives through the callback.
 */
package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.CategoryLandingModel.CategoryLandingModel;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

//Interface To get Category Landing Data
public interface CategoryLandingInterface {
    @GET("/v2/landing/category/{type}/")
    void getLandingPage(@Path("type") String type, Callback<CategoryLandingModel> response);
}
