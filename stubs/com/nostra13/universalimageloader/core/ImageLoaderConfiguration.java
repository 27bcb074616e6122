// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// the loader-wide settings: executors, caches, downloader, default options and the decoded size limit.
package com.nostra13.universalimageloader.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.concurrent.Executor;

public final class ImageLoaderConfiguration {
    final int maxImageWidth;
    final int maxImageHeight;
    final Executor taskExecutor;
    final Executor taskExecutorForCachedImages;
    final UsingFreqLimitedMemoryCache memoryCache;
    final UnlimitedDiscCache discCache;
    final BaseImageDownloader downloader;
    final DisplayImageOptions defaultDisplayImageOptions;

    private ImageLoaderConfiguration(Builder b) {
        maxImageWidth = b.maxImageWidth;
        maxImageHeight = b.maxImageHeight;
        taskExecutor = b.taskExecutor;
        taskExecutorForCachedImages = b.taskExecutorForCachedImages;
        memoryCache = b.memoryCache;
        discCache = b.discCache;
        downloader = b.downloader;
        defaultDisplayImageOptions = b.defaultDisplayImageOptions;
    }

    public static class Builder {
        private int maxImageWidth;
        private int maxImageHeight;
        private Executor taskExecutor;
        private Executor taskExecutorForCachedImages;
        private UsingFreqLimitedMemoryCache memoryCache;
        private UnlimitedDiscCache discCache;
        private BaseImageDownloader downloader;
        private DisplayImageOptions defaultDisplayImageOptions;

        public Builder(Context context) {
            downloader = new BaseImageDownloader(context);
        }

        // Images are decoded no larger than this (unless a load asks for ImageScaleType.NONE).
        public Builder memoryCacheExtraOptions(int maxImageWidth, int maxImageHeight) {
            this.maxImageWidth = maxImageWidth;
            this.maxImageHeight = maxImageHeight;
            return this;
        }

        // Executors for loads that go to the network and for loads found in the disc cache. Loads are
        // Comparable (higher priority first), so a PriorityBlockingQueue in a ThreadPoolExecutor orders them.
        public Builder taskExecutor(Executor executor) {
            this.taskExecutor = executor;
            return this;
        }

        public Builder taskExecutorForCachedImages(Executor executor) {
            this.taskExecutorForCachedImages = executor;
            return this;
        }

        // The memory cache is keyed by URI alone, so one size per image is all it ever holds.
        public Builder denyCacheImageMultipleSizesInMemory() {
            return this;
        }

        public Builder memoryCache(UsingFreqLimitedMemoryCache memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        public Builder discCache(UnlimitedDiscCache discCache) {
            this.discCache = discCache;
            return this;
        }

        public Builder imageDownloader(BaseImageDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder defaultDisplayImageOptions(DisplayImageOptions options) {
            this.defaultDisplayImageOptions = options;
            return this;
        }

        /**
         * Unlike Universal Image Loader, build() fills in no defaults here: unset executors,
         * caches and options stay null and the size limit stays 0.
         */
        public ImageLoaderConfiguration build() {
            return new ImageLoaderConfiguration(this);
        }
    }
}
