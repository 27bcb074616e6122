package com.pridalia.vto.opengl;

import android.os.Handler;
import android.os.Message;

import com.pridalia.vto.util.VTOLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

//Base class of classes that will need to load OpenGL resources from a thread.
public abstract class RDGLAsset implements Runnable, Comparable<RDGLAsset>,
		DisplayImageOptions.TaskOwner {
	public int priority = 0;
	// A visibility count; each unit adds 100 to the priority.
	public int visible = 0;

	public static Handler loadingCompleteHandler = null;
	public static int assetLoadCode = 11;

	protected boolean downloadEnqueued = false;

	private volatile int runSignal = 0;

	/**
	 * Orders by descending priority, so higher-priority assets sort first in a priority queue; the
	 * subtraction assumes priorities far from integer overflow.
	 */
	public int compareTo(RDGLAsset another) {
		return another.getPriority() - this.getPriority();
	}
	
	public int getPriority() {
		// For example priority 5 with visible 2 gives 205, so any visible asset outranks hidden
		// ones with priority below 100.
		return priority + visible * 100;
	}

	// Handler that runs posted callbacks immediately on the calling thread.
	protected static Handler downloadHandler = new Handler() {
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			msg.getCallback().run();
			return true;
		}
	};

	public void run() {
	}

	/**
	 * Blocks the caller, polling every 10 ms, until the runnable has finished on the render
	 * thread. If it throws, runSignal stays 1 and this never returns; calling it from the render
	 * thread deadlocks. An interrupt ends the wait and is kept on the thread.
	 */
	protected synchronized void runOnRenderThread(final Runnable runnable) {
		runSignal = 1;
		VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable(){
			@Override
			public void run() {
				runnable.run();
				runSignal = 0;
			}			
		});
		while(runSignal > 0) {
			try {
				Thread.sleep(10);
				VTOLogger.log("RDEGLContext", "Waiting for runnable");
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			
		}
	}
}
