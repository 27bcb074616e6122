/*
 * Declares three asynchronous Retrofit calls: two GETs that return lists of landing items or menu
 * items, and one form POST. Each returns void and reports its result only through its Callback
 * argument.
 */
package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.LandingPageModel.LandingPageItem;
import com.symelix.vtoandroid.Models.MenuModel.MenuItemModel;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

//Interface to get LandingPage Data
//Model Class is ArrayList<LandingPageItem>
public interface LandingPageInterface {

    /**
     * Both arguments fill path segments, so type "a" and screen "b" request /v3/a/b/.
     */
    @GET("/v3/{type}/{screen}/")
    void getNewLandingPage(@Path("type") String type,
                           @Path("screen") String screen, Callback<ArrayList<LandingPageItem>> response);


    /**
     * Name, phone and email are sent as a form-encoded body, and the reply body is handed to the
     * callback as a String.
     */
    @FormUrlEncoded
    @POST("/v2/solitaire_consultation/")
    void postSolitaireForm(@Field("name") String name,
                           @Field("phone") String phone,
                           @Field("email") String email,
                           Callback<String> response);

    @GET("/v3/menu/main/")
    void getMenuItem(Callback<ArrayList<MenuItemModel>>  response);

}
