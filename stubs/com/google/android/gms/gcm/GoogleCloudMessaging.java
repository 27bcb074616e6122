// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves. There is no push
// server here, so register() always fails with an IOException, as on a device without Play services.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("GCM registration is not available: no push service");
    }
}
