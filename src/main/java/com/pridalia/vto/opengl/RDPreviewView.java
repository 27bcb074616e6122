/*
 * Draws the capture preview into the view's EGL surface. loadGL builds the preview program, a
 * full-screen quad, a 4x1 decode texture and two marker textures, and unloadGL frees them.
 * renderPreview sets display flags from the tracker step and calls renderPose. renderPose draws
 * the tracker's frame for mIndex as a quad, then either QR results or a live pose overlay through
 * native programs. Horizontal drags move mIndex between 0 and 14.
 */
package com.pridalia.vto.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.app.CaptureFragment;
import com.pridalia.vto.util.RawResourceReader;

import io.binocular.capturelibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class RDPreviewView extends RDTextureView {
	public float mFov = 0.785f;
	/**
	 * Fixed attribute indices used by drawQuad, matching by position the names "position" and "uv"
	 * given when linking.
	 */
	private int mPositionHandle = 0;
	private int mTextureCoordinateHandle = 1;
	private int[] mBufferHandle = new int[1];
	/**
	 * Set to 1 only when a live tracker frame is bound to unit 0, and sent to the gray uniform
	 * each frame.
	 */
	private float mGray = 0;
	/**
	 * Set to 1 only in the scale-approval step, which changes the x scale and selects QR-results
	 * drawing.
	 */
	private int mTranspose = 0;
	
	private int mPreviewProgram;
	private int mTextureUniformHandlePreview, mUnpackUniformHandlePreview, mScaleUniformHandlePreview,
		mGrayUniformHandlePreview, mTransposeUniformHandlePreview;
	private int mDecodeTexture;
	private int mEyeMarkerTexture;
	private int mQRMarkerTexture;
	private long mNativeCopyProgram;
	private long mNativeLineProgram;
	
	public boolean mDrawOverlay = false;
	private boolean mShowResults = false;
    private native long createCopyProgram();
    private native long createLineProgram();
    private native void deleteProgram(long program);
    private native int getTexNameForFrame(long trackerResults, int frame);
    private native void drawQRResults(long copyProgram, int eyeMark, int qrMark, float fov);
    private native void drawLivePoseOverlay(long lineProgram, int frame, float fov, long trackerResults); 

    private long mNativeTrackerResults = 0;

	static {
		System.loadLibrary("mapped_texture");
	}
	public RDPreviewView(Context c) {
		super(c);
	}
	public RDPreviewView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	  
	/**
	 * Compiles the preview shaders and points sampler "texture" at unit 0 and "unpack" at unit 2,
	 * where the decode texture lives. It then fills a static buffer with two triangles covering
	 * clip space, each vertex holding x, y, u, v.
	 */
	public void loadGL(Context context) {
		final String vertexShader = RawResourceReader.readTextFileFromRawResource(context, R.raw.preview_vert);   		
		final String fragmentShader = RawResourceReader.readTextFileFromRawResource(context, R.raw.preview_frag);
		final int vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		final int fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		mPreviewProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
				new String[] {"position", "uv"});
		GLES20.glUseProgram(mPreviewProgram);
		mTextureUniformHandlePreview = GLES20.glGetUniformLocation(mPreviewProgram, "texture");
		mUnpackUniformHandlePreview = GLES20.glGetUniformLocation(mPreviewProgram, "unpack");
		mScaleUniformHandlePreview = GLES20.glGetUniformLocation(mPreviewProgram, "scale");
		mGrayUniformHandlePreview = GLES20.glGetUniformLocation(mPreviewProgram, "gray");
		mTransposeUniformHandlePreview = GLES20.glGetUniformLocation(mPreviewProgram, "transpose");
		GLES20.glUniform1i(mTextureUniformHandlePreview, 0);
		GLES20.glUniform1i(mUnpackUniformHandlePreview, 2);
		
		GLES20.glGenBuffers(1, mBufferHandle, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
		float [] verticesAndCoord = new float[] {
				// x, y, u, v
				-1,-1, 0,0,
				1,-1, 1,0, 
				-1,1, 0,1, 
				-1,1, 0,1, 
				1,-1, 1,0, 
				1,1, 1,1,
		};
		// The size is in bytes: 24 floats times 4 = 96.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, verticesAndCoord.length * 4,
				FloatBuffer.wrap(verticesAndCoord), GLES20.GL_STATIC_DRAW); 
		
		// load the preview textures into one texture buffer
		int []colors = new int[] {
				Color.argb(255, 0, 0, 0),
				Color.argb(0, 255, 0, 0),
				Color.argb(0, 0, 255, 0),
				Color.argb(0, 0, 0, 255),
		};
		Bitmap bitmap = Bitmap.createBitmap(colors, 4, 1, Bitmap.Config.ARGB_8888);
		int []textures = new int[] { 0, 0, 0};
		
		GLES20.glGenTextures(3, textures, 0);
		
		mDecodeTexture = textures[0];
		mEyeMarkerTexture = textures[1];
		mQRMarkerTexture = textures[2];
		
		// select texture 2
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDecodeTexture);
		
		// set sampling parameters
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		
		// Each of the four colours sets exactly one channel to 255. With NEAREST filtering, every
		// texel samples back as a single unblended colour.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 4, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(colors));
		
		
		mNativeLineProgram = createLineProgram();
		mNativeCopyProgram = createCopyProgram();
		
		bitmap.recycle();
		
		// load the marker bitmap textures
		InputStream is = RawResourceReader.inputStreamFromResource(VTOContextProvider.getContext(), R.drawable.onboarding_measure_pupil_dot);
		bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Unit 2 is still active, so the marker uploads rebind it away from the decode texture.
		// renderPose binds the decode texture to unit 2 again before drawing.
		RDGLTexture.loadBitmap(bitmap, mEyeMarkerTexture);
		bitmap.recycle();
		
		is = RawResourceReader.inputStreamFromResource(VTOContextProvider.getContext(), R.drawable.onboarding_measure_qr_box);
		bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		RDGLTexture.loadBitmap(bitmap, mQRMarkerTexture);
		bitmap.recycle();
	}
	
	
	/**
	 * A nonzero mDecodeTexture shows that loadGL ran. A second call, or one before loadGL, does
	 * nothing.
	 */
	public void unloadGL() {
		if (mDecodeTexture != 0) {
			int []textures = new int[] { mDecodeTexture, mEyeMarkerTexture, mQRMarkerTexture};
			GLES20.glDeleteTextures(3, textures, 0);
			mDecodeTexture = mEyeMarkerTexture = mQRMarkerTexture = 0;
			GLES20.glDeleteBuffers(1, mBufferHandle, 0);
			
			deleteProgram(mNativeCopyProgram);
			deleteProgram(mNativeLineProgram);
			// delete the preview program
			GLES20.glDeleteProgram(mPreviewProgram);
			mPreviewProgram = 0;
		}
	}

	/**
	 * Approve-frames and waiting show results; approve-scale sets transpose. Paused-scale and
	 * QR-instruction skip drawing, so no new frame is presented.
	 */
	public void renderPreview(CaptureFragment.TrackerStep step, long trackerResults) {
		mNativeTrackerResults = trackerResults;
		mShowResults = false;
		mTranspose = 0;
		if (step.equals(CaptureFragment.TrackerStep.kTrackerApproveFrames) || 
				step.equals(CaptureFragment.TrackerStep.kTrackerWaiting))
			mShowResults = true;
		else if (step.equals(CaptureFragment.TrackerStep.kTrackerApproveScale))
			mTranspose = 1;
				
		// no rendering onboarding QR instructions
		if (!(step.equals(CaptureFragment.TrackerStep.kTrackerPausedScale) ||
				step.equals(CaptureFragment.TrackerStep.kTrackerQRInstructions)))
			renderPose();
	}
	
	public void renderPose() {
		if (makeCurrent() && mEglSurface != null) {
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST); // depth
			GLES20.glDisable(GLES20.GL_BLEND); // blend
			GLES20.glDisable(GLES20.GL_CULL_FACE); // backface
			GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			
			
			GLES20.glUseProgram(mPreviewProgram);
			GLES20.glUniform1i(mTransposeUniformHandlePreview, mTranspose);
	
			mGray = 0;
			int liveTex = 0;
			
			// A failure fetching the frame texture is logged and leaves liveTex 0, so no live
			// frame is bound.
			try {
				liveTex = getTexNameForFrame(mNativeTrackerResults, mIndex);
			}
			catch (Exception e) {
				Log.i("RDPreviewView", "failed");
			}
			
			
			// Binding needs a frame texture plus either the overlay flag or shown results with a
			// nonzero handle.
			if (liveTex != 0 && (mDrawOverlay || mNativeTrackerResults != 0 && mShowResults)) {
				mGray = 1;
				GLES20.glFlush();
				// select texture 0 and bind it
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, liveTex);
			}
			
			// select texture 2
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDecodeTexture);
			// The x scale is -1 in transpose mode and 1 otherwise; the y scale is always -1.
			GLES20.glUniform2f(mScaleUniformHandlePreview, mTranspose != 0 ? -1 : 1, -1);
			GLES20.glUniform1f(mGrayUniformHandlePreview, mGray);
			
	
			// The quad is skipped only when results should show, the handle is 0 and overlay is
			// off. For example, the waiting step with no results draws nothing but the clear.
			if (!mShowResults || mNativeTrackerResults != 0 || mDrawOverlay)
				drawQuad();

			if (mTranspose > 0) {
				// QR locations
				drawQRResults(mNativeCopyProgram, mEyeMarkerTexture, mQRMarkerTexture, mFov);
				
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			}
			else if (mDrawOverlay)  {
				drawLivePoseOverlay(mNativeLineProgram, mIndex,  mFov, mNativeTrackerResults);
			}
			
			presentSurface();
		}
	}
	
    /**
     * Index of the tracker frame, starting at 7. mIndexF accumulates fractional drag steps, which
     * mIndex truncates.
     */
    private int mIndex = 7;
    private float mIndexF = 7;
	/**
	 * The 16-byte stride holds four floats per vertex, with position at offset 0 and uv at offset
	 * 8. The six vertices form the two triangles.
	 */
	public void drawQuad() {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 16, 0);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 16, 8);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}
	
	public void resetPosition() {
		mLastMotionX = -1;
		mIndexF = mIndex = 7;
	}
	
	// touches are processed to change the live preview
	private float mLastMotionX = -1;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// A new finger resets mLastMotionX; every event is reported as handled.
    	int action = event.getAction();
    	switch (action & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
    		mLastMotionX = -1;
    		break;
    	default:
    		trackTouchEvent(event);
    	}
    	
    	return true;
    }
    /**
     * For example, mIndexF 7.6 plus 0.8 gives 8.4 and index 8, and a sum of 15.2 clamps both
     * values to 14. A sum of -1.2 truncates to -1 and is reset to 0, while -0.5 truncates to 0 and
     * stays in mIndexF.
     */
    public void setDelta(float dl) {
    	int newIndex = (int)(mIndexF += dl);
    	if (newIndex >= 15) {
    		mIndexF = newIndex = 14;
    	}
    	else if (newIndex < 0) {
    		mIndexF = newIndex = 0;
    	}
    	mIndex = newIndex;
    }
    private final void trackTouchEvent(MotionEvent event) {
    	final float x = event.getX(0);
    	final float dx = x - mLastMotionX;
    	// dx is clamped to ±15 pixels and divided by 15, so one move shifts mIndexF by at most one
    	// frame. For example, a 6-pixel move gives 0.4 and a 40-pixel jump gives 1.
    	float d = Math.max(Math.min(dx, 15.0f), -15.0f)/15;
    	if (d > 1)
    		d = 1;
    	else if (d < -1)
    		d = -1;
    	// The first move after a touch down only records where the finger is.
    	if (mLastMotionX != -1)
    		setDelta(d);
		mLastMotionX = x;
    }
}
