/*
 * Off-screen render target: a framebuffer with a 16-bit depth renderbuffer the texture's size,
 * bound when made current and unbound on present. Drawing is confined to currentSubrect through a
 * viewport offset and scissor, and sceneRendered records whether the glasses were drawn in the
 * last pass. The GL objects are created in the constructor and deleted in tearDown, so both need a
 * current GL context.
 */
package com.pridalia.vto.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

public class VTOMappedTexture extends RDMappedTexture implements VTORenderer.VTORenderTarget 
{
	private IntBuffer frameBuffer = IntBuffer.allocate(1);
	private IntBuffer depthBuffer = IntBuffer.allocate(1);
	
	public boolean mRenderedGlasses;
	public boolean clearWhenMadeCurrent = true;
	public float mStripZoom = 1.0f;
	public boolean centerWhenRotated = true;
	public boolean centerVertically = true;
	private VTO3DGlasses mGlasses = null;
	
	public RDRect currentSubrect;
	
	public VTOMappedTexture(int width, int height, Bitmap.Config textureConfiguration) 
	{
		super(width, height, textureConfiguration);
		this.mRenderedGlasses = false;
		
		GLES20.glGenFramebuffers(1, this.frameBuffer);
		GLES20.glGenRenderbuffers(1, this.depthBuffer);
		
		// This framebuffer is still bound when the constructor returns.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffer.get(0));
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,  this.depthBuffer.get(0));
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
		
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer.get(0));
		// Covers the whole texture until a caller narrows it.
		this.currentSubrect = new RDRect(0, 0, this.mWidth, this.mHeight);
		
	}

	@Override
	public int getFilterOverride()
	{
		return -1;
	}
	public float getStripZoom()
	{
		return this.mStripZoom;
	}

	@Override
	public void bindFramebuffer() 
	{
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBuffer.get(0));
		
	}

	@Override
	public boolean makeCurrent(boolean forFrameStart) 
	{
		// Binds before the base class makes the texture current; on failure the default
		// framebuffer 0 is rebound so nothing stays bound to this target.
		this.bindFramebuffer();
		if (super.makeCurrent()) 
		{
			// Clears only at frame start, so later passes within a frame draw over earlier ones.
			if (this.clearWhenMadeCurrent && forFrameStart)
			{
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); 
			}
			return true;
		}
		
		Log.e("VTOMappedTexture","failed to make current");
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		
		return false;
	}

	@Override
	public boolean presentSurface() 
	{
		 GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		 return true;
	}
	
	@Override
	public void setRelativeViewport(int x, int y, int width,int height) 
	{
		// x and y are relative to the subrect origin while the scissor always spans the whole
		// subrect, so a viewport reaching past it is clipped.
		GLES20.glViewport((int)this.currentSubrect.origin.x + x, (int)this.currentSubrect.origin.y + y, width, height);
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		GLES20.glScissor((int)this.currentSubrect.origin.x, (int)this.currentSubrect.origin.y, (int)this.currentSubrect.size.width,(int)this.currentSubrect.size.height);
	}
	
	public int getRenderHeight() 
	{
		return (int)this.currentSubrect.size.height;
	}
	
	public int getRenderWidth()
	{
		return (int)this.currentSubrect.size.width;
	}
	

	@Override
	public void sceneRendered(VTORenderer vtoRenderer, Boolean didRender) 
	{
		this.mRenderedGlasses = didRender;
	}

	@Override
	public void tearDown()
	{
		super.tearDown();
		// Deleted after the base teardown, using the names still held in the IntBuffers.
		GLES20.glDeleteFramebuffers(1, frameBuffer);
		GLES20.glDeleteRenderbuffers(1, depthBuffer);
	}
	
	@Override
	public boolean shouldCenterWhenRotated() {
		return centerWhenRotated;
	}
	
	@Override
	public boolean shouldCenterVertically() {
		return centerVertically;
	}



	public void setGlasses(VTO3DGlasses mGlasses) 
	{
		this.mGlasses = mGlasses;
	}

	@Override
	public VTO3DGlasses getGlasses() {
		return this.mGlasses;
	}



}
