// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// opens the stream of a URI: http(s) through HttpURLConnection, file:// and assets://.
package com.nostra13.universalimageloader.core.download;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class BaseImageDownloader {
    private final Context context;

    public BaseImageDownloader(Context context) {
        this.context = context;
    }

    public InputStream getStream(String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return conn.getInputStream();
        }
        if (uri.startsWith("file://")) {
            return new FileInputStream(new java.io.File(URI.create(uri)));
        }
        if (uri.startsWith("assets://")) {
            return context.getAssets().open(uri.substring("assets://".length()));
        }
        throw new IOException("Unsupported URI scheme: " + uri);
    }
}
