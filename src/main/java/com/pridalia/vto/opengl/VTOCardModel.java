package com.pridalia.vto.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.model.EarringModelData;
import com.pridalia.vto.util.VTOLogger;
import com.google.gson.Gson;

import java.nio.BufferUnderflowException;
import java.nio.FloatBuffer;

/**
 * Flat card model: a textured quad whose corners come from JSON earring model data.
 */

public class VTOCardModel extends RDGLModel {
	/**
	 * Narrows the stored size to an int before returning it as a float, dropping any fraction.
	 */
	public float getOriginalCardSizePX() {
		return earringModelData.getOriginalSize().intValue();
	}

	public Float[] getCardSizeMM() {
		return earringModelData.getNewSize().toArray(new Float[earringModelData.getNewSize().size()]);
	}
	
	public void setEarringModelData(byte[] byteBuffer){
		//deserialize the JSON data into an EarringModelData object
		Gson gson = new Gson();
		// Uses the platform default charset to decode the JSON bytes.
		String jsonText = new String(byteBuffer);
		earringModelData = new EarringModelData();
		// Gson replaces the empty object just created; empty input would give null and fail in
		// loadModel.
		earringModelData=gson.fromJson(jsonText, EarringModelData.class);
		}
	
	private Context context;
	private float[] cardSizeMM;
	private float originalCardSizePX;
	private EarringModelData earringModelData;

	@Override
	synchronized protected void loadModel(byte[] byteBuffer) throws BufferUnderflowException {
		loaded = false;

		float [] frameVertices;

		setEarringModelData(byteBuffer);

		//Set triangles for Card model
		mNumTriangles=6;
		// The whole quad is drawn through the left arm count; the other parts stay empty.
		mLeftArmTriangles = 6;
		mRightArmTriangles = 0;
		mLeftLensTriangles = 0;
		mRightLensTriangles = 0;

		context = VTOContextProvider.getContext();

		//Load vertices from json
		//Build the vertices and texture coordinates
		//always do 6
		{
			// Each vertex has 5 floats, x y z u v, so 6 vertices give 30 floats.
			int bufferLength=mNumTriangles*5;
			frameVertices = new float[bufferLength];

			// Vertices go bottom left, bottom right, top right,
			// then a second triangle: bottom left, top right, top left.

			// Bottom left
			frameVertices[0]=earringModelData.getBottomLeft().get(0); 			// Bottom Left X coord
			// Y is negated on every corner, flipping the JSON's downward axis to GL's upward one.
			frameVertices[1]=-earringModelData.getBottomLeft().get(1); 			// Bottom Left Y coord
			frameVertices[2]=0; 				// Bottom Left Z coord
			frameVertices[3]=0; 				// Bottom Left U
			// V is 1 at the bottom and 0 at the top, which matches image rows stored top first.
			frameVertices[4]=1; 				// Bottom Left V


			// Bottom right
			frameVertices[5]=earringModelData.getBottomRight().get(0);				// Bottom Right X coord
			frameVertices[6]=-earringModelData.getBottomRight().get(1);				// Bottom Right Y coord
			frameVertices[7]=0; 				// Bottom Right Z coord
			frameVertices[8]=1; 				// Bottom Right U
			frameVertices[9]=1; 				// Bottom Right V

			// Top right
			frameVertices[10]= earringModelData.getTopRight().get(0);			// Top Right X coord
			frameVertices[11]=-earringModelData.getTopRight().get(1);			// Top Right Y coord
			frameVertices[12]=0;				// Top Right Z coord
			frameVertices[13]=1; 				// Top Right U
			frameVertices[14]=0; 				// Top Right V

			//// Triangle 1 has been defined. Start triangle 2
			// Bottom left again
			frameVertices[15]=earringModelData.getBottomLeft().get(0);				// Bottom Left X coord
			frameVertices[16]=-earringModelData.getBottomLeft().get(1);				// Bottom Left Y coord
			frameVertices[17]=0;				// Bottom Left Z coord
			frameVertices[18]=0; 				// Bottom Left U
			frameVertices[19]=1;				// Bottom Left V

			// Top right again
			frameVertices[20]=earringModelData.getTopRight().get(0);				// Top Right X coord
			frameVertices[21]=-earringModelData.getTopRight().get(1);				// Top Right Y coord
			frameVertices[22]=0;				// Top Right Z coord
			frameVertices[23]=1; 				// Top Right U
			frameVertices[24]=0; 				// Top Right V

			// Top left
			frameVertices[25]=earringModelData.getTopLeft().get(0);            	// Top Left X coord
			frameVertices[26]=-earringModelData.getTopLeft().get(1);            	// Top Left Y coord
			frameVertices[27]=0;                	// Top Left Z coord
			frameVertices[28]=0;                	// Top Left U
			frameVertices[29]=0;                	// Top Left V


			FloatBuffer vertexBuffer = FloatBuffer.wrap(frameVertices);

			// load into buffer allocated in constructor
			if (mBufferHandle == null ) {
				mBufferHandle = new int[1];
				GLES20.glGenBuffers(1, mBufferHandle, 0);
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
			// in bytes. 3 spacial 2 texture floats, 4 bytes per float.
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mNumTriangles *(3+2)*4,  vertexBuffer, GLES20.GL_STATIC_DRAW);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

			// Waits until the upload completes before the model is marked loaded, since another
			// thread may render it.
			GLES20.glFinish();
			VTOLogger.log("RDGLModel", "load model "+mNumTriangles *(3+2)*4);
		}

		loaded = true;
	}

    /**
     * Draws the card quad.
     */
	@Override
    public void render(float colorMix, int positionHandle,int texCoordHandle, int multBlendHandle, int arrayModelFace, int uvRepeat) {

		//Get the triangles from the array buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);

		//Specify how data for position can be accessed 
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 20, 0);

		//Specify how data for texture coordinates can be accessed
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, 12);

		//Draw the triangles
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mLeftArmTriangles);

		//Unbind the array buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

	}

 }
