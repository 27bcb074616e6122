/*
 * Sets up the shared image loader singleton. The first call builds default display options that
 * cache in memory and on disc. It wraps them in a loader configuration sized to the screen and
 * installs that configuration. Later calls find the loader already initialised and do nothing.
 */
package com.pridalia.vto.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageUtil {
	public static void initImageLoader(Context context) {
		// The isInited check lets callers invoke this repeatedly; only the first call builds and
		// installs a configuration.
		if (!ImageLoader.getInstance().isInited()) {        
			// Uses the application context rather than the caller's, which may be an activity.
			File cacheDir = StorageUtils.getCacheDirectory(context.getApplicationContext());
			DisplayImageOptions defaultOptions = displayImageOptions();
			ImageLoaderConfiguration config = imageLoaderConfiguration(context, cacheDir, defaultOptions);
			ImageLoader.getInstance().init(config);
		}                
	}

	/**
	 * Get the options to use on the product images
	 *
	 * @return display options caching in memory and on disc
	 */
	private static DisplayImageOptions displayImageOptions() {
		return new DisplayImageOptions.Builder()
												.cacheInMemory(true)
												.cacheOnDisc(true)
												.build();
	}

	/**
	 * Get the image loader configuration
	 *
	 * @param context
	 * @param cacheDir
	 * @param defaultOptions
	 * @return image loader config for App
	 */
	private static ImageLoaderConfiguration imageLoaderConfiguration(Context context, File cacheDir, DisplayImageOptions defaultOptions) {
		return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
												.memoryCacheExtraOptions(VTOUtil.getScreenWidth(), VTOUtil.getScreenHeight())
												.taskExecutor(new ThreadPoolExecutor(6, 6, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>()))
												.taskExecutorForCachedImages(new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>()))
												.denyCacheImageMultipleSizesInMemory()
												.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
												.discCache(new UnlimitedDiscCache(cacheDir))
												.imageDownloader(new BaseImageDownloader(context.getApplicationContext()))
												.defaultDisplayImageOptions(defaultOptions)
												.build();
	}
}
