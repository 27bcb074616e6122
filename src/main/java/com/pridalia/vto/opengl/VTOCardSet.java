/*
 * Renders two flat cards per frame, one at each ear, each textured with a product image chosen by
 * the ear's rotation from images named by angle, and exports the same placement as CSS transforms
 * for a web view. createTextures must run first to allocate 15 left and 15 right textures;
 * setPaths then picks each frame's card angle, sets texture paths and takes a shared model.
 * setActiveIndex picks the frame and texture priority, ready and complete gate rendering, and
 * sessionDataForWeb turns the stored angles and session matrices into per-frame matrix3d strings
 * and image paths.
 */
package com.pridalia.vto.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.pridalia.vto.model.WebSessionMatrices;
import com.pridalia.vto.util.VTOConstants;

public class VTOCardSet extends VTO3DGlasses 
{

	public static final float kVTOCardSetDefaultTouchRadius = 10.0f;
	
	private RDGLTexture[] leftTextures;
	private RDGLTexture[] rightTextures;
	public float[] lookAt;
	private float[] rightProductAngles;
	private float[] leftProductAngles;
	/**
	 * Static, so a change through any instance alters the step for every card set the next time
	 * setPaths runs; setPaths turns 0 into 1 so the step never divides by zero.
	 */
	private static int angleBetweenCards = 10;
	private float touchRadius = kVTOCardSetDefaultTouchRadius;
	private int textureIndex;
	protected  VTOCardSet() 
	{
		super();
		this.touchRadius = kVTOCardSetDefaultTouchRadius;
		ModelFactory.useCards = true; // tell the factory to make the appropriate model
		this.dragToAdjust = true;
	}
	

	
	@Override
	protected void createTextures()
	{
		// Fixed at 15 entries to match the 15 frame indices every loop here walks; these arrays
		// must exist before setPaths, whose flush call touches each entry.
		this.leftTextures =  new RDGLTexture[15];
		this.rightTextures = new RDGLTexture[15];
		for (int i = 0; i < 15; i++)
		{
			this.leftTextures[i] = new RDGLTexture();
			this.rightTextures[i] = new RDGLTexture();
		}
		this.groupToRender = VTOEarringGroup.kEarringBoth;
		this.lookAt = new float[16];
		// Eye at the origin looking toward +Z with -Y as up; sessionDataForWeb hands this to the
		// session's ear model matrices.
		Matrix.setLookAtM(this.lookAt, 0, 0, 0, 0, 0, 0,  1, 0, -1, 0);
	}
	
	public void setAngleBetweenCards(int angle)
	{
		// Writes the shared static step, so it affects every instance and takes effect only at the
		// next setPaths.
		VTOCardSet.angleBetweenCards = angle;
	}
	
	private boolean useGlassesRenderer()
	{
		return false;
	}
	/**
	 * Degrees stored by setPaths as 90 minus the chosen card angle; index must be 0..14 and
	 * setPaths must have run.
	 */
	public float getRightProductAngle(int index)
	{
		return this.rightProductAngles[index];
	}
	public float getLeftProductAngle(int index)
	{
		return this.leftProductAngles[index];
	}
	@Override
	protected void setPaths(String path, String assetPath)
	{

		// The old model and any pending texture loads are let go before the directories change.
		this.flush(); // releases shared models, etc.
		this.mAssetDir = assetPath;
		this.mModelDir = path;
		if (VTOCardSet.angleBetweenCards == 0)
		{
			VTOCardSet.angleBetweenCards = 1;
		}
		
		this.leftProductAngles = new float[15];
		this.rightProductAngles = new float[15];
		VTOGLSession session = VTOGLSession.getCurrentVTOGLSession();
		// Both flags latch true elsewhere, so they are cleared here to make ready and complete
		// re-check the new textures and model.
		this.ready = this.complete = false;
		for (int i = 0; i < 15; i++)
		{
			
			// Map the left-ear rotation onto the 0..359 range used in the texture file names; the
			// stored product angle 90 - cardAngle undoes this mapping.
			int angle = (90 -  (int)session.leftEarRotation(i));
			// For non-negative angles this rounds to the nearest multiple of the step. Example
			// with step 10 and left rotation 37: angle 53, cardStep (53+5)/10 = 5, cardAngle 50,
			// stored product angle 40.
			int cardStep = (angle + VTOCardSet.angleBetweenCards / 2) / VTOCardSet.angleBetweenCards;
			
			// Adding 1440 keeps the value positive before the modulo, so cardAngle stays in 0..359
			// even when the rotation pushes angle below zero.
			int cardAngle = (cardStep * VTOCardSet.angleBetweenCards + 1440) % 360;
			this.leftProductAngles[i] = 90 - cardAngle;
			
			
			// The angle is zero-padded to three digits, so cardAngle 50 names cropped_050.png
			// under the model directory.
			String textureFullPath = VTOConstants.endpoint(String.format("http://products.example/products/%s", mModelDir) + String.format("/cropped_%03d.png", cardAngle));

			this.leftTextures[i].setPath(textureFullPath);
			
			// The right ear mirrors the left: rotation plus 90 rather than 90 minus rotation. With
			// step 10 and rotation -20: angle 70, cardStep 7, cardAngle 70, product angle 20.
			angle = ((int) session.rightEarRotation(i) + 90);
			cardStep = (angle + VTOCardSet.angleBetweenCards / 2) / VTOCardSet.angleBetweenCards;
			cardAngle = (cardStep * VTOCardSet.angleBetweenCards + 1440) % 360;
			this.rightProductAngles[i] = 90 - cardAngle;
			
		
			textureFullPath = VTOConstants.endpoint(String.format("http://products.example/products/%s", mModelDir) + String.format("/cropped_%03d.png", cardAngle));

			this.rightTextures[i].setPath(textureFullPath);
		}
		// Takes a model for this directory from the shared pool at the current visibility; flush
		// hands it back.
		this.mModel = RDGLModel.dequeueSharedModel(this.mModelDir, this.visible);
	}
	
	@Override
	public boolean complete()
	{
		if(this.complete)
			return true; // it's sticky; once we're complete, we're complete
		
		boolean modelsReady = this.ready();
		if (!modelsReady)
			return false;
		
		// now check the textures
		// we need to know which texture we're going to be using
		for (int i = 0; i < 15; i++ )
		{
			// Every frame's textures, not just the active one, must be loaded before complete
			// latches true.
			if (!this.leftTextures[i].ready())
				return false;
			if (!this.rightTextures[i].ready())
				return false;
		}
		this.complete = true;
		return true;
	}
	
	@Override
	public boolean ready() 
	{
		if (this.ready) 
			return true;
		
		// Only the active frame's two textures and the model count here; activeIndex must lie in
		// 0..14.
		boolean textureReady = this.leftTextures[this.activeIndex].ready();
		if (textureReady)
			textureReady = this.rightTextures[this.activeIndex].ready();
		boolean modelReady = (null != this.mModel) ? this.mModel.ready(): false;
		
		this.ready = (textureReady && modelReady);
		this.prevColorReady = textureReady;
		
		this.prevModelReady = modelReady;
		
		return this.ready;
	}
	

	public void bindLeftTexture(int index)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.leftTextures[index].getTexName());
	}
	public void bindRightTexture(int index)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.rightTextures[index].getTexName());
	}
	

	@Override
	public void render(int index, float alpha, int uvHandle, int textureSamplerHandle, int product, int multSamplerHandle,
			int alphaHandle) 
	{
        if (this.readyToRender())
		{

			this.mModel.render(alpha, uvHandle, textureSamplerHandle, product, multSamplerHandle, alphaHandle);
		}
	}
	
	@Override
	public void setActiveIndex(int newActive, int newTag, boolean forceUpdate)
	{
		// Until every texture has loaded, a new frame may point at textures not yet ready, so
		// ready is cleared to be recomputed for the new index; once complete it stays true.
		if (!this.complete)
			this.ready = false;
		
		if (newTag != this.activeTag || newActive != this.activeIndex || forceUpdate)
		{
			this.activeIndex = newActive;
			this.activeTag = newTag;
			int newVisibility;
			int oldVisibility = this.visible;
			synchronized (this.mOwnerTags)
			{
				
				// Visibility 2 when newTag is among the owner tags, 1 when it is not, and 0 when
				// the list is empty; the list is read under its own lock.
				newVisibility = (-1 < this.mOwnerTags.lastIndexOf(newTag) )? 2 : 1;

				if (0 == mOwnerTags.size())
					newVisibility = 0;
			}
			// The model moves from the old level to the new one only on a change, keeping it
			// matched to the visible field that flush passes to the pool.
			if ((null != this.mModel) && (oldVisibility  != newVisibility))
				this.mModel.replaceVisibilityWithVisibility(oldVisibility, newVisibility);
		
			this.visible = newVisibility;

			for (int idx = 0; idx < 15; idx++)
			{
				// All 30 textures take the new visibility; only the active frame's pair is marked
				// priority 1.
				int priority = (idx == newActive ? 1 : 0);
				this.leftTextures[idx].updateVisibilityAndPriority(newVisibility, priority);
				this.rightTextures[idx].updateVisibilityAndPriority(newVisibility, priority);
			}
			
		}
	}
	
	@Override
	protected void flush()
	{

		if (null != this.mModel)
		{
			RDGLModel.enqueueSharedModel(this.mModel, this.visible);
			// With mModel null, ready reports false until setPaths dequeues another model.
			this.mModel = null;
		}
		
		for (int i = 0; i < 15; i++)
		{
			this.rightTextures[i].cancelLoading();
			this.leftTextures[i].cancelLoading();
		}
		this.prevColorReady = this.prevShadowReady = this.prevMultReady = this.prevModelReady = false;
		
	}

	
	
	
	protected boolean readyToRender() 
	{
		// Re-checks the active frame's textures on top of the latched ready flag.
		return (this.ready && this.leftTextures[this.activeIndex].ready() && this.rightTextures[this.activeIndex].ready());
	}
	
	
	
	public String getMatrix3dfromMat(float[] base)
	{
		// Fails with ClassCastException unless the model is a VTOCardModel; its card size in
		// millimetres gives width and height.
		VTOCardModel model = (VTOCardModel) this.getModel();
		
	
		Float[] cardSize = model.getCardSizeMM();
		float glassesWidth = cardSize[0];
		float glassesHeight = cardSize[1];
		
		float offsetY = 12.666738f - glassesHeight / 2; 
		float assetImageWidth = 512.0f;
		float assetImageHeight = 512.0f;

		float containerWidth = 480.0f;
		float containerHeight = 640.0f;
    	
    	float localToWeb[] = new float[16];
    	float tempMatrix[] = new float[16];
    	
    	// go from normalized glasses matrix to normalized assetimage/multsize
    	Matrix.setIdentityM(tempMatrix, 0);
    	// Halves clip-space coordinates and flips Y, as web Y grows downward.
    	Matrix.scaleM(tempMatrix, 0, 0.5f, -0.5f, 0.5f);
    	Matrix.multiplyMM(localToWeb, 0, tempMatrix, 0, base, 0);
    	
    	Matrix.setIdentityM(tempMatrix, 0);
    	Matrix.translateM(tempMatrix, 0, 0.0f, offsetY, 0.0f);
    	// The clone is passed because multiplyMM's result must not overlap its inputs.
    	Matrix.multiplyMM(localToWeb, 0, localToWeb.clone(), 0, tempMatrix, 0);
    	
    	// Add in the actual glasses dimensions
    	Matrix.setIdentityM(tempMatrix, 0);
    	// Converts from the 512-pixel asset image to the card's millimetre size, flipping Y again.
    	Matrix.scaleM(tempMatrix, 0, glassesWidth / assetImageWidth, -glassesHeight / assetImageHeight, 1.0f);
    	Matrix.multiplyMM(localToWeb, 0, localToWeb.clone(), 0, tempMatrix, 0);

    	//// go from normalized frame coordinates to image pixel coordinates
    	float frameToPixel[] = new float[16];
    	float frameToPixel2[] = new float[16];

    	Matrix.setIdentityM(tempMatrix, 0);
    	// A Z scale of 0 flattens depth into the 480 by 640 pixel container.
    	Matrix.scaleM(tempMatrix, 0,containerWidth, containerHeight, 0.0f);
    	Matrix.multiplyMM(frameToPixel, 0, tempMatrix, 0, localToWeb, 0);

    	// take from glasses model origin to image top left
    	Matrix.setIdentityM(tempMatrix, 0);
    	// Centres the 512 square in the 480 by 640 container: offsets of -16 and 64.
    	Matrix.translateM(tempMatrix, 0, (containerWidth - assetImageWidth) / 2.0f, (containerHeight - assetImageHeight) / 2.0f, 0.0f);
    	Matrix.multiplyMM(frameToPixel2, 0, tempMatrix, 0, frameToPixel, 0);
     
    	float dst[] = frameToPixel2;
     
		// Android matrices are column-major, the order matrix3d reads its 16 values, so elements
		// pass in index order except element 14, written as 1.
		return String.format("matrix3d(%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f);", dst[0], dst[1] , dst[2], dst[3], dst[4], dst[5], dst[6], dst[7], dst[8], dst[9], dst[10], dst[11],
    										dst[12] , dst[13], 1.0 , dst[15]);

		
	}
	
	
	
	/**
	 * Builds one entry per frame 0..14 in each list; setPaths must have run so product angles and
	 * paths exist, and the model must be a VTOCardModel.
	 */
	public WebSessionMatrices sessionDataForWeb(VTOGLSession session)
	{
		
		WebSessionMatrices webSession = new WebSessionMatrices();
		
    	float[] projection = session.getProjectionMatrix();
    	
    	float tempMatrixR[] = new float[16];
    	float tempMatrixL[] = new float[16];
    	
    	float tempMatrixRR[] = new float[16];  
    	float tempMatrixLR[] = new float[16];  

    	for (int idx = 0; idx < 15; idx++ )
    	{
    		// model view matrix for right ear
    		float[] headMatrix = session.headMatrix(idx);
    		float[] rightEarMatrix = new float[16];
    		float[] leftEarMatrix = new float[16];
    		
    		Matrix.setIdentityM(tempMatrixR, 0);
    		Matrix.rotateM(tempMatrixR, 0, this.rightProductAngles[idx], 0.0f, 1.0f, 0.0f);
    		Matrix.multiplyMM(rightEarMatrix, 0, headMatrix , 0, session.modelMatrixRightEar(this.lookAt), 0);
    		Matrix.multiplyMM(tempMatrixRR,0,projection,0,rightEarMatrix,0);
    		// Post-multiplying applies the Y rotation by the product angle in the card's own
    		// space, before the ear, head and projection transforms.
    		Matrix.multiplyMM(tempMatrixRR, 0, tempMatrixRR.clone(), 0, tempMatrixR, 0);
    		tempMatrixR = new float[16];
    		Matrix.setIdentityM(tempMatrixL, 0);
    		Matrix.rotateM(tempMatrixL, 0, this.leftProductAngles[idx], 0.0f, 1.0f, 0.0f);
    		Matrix.multiplyMM(leftEarMatrix, 0, headMatrix , 0, session.modelMatrixLeftEar(this.lookAt), 0);
    		Matrix.multiplyMM(tempMatrixLR,0,projection,0,leftEarMatrix,0);			
    		Matrix.multiplyMM(tempMatrixLR, 0, tempMatrixLR.clone(), 0, tempMatrixL, 0);
    		
    		webSession.rightTransforms.add(getMatrix3dfromMat(tempMatrixRR));
    		webSession.leftTransforms.add(getMatrix3dfromMat(tempMatrixLR));
    		
    		webSession.rightNames.add(this.rightTextures[idx].getPath());
    		webSession.leftNames.add(this.leftTextures[idx].getPath());
    	}
		return webSession;
	}
	
	
	
	
	
	

	public float getTouchRadius() {
		return touchRadius;
	}

	public void setTouchRadius(float touchRadius) {
		this.touchRadius = touchRadius;
	}


}
