// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// where the disc cache lives: the app's external cache directory when there is one, else its internal one.
package com.nostra13.universalimageloader.utils;

import android.content.Context;

import java.io.File;

public final class StorageUtils {
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
