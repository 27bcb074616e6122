/*
 * Declares a GET and a form POST on the same path. The GET yields a list of city strings, and the
 * POST submits contact details, a city and products.
 */
package com.symelix.vtoandroid.Interface;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

//Interface to get and post TryAtHome Data
public interface TryAtHomeInterface {
    @GET("/v2/try_at_home/")
    void getCityList(Callback<ArrayList<String>> response);

    /**
     * Products travel as a single string field, so the caller passes them already combined into
     * one value.
     */
    @FormUrlEncoded
    @POST("/v2/try_at_home/")
    void postTAHData(
            @Field("name") String name,
            @Field("email") String email,
            @Field("phone") String phone,
            @Field("city") String city,
            @Field("products") String products,
            Callback<String> response);


}
