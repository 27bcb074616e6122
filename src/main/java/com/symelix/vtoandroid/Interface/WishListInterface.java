/*
 * Declares the asynchronous Retrofit calls for a wishlist identified by wishlistId: fetching it,
 * creating one, adding and deleting products, and the drop-a-hint flow. Adding, deleting and
 * fetching each come in two forms, one plain and one that also sends the caller's token in the
 * X-CL-Auth-Token header. Drop-a-hint uses two form POSTs on different paths: the first returns a
 * DropAHintModel, and the second submits the filled fields to the email path. Every call reports
 * back only through its Callback.
 */
package com.symelix.vtoandroid.Interface;

import com.symelix.vtoandroid.Models.DropAHintPostDataCallbackModel;
import com.symelix.vtoandroid.Models.MyWishlistModel.DropAHintModel;
import com.symelix.vtoandroid.Models.MyWishlistModel.WishListModel;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

//Interface to manage wishlist
public interface WishListInterface {
    @GET("/v5/wishlists/{wishlistId}/")
    void getWishList(@Path("wishlistId") String wishlistId, Callback<WishListModel> response);


    /**
     * The whole string is sent as the request body rather than as form fields, and the reply is
     * read as a string-to-string map.
     */
    @POST("/v2/wishlists/")
    void createWishlist(@Body String body, Callback<HashMap<String, String>> response);


    /**
     * Same path and sku field as addWishlistForLoggedIn, but without the auth header.
     */
    @FormUrlEncoded
    @POST("/v2/wishlists/{wishlistId}/products/")
    void addWishlist(@Path("wishlistId") String wishlistId, @Field("sku") String sku,
                     Callback<HashMap<String, String>> response);

    /**
     * Both ids fill path segments, so wishlistId "7" and itemId "3" give
     * /v2/wishlists/7/products/3/.
     */
    @DELETE("/v2/wishlists/{wishlistId}/products/{itemId}/")
    void deleteWishlist(@Path("wishlistId") String wishlistId
            , @Path("itemId") String itemId, Callback<String> response);


    /**
     * Despite its name, this is a POST to the v3 products path rather than the v2 path used by
     * addWishlist, and its reply is parsed as a DropAHintModel.
     */
    @FormUrlEncoded
    @POST("/v3/wishlists/{wishlistId}/products/")
    void getWishlistDropHint(@Path("wishlistId") String wishlistId, @Field("sku") String sku,
                             Callback<DropAHintModel> response);


    /**
     * The four user values are sent under the generic keys field1 to field4 in the order text,
     * email, phone, city. Swapping the arguments silently sends values under the wrong keys.
     */
    @FormUrlEncoded
    @POST("/v2/wishlists/{wishlistId}/email/")
    void postWishlistDropHint(@Path("wishlistId") String wishlistId, @Field("sku") String sku,
                              @Field("field1") String text,
                              @Field("field2") String email,
                              @Field("field3") String phone,
                              @Field("field4") String city, Callback<DropAHintPostDataCallbackModel> response);



    /**
     * The token argument goes into the X-CL-Auth-Token header; the path and sku field are the same
     * as in addWishlist.
     */
    @FormUrlEncoded
    @POST("/v2/wishlists/{wishlistId}/products/")
    void addWishlistForLoggedIn(@Header("X-CL-Auth-Token") String token,@Path("wishlistId") String wishlistId, @Field("sku") String sku,
                     Callback<HashMap<String, String>> response);


    /**
     * Same path as deleteWishlist, with the token sent as a header.
     */
    @DELETE("/v2/wishlists/{wishlistId}/products/{itemId}/")
    void deleteWishlistForLoggedIn(@Header("X-CL-Auth-Token") String token,@Path("wishlistId") String wishlistId
            , @Path("itemId") String itemId, Callback<String> response);



    /**
     * Same path as getWishList, with the token sent as a header.
     */
    @GET("/v5/wishlists/{wishlistId}/")
    void getLoggedInWishList(@Header("X-CL-Auth-Token") String token,
            @Path("wishlistId") String wishlistId, Callback<WishListModel> response);
}
