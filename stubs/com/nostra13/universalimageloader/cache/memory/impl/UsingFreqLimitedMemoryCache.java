// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// a bitmap memory cache capped in bytes that, when full, drops the least often used bitmap first.
package com.nostra13.universalimageloader.cache.memory.impl;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class UsingFreqLimitedMemoryCache {
    private final int sizeLimit;
    private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private final Map<String, Integer> usage = new HashMap<String, Integer>();
    private int size = 0;

    public UsingFreqLimitedMemoryCache(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public synchronized Bitmap get(String key) {
        Bitmap bitmap = bitmaps.get(key);
        if (bitmap != null) {
            usage.put(key, usage.get(key) + 1);
        }
        return bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        int bytes = bitmap.getByteCount();
        if (bytes > sizeLimit) {
            return;
        }
        remove(key);
        while (size + bytes > sizeLimit) {
            String leastUsed = null;
            for (Map.Entry<String, Integer> entry : usage.entrySet()) {
                if (leastUsed == null || entry.getValue() < usage.get(leastUsed)) {
                    leastUsed = entry.getKey();
                }
            }
            remove(leastUsed);
        }
        bitmaps.put(key, bitmap);
        usage.put(key, 0);
        size += bytes;
    }

    private void remove(String key) {
        Bitmap old = bitmaps.remove(key);
        if (old != null) {
            usage.remove(key);
            size -= old.getByteCount();
        }
    }
}
