/*
 * Declares one asynchronous Retrofit call that posts a key and a data string as form fields; the
 * created link arrives as a BranchModel through the callback.
 */
package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.BranchModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

//Interface to create a Branch link
public interface BranchInterface {


    @FormUrlEncoded
    @POST("/v1/url")
    void createBranchLink(@Field(value = "branch_key") String branchKey,
                          @Field("data") String json, Callback<BranchModel> response);
}
