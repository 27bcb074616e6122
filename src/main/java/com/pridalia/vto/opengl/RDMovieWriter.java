/*
 * Feeds mapped-texture frames to a native video writer created for a path and frame size. The
 * handle is 0 after the no-argument constructor or after completeWriting, and appends are then
 * ignored. completeWriting frees the writer once, so repeated calls do nothing.
 */
package com.pridalia.vto.opengl;

import android.util.Log;

public class RDMovieWriter {
	private long nativeWriter;
	private String fullPath;
	public RDMovieWriter() {
		
	}
	public RDMovieWriter(String path, int width, int height) {
		fullPath = path;
		Log.e("RDMovieWriter", fullPath);
		nativeWriter = createVideoWriter(width, height, fullPath);
	}
	public void appendMappedTexture(RDMappedTexture mappedTex) {
		if (nativeWriter != 0)
			appendMappedTexture(nativeWriter, mappedTex.getNativeTexture());
	}
	public void appendMappedTexture(long mappedTex) {
		if (nativeWriter != 0)
			appendMappedTexture(nativeWriter, mappedTex);
	}
	public void completeWriting() {
		if (nativeWriter != 0) {
			deleteVideoWriter(nativeWriter);
			nativeWriter = 0;
		}
	}
	private native long createVideoWriter(int width, int height, String outputPath);
	private native void deleteVideoWriter(long writer);
	private native void appendMappedTexture(long writer, long frame);
}
