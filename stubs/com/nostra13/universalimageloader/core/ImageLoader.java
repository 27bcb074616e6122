// Stand-in for Universal Image Loader, a modified copy that no published version matches (the app's own fork):
// the loader. loadImage queues a load on the configured executors: it reads the bytes (disc cache or
// downloader), then hands them over raw (loadRaw) or decodes them with BitmapFactory, and calls the listener
// through the options' handler (default: main thread). cancelDisplayTask drops an owner's pending loads.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.FailReason.FailType;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static volatile ImageLoader instance;

    private volatile ImageLoaderConfiguration config;
    private final List<LoadTask> pending = new ArrayList<LoadTask>();
    private final AtomicLong sequence = new AtomicLong();
    private Handler mainHandler;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public synchronized void init(ImageLoaderConfiguration configuration) {
        // A null configuration is stored here without a check, which leaves isInited false and
        // makes loadImage throw IllegalStateException. Universal Image Loader's init throws
        // IllegalArgumentException on a null configuration instead.
        if (config == null) {
            config = configuration;
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public boolean isInited() {
        return config != null;
    }

    public void loadImage(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        if (config == null) {
            throw new IllegalStateException("ImageLoader must be init with configuration before use");
        }
        if (options == null) {
            options = config.defaultDisplayImageOptions;
        }
        LoadTask task = new LoadTask(uri, options, listener);
        synchronized (pending) {
            pending.add(task);
        }
        boolean onDisc = options.cacheOnDisc && config.discCache != null && config.discCache.get(uri).exists();
        (onDisc ? config.taskExecutorForCachedImages : config.taskExecutor).execute(task);
    }

    // Cancels the owner's loads that have not started yet; true if there was one.
    public boolean cancelDisplayTask(DisplayImageOptions.TaskOwner owner) {
        List<LoadTask> cancelled = new ArrayList<LoadTask>();
        synchronized (pending) {
            for (Iterator<LoadTask> it = pending.iterator(); it.hasNext(); ) {
                LoadTask task = it.next();
                if (task.options.taskOwner == owner) {
                    it.remove();
                    cancelled.add(task);
                }
            }
        }
        for (final LoadTask task : cancelled) {
            for (Executor executor : new Executor[]{config.taskExecutor, config.taskExecutorForCachedImages}) {
                if (executor instanceof ThreadPoolExecutor) {
                    ((ThreadPoolExecutor) executor).remove(task);
                }
            }
            task.post(new Runnable() {
                public void run() {
                    task.listener.onLoadingCancelled(task.uri, null);
                }
            });
        }
        return !cancelled.isEmpty();
    }

    private byte[] readBytes(String uri, DisplayImageOptions options) throws IOException {
        File cached = options.cacheOnDisc && config.discCache != null ? config.discCache.get(uri) : null;
        InputStream is = cached != null && cached.exists() ? new FileInputStream(cached) : config.downloader.getStream(uri);
        byte[] buffer = options.bitmapCache != null ? options.bitmapCache.dequeTempStorage() : new byte[32 * 1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            is.close();
            if (options.bitmapCache != null) {
                options.bitmapCache.enqueueTempStorage(buffer);
            }
        }
        byte[] data = out.toByteArray();
        if (cached != null && !cached.exists()) {
            config.discCache.put(uri, data);
        }
        return data;
    }

    // Decodes at full size (NONE) or halved until within memoryCacheExtraOptions, reusing a pooled bitmap of
    // the resulting size and a pooled temp-storage buffer when the options carry a BitmapCache.
    private Bitmap decode(byte[] data, DisplayImageOptions options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        if (options.imageScaleType != ImageScaleType.NONE && config.maxImageWidth > 0 && config.maxImageHeight > 0) {
            while (bounds.outWidth / (sample * 2) >= config.maxImageWidth || bounds.outHeight / (sample * 2) >= config.maxImageHeight) {
                sample *= 2;
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = options.bitmapConfig;
        opts.inMutable = options.decodingOptions != null && options.decodingOptions.inMutable;
        DisplayImageOptions.BitmapCache pool = options.bitmapCache;
        if (pool != null) {
            opts.inTempStorage = pool.dequeTempStorage();
            if (opts.inMutable) {
                opts.inBitmap = pool.dequeBitmap(bounds.outWidth / sample, bounds.outHeight / sample);
            }
        }
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (IllegalArgumentException e) {
            // The pooled bitmap could not take this image: decode into a new one.
            opts.inBitmap = null;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } finally {
            if (pool != null) {
                pool.enqueueTempStorage(opts.inTempStorage);
            }
        }
    }

    private class LoadTask implements Runnable, Comparable<LoadTask> {
        final String uri;
        final DisplayImageOptions options;
        final ImageLoadingListener listener;
        final int priority;
        final long order = sequence.getAndIncrement();

        LoadTask(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
            this.uri = uri;
            this.options = options;
            this.listener = listener;
            // Taken once when queued: a new priority needs cancelDisplayTask and a new load.
            this.priority = options.taskOwner != null ? options.taskOwner.getPriority() : options.priority;
        }

        public int compareTo(LoadTask other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return order < other.order ? -1 : (order == other.order ? 0 : 1);
        }

        void post(Runnable callback) {
            if (listener != null) {
                (options.handler != null ? options.handler : mainHandler).post(callback);
            }
        }

        public void run() {
            synchronized (pending) {
                if (!pending.remove(this)) {
                    return;
                }
            }
            post(new Runnable() {
                public void run() {
                    listener.onLoadingStarted(uri, null);
                }
            });
            Bitmap bitmap = options.cacheInMemory && config.memoryCache != null ? config.memoryCache.get(uri) : null;
            FailReason reason = null;
            byte[] raw = null;
            if (bitmap == null) {
                try {
                    byte[] data = readBytes(uri, options);
                    if (options.loadRaw) {
                        raw = data;
                        reason = new FailReason(FailType.RAW_DATA, null);
                    } else {
                        bitmap = decode(data, options);
                        if (bitmap == null) {
                            reason = new FailReason(FailType.DECODING_ERROR, null);
                        } else if (options.cacheInMemory && config.memoryCache != null) {
                            config.memoryCache.put(uri, bitmap);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "load failed: " + uri, e);
                    reason = new FailReason(FailType.IO_ERROR, e);
                } catch (OutOfMemoryError e) {
                    reason = new FailReason(FailType.OUT_OF_MEMORY, e);
                }
            }
            final Bitmap loaded = bitmap;
            final FailReason failReason = reason;
            final byte[] rawData = raw;
            post(new Runnable() {
                public void run() {
                    if (loaded != null) {
                        listener.onLoadingComplete(uri, null, loaded);
                    } else {
                        listener.onLoadingFailed(uri, null, failReason, rawData);
                    }
                }
            });
        }
    }
}
