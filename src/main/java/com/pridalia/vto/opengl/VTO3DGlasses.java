/*
 * Pools glasses render sets (15 frame textures, a multiply texture, a shadow texture, an optional
 * wireframe texture and a shared model) and hands them to owners identified by integer tags.
 * dequeueSharedGlasses reuses a set already holding the requested asset directory, else an unowned
 * set repointed by setPaths, else a new one from ModelFactory. enqueueSharedGlasses removes one
 * occurrence of a tag. setActiveIndex stores a global frame index and tag and derives a visibility
 * from the owner list, which it passes to the textures and the model. ready() checks the active
 * frame and supporting assets, and complete() also requires every frame.
 */
package com.pridalia.vto.opengl;

import android.opengl.GLES20;

import com.pridalia.vto.util.VTOLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class VTO3DGlasses {
	/**
	 * Static pool. Sets are never removed from it; freeCachedMemory only frees the GL data of
	 * unowned sets.
	 */
	protected static ArrayList<VTO3DGlasses> sharedGlasses = new ArrayList<VTO3DGlasses>();
	/**
	 * These hold the last index and tag given to the two-argument setActiveIndex, and they are
	 * applied to each set that is dequeued or enqueued.
	 */
	protected static int currentFrameIndex = 0;
	protected static int currentTag = 0;
	protected static ArrayList<VTO3DGlasses> cachedGlasses = new ArrayList<VTO3DGlasses>();
	protected static int CACHE_TAG = 0;
	protected static boolean cachePaused = false;
	
	protected RDGLTexture mShadowTexture;
	protected RDGLTexture mMultTexture;
	protected RDGLModel mModel;
	
	protected RDGLTexture mWireTexture = null;
	
	protected ArrayList<RDGLTexture> mGlassesTextures;

	protected
	void createTextures() {
		// List position i holds frame index i, from 0 to 14.
		for(int i = 0 ; i < 15; i++) {
			RDGLTexture frameTexture = new RDGLTexture();
			mGlassesTextures.add(frameTexture);
		}
		mMultTexture = new RDGLTexture();
		// Supporting textures get priority 2, while setActiveIndex gives frame textures 0 or 1.
		mMultTexture.priority = 2;
		mShadowTexture = new RDGLTexture();
		mShadowTexture.priority = 2;
	}
	
	protected enum VTOEarringGroup {
		kEarringRight(0),
		kEarringLeft(1),
		kEarringBoth(2),
		kEaringNone(3);
		
		protected int value;

		VTOEarringGroup(int value) {
			this.value = value;
		}
	}
	protected String mAssetDir;
	protected String mModelDir;
	protected VTOEarringGroup groupToRender;
	protected boolean dragToAdjust = false;
	protected boolean ready;
	protected boolean complete;
	protected VTO3DGlasses() {
		mOwnerTags = new ArrayList<Integer>();
		mGlassesTextures = new ArrayList<RDGLTexture>(15);
		// A new set starts at the middle frame, 7 of 0..14, with visibility 0 because it has no
		// owners yet.
		activeIndex = 7;
		activeTag = 0;
		visible = 0;
		createTextures();
	}
	
	protected ArrayList<Integer> mOwnerTags;
	
	public static synchronized VTO3DGlasses dequeueSharedGlasses(String modelDir, String assetDir, int ownerTag) {
		// Shuffling randomizes which set is picked when several match; assetDir must be non-null
		// for compareTo.
		Collections.shuffle(sharedGlasses);
		for(VTO3DGlasses glasses:sharedGlasses) {
			// A set with the same asset directory is shared even if it is already owned, so
			// mOwnerTags can hold several tags, including duplicates.
			if (glasses.mAssetDir!=null && assetDir.compareTo(glasses.mAssetDir)==0) {
				synchronized(glasses.mOwnerTags) {
					glasses.mOwnerTags.add(ownerTag);
				}
				glasses.setActiveIndex(currentFrameIndex, currentTag, true);
				return glasses;
			}
		}

		for(VTO3DGlasses glasses:sharedGlasses) {
			synchronized(glasses.mOwnerTags) {
				// Second pass: an unowned set is reused, and setPaths flushes its old model and
				// pending loads.
				if (glasses.mOwnerTags.size()<1) {
					glasses.mOwnerTags.add(ownerTag);
					glasses.setActiveIndex(currentFrameIndex, currentTag, true);
					glasses.setPaths(modelDir,assetDir);
					return glasses;
				}
			}
		}
		
		VTO3DGlasses glasses = ModelFactory.createModelSet();
		
		synchronized(glasses.mOwnerTags) {
			glasses.mOwnerTags.add(ownerTag);
		}
		glasses.setActiveIndex(currentFrameIndex, currentTag, true);
		glasses.setPaths(modelDir,assetDir);
		sharedGlasses.add(glasses);
		VTOLogger.log("VTO3DGlasses","Glasses created "+modelDir+" "+assetDir+" - sharedGlasses count "+sharedGlasses.size());
		return glasses;
	}
	
	public static void enqueueSharedGlasses(VTO3DGlasses glasses, int ownerTag) {
		if (glasses !=null) {
			synchronized(glasses.mOwnerTags) {
				// Only the last occurrence is removed, so a tag added twice must be enqueued twice
				// before the set counts as unowned.
				int idx = glasses.mOwnerTags.lastIndexOf(ownerTag);
				if (idx>=0) {
					glasses.mOwnerTags.remove(idx);
				} else {
					VTOLogger.log("VTO3DGlasses","enqueueSharedGlasses with bad tag "+ownerTag);
				}
			}
			// ignoreChange forces the recompute, so a set that lost its last owner drops to
			// visibility 0.
			glasses.setActiveIndex(currentFrameIndex, currentTag, true);
		}
	}

	public static void freeCachedMemory() {
		int trimmedCount = 0;
		for(VTO3DGlasses glasses:sharedGlasses) {
			synchronized(glasses.mOwnerTags) {
				if (glasses.mOwnerTags.size()<1) {
					// Released sets stay in the pool with null paths and can be picked up by the
					// second pass of dequeueSharedGlasses.
					glasses.releaseOpenGLMemory();
					trimmedCount++;
				}
			}
		}
		RDGLModel.freeCachedMemory();
		VTOLogger.log("VTO3DGlasses","freeCachedMemory() freed "+trimmedCount+" glasses out of "+sharedGlasses.size()+" in cache");
	}
	
    public static void pauseCache() {
    	if (!cachePaused) {
    		cachePaused = true;
    	}
    }
	
    public static void resumeCache() {
    	if (cachePaused) {
    		cachePaused = false;
    	}
    }

	public void replaceTagWithTag(int oldTag, int newTag) {
		synchronized(mOwnerTags) {
			int idx = mOwnerTags.lastIndexOf(oldTag);
			if (idx>=0) {
				mOwnerTags.remove(idx);
			} else {
				VTOLogger.log("VTO3DGlasses","replaceTagWithTag with bad tag "+oldTag);
			}
			// newTag is added even when oldTag was not found.
			mOwnerTags.add(newTag);
		}
	}
	
	public String getAssetDir() {
		return mAssetDir;
	}
	
	protected void releaseOpenGLMemory() {
		// The model goes back and pending loads are cancelled before the paths are cleared.
		flush();
		mAssetDir = null;
		mModelDir = null;
		for(int i = 0 ; i < 15; i++) {
			RDGLTexture frameTexture = mGlassesTextures.get(i);
			frameTexture.setPath(null);
		}
		mMultTexture.setPath(null);
		mShadowTexture.setPath(null);
		if (mWireTexture != null) {
			mWireTexture.setPath(null);
		}
	}
	
	protected void setPaths(String modelDir, String assetDir) {
		flush();
		mAssetDir = assetDir;
		mModelDir = modelDir;
		ready = false;
		complete = false;
		for(int i = 0 ; i < 15; i++) {
			RDGLTexture frameTexture = mGlassesTextures.get(i);
			// File numbers run opposite to list order: with modelDir "m" and assetDir "a", index 0
			// loads "m/a/low-color-14.jpg" and index 14 loads "m/a/low-color-0.jpg".
			String path = mModelDir+"/" + mAssetDir + "/low-color-"+(14-i)+".jpg";
			frameTexture.setPath(path);
		}
		mMultTexture.setPath(mModelDir+"/" + mAssetDir + "/low-mult.jpg");
		mShadowTexture.setPath(mModelDir+"/" + mAssetDir + "/shadow-crop.jpg");
		// A wire texture once loaded follows to the new glasses' wireframe.
		if (mWireTexture != null) {
			loadWireTexture();
		}
		// The model is registered under the current visibility; flush later returns it under the
		// visibility it holds then.
		mModel = RDGLModel.dequeueSharedModel(mModelDir,visible);
	}

	public void loadWireTexture(){
		if (mWireTexture==null){
			mWireTexture= new RDGLTexture();
			mWireTexture.priority = 2;
		}
		mWireTexture.setPath(mModelDir+"/" + mAssetDir + "/wireframe.jpg");
	}

	protected int activeIndex;
	protected int activeTag;
	protected int visible;
	/**
	 * Only this form updates the static index and tag, and it reapplies them only when the index
	 * or tag differs.
	 */
	public void setActiveIndex(int index, int tag) {
		currentFrameIndex = index;
		currentTag = tag;
		setActiveIndex(index, tag, false);
	}
	public void setActiveIndex(int index, int tag, boolean ignoreChange) {
		// Until every frame is confirmed, each call forces ready() to recheck, because the active
		// frame may change.
		if (!complete) {
			ready = false;
		}

		if (tag != activeTag || index != activeIndex || ignoreChange) {
			activeIndex = index;
			activeTag = tag;
			int oldVisibility = visible;
			
			synchronized(mOwnerTags) {
				// if the current owner list contains current tag visible=2
				// active
				// else visible = 1
				// prefetch
				visible = (mOwnerTags.lastIndexOf(tag)>-1) ? 2 : 1;
				if (mOwnerTags.size()==0) {
					visible = 0;
				}
			}

			// The model's visibility accounting is moved only on an actual change.
			if (mModel!=null && oldVisibility!=visible) {
				mModel.replaceVisibilityWithVisibility(oldVisibility, visible);
			}
			

			for (int i = 0; i < 15; i++) {
				RDGLTexture frameTexture = mGlassesTextures.get(i);
				// the texture of the active frame gets priority 1, the others 0
				frameTexture.updateVisibilityAndPriority(visible, i==index ? 1 : 0);
			}
			mMultTexture.visible = visible;
			mShadowTexture.visible = visible;
		}
	}
	
	public boolean complete() {
		// Once set, complete stays true until setPaths clears it.
		if (!complete) {
			if ( ready() ) {
				for (int i = 0; i < 15; i++) {
					RDGLTexture frameTexture = mGlassesTextures.get(i);
					if ( !frameTexture.ready() ) {
						return false;
					}
				}
				complete = true;
			} else {
				return false;
			}
		}
		return true;
	}
	boolean prevColorReady;
	boolean prevShadowReady;
	boolean prevMultReady;
	boolean prevModelReady;
	public boolean ready() {
		if (!ready) {
			// Only the active frame is checked here, plus shadow, mult, the model and the
			// wireframe if one exists; a null model keeps the result false.
			boolean isColorReady = mGlassesTextures.get(activeIndex).ready();
			boolean isShadowReady = mShadowTexture.ready();
			boolean isMultReady = mMultTexture.ready();
			boolean isModelReady;
			boolean isWireReady;

			if(mWireTexture==null||mWireTexture.ready())
				isWireReady=true;
			else
				isWireReady=false;

			if(mModel!=null) {
				isModelReady = mModel.ready();
			} else {
				isModelReady = false;
			}
			ready =  isColorReady && isShadowReady && isMultReady && isModelReady && isWireReady;
			// The log fires once per transition to ready and shows which parts were not ready at
			// the previous check.
			if (ready && (!prevColorReady || !prevShadowReady || !prevMultReady || !prevModelReady)) {
				VTOLogger.log("VTO3DGlasses","Last ready "+prevColorReady+" "+prevShadowReady+" "+prevMultReady+" "+prevModelReady);
			}
			prevColorReady = isColorReady;
			prevShadowReady = isShadowReady;
			prevMultReady = isMultReady;
			prevModelReady = isModelReady;
			return ready;
		}
		// The cached true value holds until setPaths, or setActiveIndex before completion, clears
		// ready.
		return true;
	}

	protected void flush() {
		if (mModel!=null) {
			// The model is returned before mModel is nulled, under the visibility it was counted
			// with.
			RDGLModel.enqueueSharedModel(mModel, visible);
			mModel = null;
		}
		for (int i = 0; i < 15; i++) {
			RDGLTexture frameTexture = mGlassesTextures.get(i);
			frameTexture.cancelLoading();
		}
		mMultTexture.cancelLoading();
		mShadowTexture.cancelLoading();
		// Resetting these makes the next ready transition log against a clean previous state.
		prevColorReady = false;
		prevShadowReady = false;
		prevMultReady = false;
		prevModelReady = false;
	}

	public void bindShadow() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mShadowTexture.getTexName());
	}

	public void bindMult() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMultTexture.getTexName());
	}

	public void bindWire(){
		if (mWireTexture!=null) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWireTexture.getTexName());
		}
	}

	public void render
	(
			int index,
			float colorMix,
			int posAttrib,
			int texCoordAttrib,
			int multBlendAttrib,
			int arrayModelFace,
			int uvRepeat
	) 
	{
		//Bind appropriate texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGlassesTextures.get(index).getTexName());
		
		//Pass the position and texture coordinates to GL
		mModel.render(colorMix, posAttrib, texCoordAttrib, multBlendAttrib, arrayModelFace, uvRepeat);

	}

	public RDGLModel getModel() {
		return mModel;
	}

	public boolean getDragToAdjust() {
		return dragToAdjust;
	}

	public void setDragToAdjust(boolean dragToAdjust) {
		this.dragToAdjust = dragToAdjust;
	}
}
