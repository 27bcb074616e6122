/*
 * Keeps one GL texture in step with an image path. setPath asks the shared ImageLoader to fetch
 * the image. The loader callbacks check that the reply still matches mPath; run then uploads the
 * bitmap inside a shared EGL context and sends assetLoadCode to loadingCompleteHandler.
 * downloadEnqueued marks a loader task owned by this texture that may still be pending, so path
 * and visibility changes can cancel it first. loadStream bypasses the loader and uploads a decoded
 * stream directly.
 */
package com.pridalia.vto.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.View;

import com.pridalia.vto.util.VTOLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.InputStream;

public class RDGLTexture extends RDGLAsset implements ImageLoadingListener, Runnable {
	private int mTexName = 0;
	private String mPath;
	private boolean loaded = false;
	private int width = 0;
	private int height = 0;
	private Bitmap mBitmap;
	/**
	 * Shared by all instances: it is handed to the loader for decoding, and each uploaded bitmap
	 * is enqueued back into it.
	 */
	private static RDBitmapCache bitmapCache = new RDBitmapCache();
	public boolean ready() {
		return loaded;
	}
	public int getTexName() {
		// Gives 0 while not loaded, even when a texture name from an earlier path still exists,
		// because setPath clears loaded but keeps mTexName.
		return loaded ? mTexName : 0;
	}
	/**
	 * Acts only on a change. When visibility rises above 1 while a download is pending, the task
	 * is restarted, but only if the loader reports that the cancel succeeded.
	 */
	public void updateVisibilityAndPriority(int isVisible, int thePriority) {
		if (thePriority != priority || isVisible != visible) {
			priority = thePriority;
			visible = isVisible;
			if (visible > 1 && downloadEnqueued) {
				ImageLoader loader = ImageLoader.getInstance();
				if (loader.cancelDisplayTask(this)) {
					startDownload();
				}
			}
		}
	}
	public String getPath() {
		return mPath;
	}
	/**
	 * A null path deletes the texture and cancels loading. A new path marks the texture not ready,
	 * cancels any task for the old path and enqueues a fresh one.
	 */
	public void setPath(String thePath) {
		if (thePath == null) {
			releaseOpenGLMemory();
			mPath = null;
		} else {
			loaded = false;
			mPath = thePath;
			if (downloadEnqueued) {
				ImageLoader.getInstance().cancelDisplayTask(this);
			}

			startDownload();
		}
	}
	/**
	 * setTaskOwner(this) ties the request to this texture, so cancelDisplayTask(this) elsewhere
	 * can find it. Images come back as RGB_565, unscaled, cached on disc only.
	 */
	private void startDownload() {
		BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
		decodingOptions.outHeight = width;
		decodingOptions.outWidth = height;
		decodingOptions.inMutable = true;

		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(false).imageScaleType(ImageScaleType.NONE)
		.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisc(true).setTaskOwner(this)
		.handler(downloadHandler).displayer(null).decodingOptions(decodingOptions)
		.setBitmapCache(bitmapCache);
		ImageLoader.getInstance().loadImage(mPath, optionsBuilder.build(), this);
		downloadEnqueued = true;
	}
	
	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		// A cancelled task only clears the pending flag; no completion message is sent.
		downloadEnqueued = false;
	}
	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason, byte[] imageData) {
		downloadEnqueued = false;
		// A failed download of the current path is logged and reported like a finished load.
		if (imageUri.equals(mPath)) {
			VTOLogger.log("RDGLTexture", "texture download failed " + failReason.getType() + " " + imageUri);
			if (loadingCompleteHandler != null)
				loadingCompleteHandler.sendEmptyMessage(assetLoadCode);
		}
	}
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		downloadEnqueued = false;
		// A reply for an earlier path that arrives after setPath changed or cleared mPath is logged
		// and dropped, so a stale image never replaces the current one.
		if (imageUri.equals(mPath)) {
			mBitmap = loadedImage;
			// run is called directly, so the upload happens on the thread that delivers the loader
			// callback.
			this.run();
		} else
			Log.e("RDGLTexture", "download complete with mismatch " + imageUri + mPath);
	}
	@Override
	public void run() {
		// upload the bitmap inside a shared GL context, then notify the loading handler
		RDEGLContext sharedContext = RDEGLContext.beginSharedContext();
		loadBitmap(mBitmap);
		// After upload the bitmap goes back to the shared cache and this texture drops its
		// reference.
		bitmapCache.enqueueBitmap(mBitmap);
		mBitmap = null;
		RDEGLContext.endSharedContext(sharedContext);
		
		if (loadingCompleteHandler != null)
			loadingCompleteHandler.sendEmptyMessage(assetLoadCode);
	}
	@Override
	public void onLoadingStarted(String imageUri, View view) {
		downloadEnqueued = false;
	}
	public void cancelLoading() {
		if (downloadEnqueued) {
			ImageLoader.getInstance().cancelDisplayTask(this);
			downloadEnqueued = false;
		}
	}
	/**
	 * Deletes only an existing name, so repeated calls change nothing more. The next loadBitmap
	 * then generates a new name.
	 */
	private void releaseOpenGLMemory() {
		cancelLoading();
		if (mTexName != 0) {
			int textureHandles[] = new int[1];
			textureHandles[0] = mTexName;
			GLES20.glDeleteTextures(1, textureHandles, 0);
			mTexName = 0;
		}
		loaded = false;
	}
	public void loadStream(InputStream file) {
		Bitmap bitmap = squareBitmap(file);
		loadBitmap(bitmap);
	}
	/**
	 * A freshly generated name resets the remembered size to 0x0, forcing the full texImage2D
	 * path. Later uploads of the same size only replace pixels. A null bitmap leaves loaded false.
	 * glFinish waits for the upload before loaded turns true.
	 */
	private synchronized void loadBitmap(Bitmap bitmap) {
		loaded = false;
		if (bitmap == null)
			return;

		if (mTexName == 0) {
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTexName = textures[0];
			width = 0;
			height = 0;
		}
		// same size: update the existing texture storage, otherwise reallocate it
		if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
			loadBitmap(bitmap, mTexName);
		}
		else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexName);
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		}
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glFinish();
		loaded = true;
	}
	/**
	 * Binds texname and leaves it bound. It sets linear filtering and clamp-to-edge wrapping, then
	 * allocates storage sized to the bitmap. It also serves texture names owned by other classes.
	 */
	public static void loadBitmap(Bitmap bitmap, int texname) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texname);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		VTOLogger.log("RDGLTexture", "load bitmap " + bitmap.getWidth() + " " + bitmap.getHeight());
	}
    /**
     * Decodes the stream and scales it up to power-of-two sides, e.g. 300x200 becomes 512x256; the
     * stream is always closed, and a stream that is no image gives null.
     */
    public Bitmap squareBitmap(InputStream is) {
    	Bitmap bitmap = null;

    	try {
    	    bitmap = BitmapFactory.decodeStream(is);
    	    
    	    // fix width and height to be the next power of 2
    	    if (bitmap != null)
    	        bitmap = Bitmap.createScaledBitmap(bitmap, nextPowerOf2(bitmap.getWidth()), nextPowerOf2(bitmap.getHeight()), true);
    	} finally {
    	     try {
    	                is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
    	}
        
        return bitmap;
    }
    /**
     * Smears the highest set bit of a-1 into every lower bit, then adds one. For example, 300
     * gives 299 = 100101011b, which smears to 111111111b = 511, giving 512. Exact powers such as
     * 256 stay unchanged, and 0 gives 0.
     */
    public static int nextPowerOf2(int a) {
        a--;
        a |= a >>> 1;
        a |= a >>> 2;
        a |= a >>> 4;
        a |= a >>> 8;
        a |= a >>> 16;
        a++;
        return a;
    }
    /**
     * Adds 31 and clears the low five bits: 100 gives 131, masked to 128, while 64 stays 64.
     */
    public static int dimensionDivisibleBy32(int size) {
        return (size + 31) & ~31;
    }

}
