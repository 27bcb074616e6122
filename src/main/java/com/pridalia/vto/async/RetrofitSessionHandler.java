/*
 * Builds a Retrofit REST client with two session calls: a GET that fetches a file under a
 * session's path and a PUT that uploads a file under a name given as the path.
 */
package com.pridalia.vto.async;

import com.pridalia.vto.util.VTOConstants;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Call static function setBaseURL("serverURL") before using this.
 */

public class RetrofitSessionHandler {
        /**
         * Static and shared by all instances; its value at construction time fixes each adapter's
         * endpoint.
         */
        protected static String baseURL = VTOConstants.endpoint("http://203.0.113.10");
        public RestAdapter adapter;
        public SessionHandler handler;
        public interface SessionHandler {
            @GET("/sessions/{sessionID}/{fileLocation}")
            void downloadResultDotIpad( @Path("sessionID") String id,
                                        @Path("fileLocation") String fileLocation,
                                        Callback<Response> cb);

            /**
             * TypedFile sends the file's bytes as the raw request body with its own MIME type.
             */
            @PUT("/sessions/{filename}")
            void uploadSession(@Body TypedFile file, @Path("filename") String name, Callback<Response> cb );
        }

        public RetrofitSessionHandler() {
            adapter = new RestAdapter.Builder().setEndpoint(RetrofitSessionHandler.baseURL).build();
            handler = adapter.create(SessionHandler.class);
        }

        public static void setBaseURL(String serverIP) {
            baseURL = VTOConstants.endpoint(serverIP);
        }
}
