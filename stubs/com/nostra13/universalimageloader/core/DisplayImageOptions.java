// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// per-load options, with the fork's task owner, priority, raw loading and bitmap/temp-storage pool.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class DisplayImageOptions {
    // Whoever queued a load; its priority orders the queue and cancelDisplayTask(owner) drops its pending loads.
    public interface TaskOwner {
        int getPriority();
    }

    // Pool that decoding takes reusable bitmaps (exact size) and temp-storage buffers from.
    public interface BitmapCache {
        Bitmap dequeBitmap(int width, int height);

        byte[] dequeTempStorage();

        void enqueueBitmap(Bitmap bitmap);

        void enqueueTempStorage(byte[] tempStorage);
    }

    final boolean cacheInMemory;
    final boolean cacheOnDisc;
    final boolean loadRaw;
    final int priority;
    final TaskOwner taskOwner;
    final Handler handler;
    final ImageScaleType imageScaleType;
    final Bitmap.Config bitmapConfig;
    final BitmapFactory.Options decodingOptions;
    final BitmapCache bitmapCache;

    private DisplayImageOptions(Builder b) {
        cacheInMemory = b.cacheInMemory;
        cacheOnDisc = b.cacheOnDisc;
        loadRaw = b.loadRaw;
        priority = b.priority;
        taskOwner = b.taskOwner;
        handler = b.handler;
        imageScaleType = b.imageScaleType;
        bitmapConfig = b.bitmapConfig;
        decodingOptions = b.decodingOptions;
        bitmapCache = b.bitmapCache;
    }

    public static class Builder {
        private boolean cacheInMemory = false;
        private boolean cacheOnDisc = false;
        private boolean loadRaw = false;
        private int priority = 0;
        private TaskOwner taskOwner;
        private Handler handler;
        private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private BitmapFactory.Options decodingOptions;
        private BitmapCache bitmapCache;

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisc(boolean cacheOnDisc) {
            this.cacheOnDisc = cacheOnDisc;
            return this;
        }

        // The loaded bytes are not decoded but handed to onLoadingFailed(uri, view, reason, rawData).
        public Builder loadRaw() {
            this.loadRaw = true;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setTaskOwner(TaskOwner taskOwner) {
            this.taskOwner = taskOwner;
            return this;
        }

        // The listener is called through this handler; without one, on the main thread.
        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        // loadImage has no view, so nothing is displayed: a displayer is accepted and not used.
        public Builder displayer(Object displayer) {
            return this;
        }

        public Builder imageScaleType(ImageScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        // Only inMutable is taken from these; sizes come from the image itself.
        public Builder decodingOptions(BitmapFactory.Options decodingOptions) {
            this.decodingOptions = decodingOptions;
            return this;
        }

        public Builder setBitmapCache(BitmapCache bitmapCache) {
            this.bitmapCache = bitmapCache;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
