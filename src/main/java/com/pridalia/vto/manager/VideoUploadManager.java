package com.pridalia.vto.manager;

import com.pridalia.vto.util.VTOConstants;
import com.pridalia.vto.util.VTOLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Moves a capture to the try-on session service and its results back, over Apache HttpClient:
 * PUT /sessions/{session}.zip and GET /sessions/{session}/{fileName}.
 */
public class VideoUploadManager {

    private static final String TAG = VideoUploadManager.class.getSimpleName();

    /**
     * Fixed host of the session service; the scheme comes from serverPrefix.
     */
    private static final String SESSION_HOST = "203.0.113.10";

    /**
     * Uploads the zip at filePath for the session; returns the server's answer, or null when the
     * upload failed. An empty prefix means plain http.
     */
    public String uploadFile(String filePath, String session, String serverPrefix) {
        HttpPut request = new HttpPut(sessionUrl(serverPrefix, session + ".zip"));
        request.setEntity(new FileEntity(new File(filePath), "application/zip"));
        return execute(request, null);
    }

    /**
     * Downloads the session's file into localPath under the same name; returns the saved file's
     * path, or null when the download failed.
     */
    public String downloadResults(String serverPrefix, String session, String localPath, String fileName) {
        HttpGet request = new HttpGet(sessionUrl(serverPrefix, session + "/" + fileName));
        return execute(request, new File(localPath, fileName));
    }

    private static String sessionUrl(String serverPrefix, String path) {
        String prefix = serverPrefix.isEmpty() ? "http://" : serverPrefix;
        return VTOConstants.endpoint(prefix + SESSION_HOST + "/sessions/" + path);
    }

    private String execute(HttpRequestBase request, File saveTo) {
        // A new client per call, shut down in the finally, so no connection carries over between
        // calls.
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            VTOLogger.log(TAG, request.getMethod() + " " + request.getURI() + " answered " + status);
            // Any status outside 200 to 299 counts as failure and yields null.
            if (status / 100 != 2) {
                return null;
            }
            if (saveTo == null) {
                // A success without a body returns an empty string, which callers can tell apart
                // from null.
                return response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
            }
            // An existing file of that name is overwritten.
            OutputStream out = new FileOutputStream(saveTo);
            try {
                response.getEntity().writeTo(out);
            } finally {
                out.close();
            }
            return saveTo.getAbsolutePath();
        } catch (IOException e) {
            VTOLogger.log(TAG, request.getMethod() + " " + request.getURI() + " failed: " + e.getMessage());
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
