// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// load callbacks. In the fork onLoadingFailed also carries the raw bytes of a loadRaw load (else null).
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason, byte[] rawData);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
