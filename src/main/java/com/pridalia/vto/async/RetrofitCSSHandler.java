/*
 * Builds a Retrofit REST client that uploads session matrix data with a PUT to a path for each
 * session.
 */
package com.pridalia.vto.async;

import com.pridalia.vto.util.VTOConstants;
import com.pridalia.vto.model.WebSessionMatrices;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * Call static function setBaseURL("serverURL") before using this.
 */

public class RetrofitCSSHandler {
    /**
     * This is read only when an instance is constructed, so setBaseURL affects adapters built
     * afterwards, not existing ones.
     */
    protected static String baseURL = VTOConstants.endpoint("http://203.0.113.10");
    public RestAdapter adapter;
    public CSSHandler handler;

    public interface CSSHandler {

        /**
         * Callback form: the call returns at once and the outcome arrives through cb. The body is
         * serialized by the adapter's default converter.
         */
        @PUT("/sessions/{sessionID}/sessionData.json")
        void uploadCSS( @Body WebSessionMatrices body, @Path("sessionID") String id, Callback<Response> cb );
    }

    public RetrofitCSSHandler() {
        adapter = new RestAdapter.Builder().setEndpoint(RetrofitCSSHandler.baseURL).build();
        handler = adapter.create(CSSHandler.class);
    }

    public static void setBaseURL(String serverIP) {
        baseURL = VTOConstants.endpoint(serverIP);
    }
}
