/*
 * Declares one asynchronous Retrofit GET with no parameters, which delivers an IPTypeModel to the
 * callback.
 */
package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.IPTypeModel;

import retrofit.Callback;
import retrofit.http.GET;

//Interface to get IP Type
public interface GetIPTypeInterface {
    @GET("/v2/ip/type/")
    void getIPType(Callback<IPTypeModel> response);
}
