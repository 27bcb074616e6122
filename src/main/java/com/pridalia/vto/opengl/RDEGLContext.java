/*
 * Manages OpenGL ES 2.0 EGL contexts: one lazily created render context, plus background contexts
 * that share its GL objects and are pooled for reuse. Each context owns a window surface, so it
 * can be made current on its own. Worker threads call beginSharedContext, do GL work, then call
 * endSharedContext, which finishes that work, rebinds whatever was current before and pools the
 * context. The static surface helpers all go through the render context, so useRenderContext must
 * have run first.
 */
package com.pridalia.vto.opengl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;

import com.pridalia.vto.util.VTOLogger;

import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RDEGLContext {

	/**
	 * Used as the attribute key in eglCreateContext and followed by 2, which requests an OpenGL ES
	 * 2.0 context.
	 */
	private int EGL_CONTEXT_CLIENT_VERSION = 12440;
	/**
	 * Nesting depth of beginUse and endUse. Only the step from 0 to 1 and the step from 1 to 0
	 * change which context is current.
	 */
	int pushState;

	private SurfaceTexture mSurfaceTexture;

	private EGL10 mEgl;
	private EGLConfig mEglConfig;
	private EGLDisplay mEglDisplay;

	private EGLSurface mEglSurface;
	private EGLContext mEGLContext;

	/**
	 * Created by the first useRenderContext call. beginSharedContext waits for it, and every
	 * static surface helper dereferences it.
	 */
	private static volatile RDEGLContext renderContext;
	private static int destroyCount = 0;
	private static int createSurfaceCount = 0;

	private static ArrayBlockingQueue<RDEGLContext> backgroundContexts;

	static {
		// Native helper library.
		System.loadLibrary("mapped_texture");
		destroyCount = 0;
		createSurfaceCount = 0;
		backgroundContexts = new ArrayBlockingQueue<RDEGLContext>(20);
	}

	// Makes the main render context current on this thread,
	// creating it on first use.
	public static void useRenderContext() {
		if (renderContext == null) {
			renderContext = new RDEGLContext();
		}
		// Binds the context to its own surface for both draw and read.
		renderContext.makeCurrentInternal(renderContext.mEglSurface);
	}

	private RDEGLContext() {
		// create render thread context
		initWithSharedContext(null);
	}

	private RDEGLContext(RDEGLContext shareContext) {
		// create a new background thread context
		initWithSharedContext(shareContext);
	}

	public EGLDisplay getDisplay() {
		return mEglDisplay;
	}

	public EGLConfig getConfig() {
		return mEglConfig;
	}

	public EGL10 getEgl() {
		return mEgl;
	}

	public EGLContext getContext() {
		return mEGLContext;
	}

	public boolean isCurrent() {
		EGLContext egl_context = mEgl.eglGetCurrentContext();
		// When no context is current, EGL reports EGL_NO_CONTEXT, which also fails this
		// comparison.
		if (!egl_context.equals(mEGLContext)) {
			VTOLogger.log("RDEGLContext", "Main context is not current: "
					+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
			return false;
		}
		return true;
	}

	private void initWithSharedContext(RDEGLContext shareContext) {
		// EGL (Embedded Graphics Library) is an interface between graphics
		// rendering APIs such as OpenGL ES and the native window system of the
		// device.
		EGLContext sharedEGLContext = EGL10.EGL_NO_CONTEXT;

		mEgl = (EGL10) EGLContext.getEGL();

		// A background context reuses the render context's already initialized display and shares
		// its objects through eglCreateContext.
		if (shareContext != null) {
			sharedEGLContext = shareContext.mEGLContext;
			mEglDisplay = shareContext.mEglDisplay;
		} else {
			// The default display is probably what you want on single-monitor
			// devices
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			// We can now initialize EGL for that display
			int[] version = new int[2];
			mEgl.eglInitialize(mEglDisplay, version);
		}
		// get EGL canvas surface configuration
		mEglConfig = chooseEglConfig();

		// Create an OpenGL ES 2.0 context. When a shared context is given,
		// the new context shares its resources.
		int[] contextAttrs = new int[] { EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE };
		mEGLContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
				sharedEGLContext, contextAttrs);

		int[] surfaceAttribs = new int[] { EGL10.EGL_HEIGHT, 32,
				EGL10.EGL_WIDTH, 32, EGL10.EGL_NONE };

		// A SurfaceTexture on texture name 0 gives the context its own window surface, which
		// useRenderContext and beginUse bind it to.
		mSurfaceTexture = new SurfaceTexture(0);

		mEglSurface = createEglSurfaceInternal(mSurfaceTexture);
	}

	private EGLConfig chooseEglConfig() {
		int[] configsCount = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		// EGL_OPENGL_ES2_BIT
		int configSpec = 4;
		VTOLogger.log("RDEGLContext", "chooseEglConfig");
		// we want OpenGL ES 2.0.

		int[] configSpecs = new int[] { EGL10.EGL_RENDERABLE_TYPE, configSpec,
				EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		// Asks for at most one config that supports ES 2.0 and has a depth buffer of at least 16
		// bits. Only a failed EGL call throws; if nothing matches, the method returns null.
		if (!mEgl.eglChooseConfig(mEglDisplay, configSpecs, configs, 1,
				configsCount)) {
			throw new IllegalArgumentException("eglChooseConfig failed "
					+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
		}

		EGLConfig result = null;
		if (configsCount[0] > 0) {
			VTOLogger.log("RDEGLContext", "config count " + configs.length);
			int[] red = new int[1];
			mEgl.eglGetConfigAttrib(mEglDisplay, configs[0], EGL10.EGL_RED_SIZE,
					red);
			VTOLogger.log("RDEGLContext", "config red size " + red[0]);

			result = configs[0];
		} else {
			VTOLogger.log("RDEGLContext", "no valid configs");
		}

		return result;
	}

	public static void destroyEglSurface(final EGLSurface eglSurface, final SurfaceTexture surfaceTex) {

		// Posted to the render thread, so the surface is destroyed where the render context lives.
		// The SurfaceTexture is released only afterwards, on the main thread.
		VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
			@Override
			public void run() {
				renderContext.mEgl.eglDestroySurface(renderContext.mEglDisplay, eglSurface);
				if(surfaceTex != null) {
					VTORenderer.sharedRenderer().getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							surfaceTex.release();
						}
					});
				}
				VTOLogger.log("RDEGLContext", "destroy egl surface " + destroyCount);
				destroyCount++;
			}
		});
	}

	public static EGLSurface createEglSurface(SurfaceTexture surface) {
		// The surface is built with the render context's display and config, so it can then be
		// bound with makeCurrent.
		return renderContext.createEglSurfaceInternal(surface);
	}

	/**
	 * Returns null when EGL throws or yields EGL_NO_SURFACE. Only EGL_BAD_NATIVE_WINDOW is logged,
	 * but eglGetError is read, and so cleared, on every failure.
	 */
	private EGLSurface createEglSurfaceInternal(SurfaceTexture surface) {
		EGLSurface eglSurface = null;
		try {
			eglSurface = mEgl
					.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
		} catch (IllegalArgumentException e) {
			VTOLogger.log("RDEGLContext", "eglCreateWindowSurface "
					+ e.getLocalizedMessage());
		}

		// Check if surface is null to make sure that eglCreateWindowSurface
		// worked.
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			eglSurface = null;
			int error = renderContext.mEgl.eglGetError();
			if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
				VTOLogger.log("RDEGLContext", "createWindowSurface ERROR"
						+ GLUtils.getEGLErrorString(error));
			}
		} else {
			VTOLogger.log("RDEGLContext", "eglCreateWindowSurface "
					+ createSurfaceCount);
			createSurfaceCount++;
		}
		return eglSurface;
	}

	private void beginUse() {
		// Only the outermost beginUse saves the caller's binding and binds this context. For
		// example, begin, begin, end, end moves the depth 0 to 1 to 2 to 1 to 0, and the binding
		// is restored once, at the end.
		if (pushState == 0) {
			saveCurrentEglState();
			makeCurrentInternal(mEglSurface);
		} else {
			VTOLogger.log("RDEGLContext", "beginUse when state is already "
					+ pushState);

		}
		pushState++;
	}

	private void endUse() {
		pushState--;

		// Back at depth 0 the saved binding is restored. A negative depth is only logged and
		// leaves the binding unchanged.
		if (pushState == 0) {
			restoreEglState();
		} else if (pushState < 0) {
			VTOLogger.log("RDEGLContext", "endUse with bad push state "
					+ pushState);
		} else {
			VTOLogger.log("RDEGLContext", "restoreEglState when state is "
					+ pushState);
		}
	}

	public static boolean makeCurrent(EGLSurface surface) {
		// Binds the render context to the given surface for both draw and read. A false result
		// means eglMakeCurrent failed and the error has been logged.
		return renderContext.makeCurrentInternal(surface);
	}

	public boolean makeCurrentInternal(EGLSurface surface) {
		if (!mEgl.eglMakeCurrent(mEglDisplay, surface, surface, mEGLContext)) {
			VTOLogger.log("RDEGLContext", "eglMakeCurrent "
					+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
			return false;
		}
		return true;
	}

	public static boolean presentSurface(EGLSurface surface) {
		boolean swapped = true;
		// Swaps the surface's buffers on the render display, and returns false after logging if
		// EGL reports a failure.
		if (!renderContext.mEgl.eglSwapBuffers(renderContext.mEglDisplay, surface)) {
			VTOLogger.log("RDEGLContext", "eglSwapBuffers "
					+ GLUtils.getEGLErrorString(renderContext.mEgl.eglGetError()));
			swapped = false;
		}
		return swapped;
	}

	/**
	 * Binding captured by saveCurrentEglState. The defaults mean no surface and no context, so
	 * restoring them unbinds.
	 */
	EGLSurface prevEglSurfaceRead = EGL10.EGL_NO_SURFACE;
	EGLSurface prevEglSurfaceDraw = EGL10.EGL_NO_SURFACE;
	EGLContext prevEglContext = EGL10.EGL_NO_CONTEXT;

	private void saveCurrentEglState() {
		// The context current on this thread, if any, is saved with its surfaces so restoreEglState
		// binds it again; with none, restoreEglState unbinds this context.
		prevEglContext = mEgl.eglGetCurrentContext();
		prevEglSurfaceRead = EGL10.EGL_NO_SURFACE;
		prevEglSurfaceDraw = EGL10.EGL_NO_SURFACE;

		if (!prevEglContext.equals(EGL10.EGL_NO_CONTEXT)) {
			VTOLogger.log("RDEGLContext",
					"saveCurrentEglState with current context"
							+ prevEglContext);
			prevEglSurfaceDraw = mEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
			prevEglSurfaceRead = mEgl.eglGetCurrentSurface(EGL10.EGL_READ);
		}
	}

	private void restoreEglState() {
		// Ensure rendering commands are complete.
		if (!mEgl.eglWaitGL()) {
			VTOLogger.log("RDEGLContext", "eglWaitGL "
					+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
		}

		// Waits for GL and then native rendering before rebinding. Either failure is only logged,
		// and the rebind still runs.
		if (!mEgl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null)) {
			VTOLogger.log("RDEGLContext", "eglWaitNative "
					+ GLUtils.getEGLErrorString(mEgl.eglGetError()));
		}

		// Restore previous state.
		mEgl.eglMakeCurrent(mEglDisplay, prevEglSurfaceDraw,
				prevEglSurfaceRead, prevEglContext);
	}

	public static RDEGLContext beginSharedContext() {
		// Sleeps in one-second steps until some thread has created the render context. An
		// interrupt is printed and the wait continues.
		while (renderContext == null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			VTOLogger.log("RDEGLContext",
					"beginSharedContext before render thread created");
		}

		if (Looper.myLooper() == Looper.getMainLooper()) {
			VTOLogger.log("RDEGLContext", "makeSharedContextCurrent from main thread");
		}

		// Reuses a pooled context when one is available; otherwise it creates a new one sharing
		// the render context's objects. Either way the context comes back already current.
		RDEGLContext rdContext = backgroundContexts.poll();
		if (rdContext == null) {
			rdContext = new RDEGLContext(renderContext);
		}
		rdContext.beginUse();
		return rdContext;
	}

	public static void endSharedContext(RDEGLContext context) {
		// glFinish on the still-current context completes all of its commands before endUse
		// unbinds it.
		GLES20.glFinish();
		context.endUse();
		// The pool holds at most 20 contexts; when it is full, offer returns false and this
		// context is not kept.
		backgroundContexts.offer(context);
	}

	// Implemented in the mapped_texture native library.
	private native int setSwapInterval(int swapInterval);
}
