/*
 * Writes each frame as a quality-60 JPEG appended to one file, so the output is back-to-back JPEG
 * images rather than encoded video. If the file cannot be opened, the stream stays null and every
 * append and completeWriting does nothing.
 */
package com.pridalia.vto.opengl;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RDJPEGMovieWriter extends RDMovieWriter {
	private FileOutputStream mOutputStream;
	private int frameCount = 0;
	RDJPEGMovieWriter(String target) {
		try {
			mOutputStream = new FileOutputStream(target);
		} catch (FileNotFoundException e) {
		}
	}
	@Override
	public void appendMappedTexture(RDMappedTexture mappedTex) {
		if (mOutputStream != null) {
			Bitmap bitmap = mappedTex.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, mOutputStream);
			mappedTex.unlock();
			frameCount++;
			if (0 == frameCount%10)
				Log.e("RDJPEGMovieWriter", "Output frame " + frameCount);
		}
	}
	@Override
	public void appendMappedTexture(long mappedTex) {
	}
	@Override
	public void completeWriting() {
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
				mOutputStream = null;
			} catch (IOException e) {
				
			}
		}
	}
}
