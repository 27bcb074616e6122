/*
 * A TextureView that acts as its own surface-texture listener and lazily ties an EGL window
 * surface to that texture through RDEGLContext. Size callbacks record the current width and
 * height. makeCurrent creates the EGL surface only once both sizes are positive and a texture
 * exists. When the texture is destroyed, the sizes are zeroed and the EGL surface is handed to
 * RDEGLContext for destruction, so makeCurrent returns false until a new texture arrives.
 */
package com.pridalia.vto.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.pridalia.vto.util.VTOLogger;

import javax.microedition.khronos.egl.EGLSurface;

public class RDTextureView extends TextureView  implements TextureView.SurfaceTextureListener, View.OnAttachStateChangeListener {
	/**
	 * Null until createEglSurface succeeds, and null again after destroyGLSurface.
	 */
	protected EGLSurface mEglSurface = null;
	protected int mSurfaceWidth = 0;
	protected int mSurfaceHeight = 0;
	
	public RDTextureView(Context context) {
	    super(context);
	    init();
	}
	
	public RDTextureView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	private void init() {
		setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mSurfaceHeight = height;
		mSurfaceWidth = width;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		mSurfaceHeight = height;
		mSurfaceWidth = width;
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		destroyGLSurface(surface);
		// Returning false keeps TextureView from releasing the SurfaceTexture itself; it is passed
		// along with the EGL surface to RDEGLContext.destroyEglSurface.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Shared by all instances and read only for the log message.
	 */
	static private int surfaceDestroyQueueCount = 0;
	
	private void destroyGLSurface(SurfaceTexture surface) {
		mSurfaceWidth = 0;
		mSurfaceHeight = 0;
		if (mEglSurface!=null) {
			VTOLogger.log("RDTextureView","Enqueue destroy egl surface "+surfaceDestroyQueueCount);
			surfaceDestroyQueueCount++;
			RDEGLContext.destroyEglSurface(mEglSurface, surface);
		}
		mEglSurface = null;
	}

	public void createEglSurface() {
		if (mEglSurface==null && mSurfaceWidth>0 && mSurfaceHeight>0) {
			SurfaceTexture surfaceTex = getSurfaceTexture();
			if (surfaceTex!=null) {
				mEglSurface = RDEGLContext.createEglSurface(surfaceTex);
			}
		}
	}
	
	public void bindFramebuffer() {
		// Framebuffer 0 is the window surface's default framebuffer, so drawing goes to this view
		// rather than to an offscreen target.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	public boolean makeCurrent() {
		createEglSurface();
		if (mEglSurface==null) {
			return false;
		}
		bindFramebuffer();
		return RDEGLContext.makeCurrent(mEglSurface);
	}
	
	public boolean presentSurface() {
		if (mEglSurface==null) {
			return false;
		}
		return RDEGLContext.presentSurface(mEglSurface);
	}

	@Override
	public void onViewAttachedToWindow(View view) {
	}
	
	@Override
	public void onViewDetachedFromWindow(View view) {
	}

}
