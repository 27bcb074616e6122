/*
 * Wraps a texture object created by the mapped_texture native library. It exposes the texture's GL
 * name for rendering into, and its pixels for copying into a Bitmap or saving as JPEG. ALPHA_8
 * textures are created natively with a quarter of the requested width, and getBitmap multiplies
 * the width back by four.
 */
package com.pridalia.vto.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class RDMappedTexture {
	static {
		System.loadLibrary("mapped_texture");
	}
	private long nativeTexture;
	private Bitmap.Config mConfig;
	private int texName;
	protected int mWidth, mHeight;
	
	private native void deleteMappedTexture(long nativeTex);
	private native long createMappedTexture(int width, int height);
	private native void fillBitmap(long nativeTex, Bitmap bitmap);
	private native int getTexName(long nativeTex);
	private native void saveAsJpeg(long nativeTex, String filename, int quality, int alpha);
	private native void lock(long nativeTex);
	private native void unlock(long nativeTex);
	
	/**
	 * Only ALPHA_8 and ARGB_8888 are set up; any other config returns early, leaving nativeTexture
	 * and texName 0. For example, a 640x480 ALPHA_8 request creates a 160x480 native texture.
	 */
	public RDMappedTexture(int width, int height, Bitmap.Config conf) {
		mConfig = conf;
		if (conf.equals(Bitmap.Config.ALPHA_8))
			width = width/4;
		else if (!conf.equals(Bitmap.Config.ARGB_8888))
			return;
		
		nativeTexture = createMappedTexture(width, height);
		mHeight = height;
		mWidth = width;
		texName = getTexName(nativeTexture);
	}
	
	public boolean saveAsJpeg(String filename, int quality) {
		int alpha = mConfig.equals(Bitmap.Config.ALPHA_8) ? 1 : 0;
		saveAsJpeg(nativeTexture, filename, quality, alpha);
		return true;
	}
	
	/**
	 * Attaches the texture to whatever framebuffer is bound and sizes the viewport to the stored
	 * width, which is the quartered one for ALPHA_8.
	 */
	public boolean makeCurrent() {
		GLES20.glFlush();
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texName, 0);
		GLES20.glViewport(0, 0, mWidth, mHeight);
		return true;
	}
	public Bitmap getBitmap() {
		int width = mWidth;
		if (mConfig.equals(Bitmap.Config.ALPHA_8))
			width *= 4;
		Bitmap bitmap = Bitmap.createBitmap(width, mHeight, mConfig);
		fillBitmap(nativeTexture, bitmap);
		return bitmap;
	}
	public void lock() {
		lock(nativeTexture);
	}
	public void unlock() {
		unlock(nativeTexture);
	}
	public int getTexName() {
		return texName;
	}
	public long getNativeTexture() {
		return nativeTexture;
	}
	public void tearDown() {
		deleteMappedTexture(nativeTexture);
		nativeTexture = 0;
	}
}
