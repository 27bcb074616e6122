/*
 * Keeps a pool of shared models, each downloaded as a packed binary file, unpacked into one
 * interleaved OpenGL vertex buffer and drawn in several blended passes. Callers take a model with
 * dequeueSharedModel, passing a directory and a visibility level, and give it back with
 * enqueueSharedModel. Each model keeps one visibility entry per owner, and its own visibility is
 * the highest of them. Setting a path starts a raw download through the image loader; the bytes
 * come back in onLoadingFailed and are parsed by run and loadModel inside a shared EGL context.
 * render then reads the buffer and draws four sections (left arm, right arm, left lens, right
 * lens) by vertex range.
 */
package com.pridalia.vto.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.view.View;

import com.pridalia.vto.util.VTOLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import com.pridalia.vto.util.VTOConstants;

/**
 * Serves as its own image-loader listener and, through run, as the step that parses downloaded
 * data; one instance may serve several owners at once.
 */
public class RDGLModel extends RDGLAsset implements ImageLoadingListener {

    // Offsets in mm applied to the model vertices
    protected static final float ksGlassesOffset = 8.0f;
    /**
     * ksGlassesOffsetY is subtracted from every scaled y coordinate, while ksGlassesOffset is
     * subtracted from every scaled z and added to the scaled flare value.
     */
    protected static final float ksGlassesOffsetY = 1.0f;

    /**
     * One entry per current owner holding that owner's visibility; duplicates are allowed and each
     * release removes one. The list is also the lock for every access to itself, and an empty list
     * marks the model as free for reuse or release.
     */
    private ArrayList<Integer> mOwnerVisibility = new ArrayList<Integer>();
    protected String mModelDir;

    /**
     * One-element array, as the GL buffer calls require; null until the first successful parse
     * creates the buffer, and reset to null when the memory is released.
     */
    protected int[] mBufferHandle = null;

    // Model properties
    protected int mLeftArmTriangles = 0;
    /**
     * Each of the four section counts holds the number of vertex/UV index pairs in its section,
     * which is the number of unpacked vertices and the count passed to glDrawArrays.
     */
    protected int mRightArmTriangles = 0;
    protected int mLeftLensTriangles = 0;
    protected int mRightLensTriangles = 0;
    /**
     * Sum of the four section counts, so the buffer holds mNumTriangles * 5 floats.
     */
    protected int mNumTriangles = 0;
    protected float mFlare = 0.0f;
    /**
     * Set only at the end of a complete parse and upload; cleared whenever a new path is set or
     * the memory is released.
     */
    protected boolean loaded;

    /**
     * Bytes handed from the download callback to run, which takes them and clears the field so
     * each payload is parsed once.
     */
    private byte[] modelData = null;

    /**
     * Rebuilt by each load from the same scaled and offset positions that are written to the
     * buffer.
     */
    public RDBox boundingBox = new RDBox();

    /**
     * Pool shared by all owners; this class only adds to it, and entries are reused by matching
     * path or by having no owners.
     */
    private static ArrayList<RDGLModel> sharedModels = new ArrayList<RDGLModel>();

    /**
     * Picks a model in three steps: a pooled model already set to dir, even if others own it; else
     * one with no owners, re-pointed at dir so it starts downloading; else a new one from
     * ModelFactory, added to the pool. Shuffling first varies which model is chosen when several
     * match. The caller's visibility is then recorded as a new owner entry and the model's
     * visibility recomputed.
     */
    static RDGLModel dequeueSharedModel(String dir, int visibility) {
        RDGLModel firstModel = null;
        Collections.shuffle(sharedModels);

        // We have a pool of models to share between entities
        // First look for an already loaded model to match dir
        for (RDGLModel model : sharedModels) {
            // A null mModelDir marks a model freed by freeCachedMemory, so such a model can only
            // be picked by the second search.
            if (model.mModelDir != null && dir.compareTo(model.mModelDir) == 0) {
                firstModel = model;
                break;
            }
        }

        // Not found a model for our path in the cache
        if (firstModel == null) {
            // Look for a model not being used
            for (RDGLModel model : sharedModels) {
                synchronized (model.mOwnerVisibility) {
                    if (model.mOwnerVisibility.size() < 1) {
                        firstModel = model;
                        firstModel.setPath(dir);
                        break;
                    }
                }
            }
        }

        // Only create a new model if there are no free models in the cache
        if (firstModel == null) {
            firstModel = ModelFactory.createModel();
            sharedModels.add(firstModel);
            firstModel.setPath(dir);
        }
        synchronized (firstModel.mOwnerVisibility) {
            firstModel.mOwnerVisibility.add(visibility);
        }
        firstModel.visibilityChanged();

        return firstModel;
    }

    /**
     * Releases one owner entry; the model keeps its path and data even with no owners left, so a
     * later request for the same directory reuses it without a new download. A visibility that was
     * never added is only logged.
     */
    static void enqueueSharedModel(RDGLModel model, int visibility) {
        synchronized (model.mOwnerVisibility) {
            // lastIndexOf gives a position and remove is called with an int, so it removes by
            // position and only one of several equal entries goes.
            int foundIndex = model.mOwnerVisibility.lastIndexOf(visibility);
            if (foundIndex >= 0) {
                model.mOwnerVisibility.remove(foundIndex);
            } else {
                Log.e("RDGLModel", "enqueueSharedModel with bad visibility " + visibility);
            }
        }
        model.visibilityChanged();
    }

    /**
     * Clears the path of each model with no owners and deletes its GL buffer when it has one,
     * which acts on the GL context current on the calling thread. The models stay in the pool for
     * the free-model search in dequeueSharedModel; owned models are untouched.
     */
    public static void freeCachedMemory() {
        int freedModelCount = 0;
        for (RDGLModel model : sharedModels) {
            synchronized (model.mOwnerVisibility) {
                if (model.mOwnerVisibility.size() < 1) {
                    model.setPath(null);
                    freedModelCount++;
                }
            }
        }
        Log.e("RDGLModel", "freeCachedMemory() freed " + freedModelCount + " models out of " + sharedModels.size() + " in cache");
    }

    /**
     * Swaps one owner's entry in a single locked step, so the model never shows zero owners in
     * between; the new visibility is added even when the old one is not found.
     */
    public void replaceVisibilityWithVisibility(int oldVisibility, int newVisibility) {
        synchronized (mOwnerVisibility) {
            int foundIndex = mOwnerVisibility.lastIndexOf(oldVisibility);
            if (foundIndex >= 0) {
                mOwnerVisibility.remove(foundIndex);
            } else {
                Log.e("RDGLModel", "enqueueSharedModel with bad visibility " + oldVisibility);
            }
            mOwnerVisibility.add(newVisibility);
        }
        visibilityChanged();
    }

    /**
     * Recomputes visible as the highest owner visibility, or 0 with no owners; e.g. owners [1, 3,
     * 2] give 3. If it changed while a download is still pending, the task is cancelled and
     * enqueued again, but only when cancelDisplayTask reports success.
     */
    private void visibilityChanged() {
        int previousVisibility = visible;
        visible = 0;

        // Visibility is the highest one among all owners
        synchronized (mOwnerVisibility) {
            for (Integer vis : mOwnerVisibility) {
                if (vis > visible) {
                    visible = vis;
                }
            }
        }

        // Restart a pending download when the visibility changed
        if (previousVisibility != visible && downloadEnqueued) {
            if (ImageLoader.getInstance().cancelDisplayTask(this)) {
                startDownload();
            }
        }
    }

    protected RDGLModel() {
        super();
        // priority is handed to the image loader's setPriority for every download of this model.
        priority = 2;
    }

    /**
     * render dereferences mBufferHandle, so it needs a model for which this returns true.
     */
    public boolean ready() {
        return this.loaded;
    }

    /**
     * A null path deletes the GL buffer and clears the directory. Any other path marks the model
     * unloaded, cancels a pending download and starts one for the new path; the old buffer stays
     * allocated until the next successful parse overwrites it.
     */
    private void setPath(String modelDir) {
        if (modelDir == null) {
            releaseOpenGLMemory();
            mModelDir = null;
            return;
        }

        mModelDir = modelDir;
        loaded = false;
        if (downloadEnqueued) {
            ImageLoader.getInstance().cancelDisplayTask(this);
        }
        this.startDownload();
    }

    /**
     * Requests the model file for mModelDir with memory caching off, disk caching on, raw loading
     * and no displayer, tagged with this model as task owner so cancelDisplayTask(this) finds it.
     * onLoadingFailed rebuilds the URL the same way, and the two must match for the result to be
     * used.
     */
    private void startDownload() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(true)
                .loadRaw()
                .setPriority(priority)
                .setTaskOwner(this)
                .handler(RDGLAsset.downloadHandler)
                .displayer(null)
                .build();
        String modelJSONPath = VTOConstants.endpoint(String.format("http://vtoproducts.example/products/%s", mModelDir) + "/model.json");
        ImageLoader.getInstance().loadImage(modelJSONPath, options, this);
        downloadEnqueued = true;
    }

    @Override
    public void onLoadingCancelled(String imageURI, View view) {
        downloadEnqueued = false;
    }

    /**
     * Only clears the pending flag; with raw loading the bytes are handled in onLoadingFailed.
     */
    @Override
    public void onLoadingComplete(String imageURI, View view, Bitmap loadedImage) {
        downloadEnqueued = false;
    }

    /**
     * The raw bytes arrive through this failure callback as miscInfo, because the request is made
     * with loadRaw and no displayer. A result is used only if its URI still matches the current
     * mModelDir, so a reply for a path replaced in the meantime is ignored. A real failure brings
     * no bytes; it is logged and reported to the completion handler like a finished load.
     */
    @Override
    public void onLoadingFailed(String imageURI, View view, FailReason reason, byte[] miscInfo) {
        downloadEnqueued = false;
        // Built from the current mModelDir, so a result for a directory set before the latest
        // setPath no longer compares equal and is dropped.
        String modelJSONPath = VTOConstants.endpoint(String.format("http://vtoproducts.example/products/%s", mModelDir) + "/model.json");
        if (imageURI.compareTo(modelJSONPath) == 0 && miscInfo != null) {
            // Raw model data received, load it
            modelData = miscInfo;
            // Parses on the thread that delivered this callback; run also sends the completion
            // message.
            run();
        } else if (imageURI.compareTo(modelJSONPath) == 0) {
            VTOLogger.log("RDGLModel", "model download failed " + reason.getType() + " " + imageURI);
            if (RDGLAsset.loadingCompleteHandler != null) {
                RDGLAsset.loadingCompleteHandler.sendEmptyMessage(assetLoadCode);
            }
        }
    }

    /**
     * Parses the pending bytes inside a shared EGL context, so the GL buffer calls in loadModel
     * have a context, then ends it and always notifies the completion handler, whether the parse
     * succeeded, failed or was skipped for a payload of 20 bytes or fewer.
     */
    @Override
    public void run() {
        RDEGLContext sharedContext;
        sharedContext = RDEGLContext.beginSharedContext();

        byte[] data = modelData;
        // Taking and clearing the field first keeps a second run from parsing the same payload.
        modelData = null;
        if (data != null && data.length > 20) {
            try {
                this.loadModel(data);
            } catch (BufferUnderflowException e) {
                VTOLogger.log("RDGLModel", "loadModel threw BufferUnderflowException " + data.length);
                e.printStackTrace();
            }
        }

        RDEGLContext.endSharedContext(sharedContext);

        if (RDGLAsset.loadingCompleteHandler != null) {
            RDGLAsset.loadingCompleteHandler.sendEmptyMessage(assetLoadCode);
        }
    }

    @Override
    public void onLoadingStarted(String imageURI, View view) {
        downloadEnqueued = false;
    }

    /**
     * Cancels any pending download and deletes the GL buffer; mModelDir is left for the caller to
     * clear.
     */
    private void releaseOpenGLMemory() {
        if (downloadEnqueued) {
            ImageLoader.getInstance().cancelDisplayTask(this);
            downloadEnqueued = false;
        }

        mNumTriangles = 0;
        if (mBufferHandle != null) {
            GLES20.glDeleteBuffers(1, mBufferHandle, 0);
            mBufferHandle = null;
        }
        this.loaded = false;
    }

    /**
     * Reads a little-endian payload: a 16-bit vertex count N and N*3 half-precision coordinates; a
     * count M and M*2 half-precision UVs; four index sections, each a count C followed by C shorts
     * read as C/2 (vertex index, UV index) pairs; then one 32-bit float. A negative count or
     * out-of-range index logs and returns early with loaded false.
     */
    protected synchronized void loadModel(byte[] modelData) throws BufferUnderflowException {
        this.loaded = false;
        ByteBuffer bb = ByteBuffer.wrap(modelData).order(ByteOrder.LITTLE_ENDIAN);

        if (bb.limit() > 20) {
            // getShort is signed, so a stored count above 32767 reads as negative and is rejected
            // here.
            int totalVertices = bb.getShort(); // totalVertices
            if (totalVertices < 0) {
                VTOLogger.log("RDGLModel", "loadModel invalid vertex count " + totalVertices);
                return;
            }
            float[] vertices = new float[totalVertices * 3];

            for (int i = 0; i < vertices.length; i++) {
                // The sign-extended short can be passed as is, because toFloat only reads its low
                // 16 bits.
                vertices[i] = toFloat(bb.getShort());
            }

            int uvVertices = bb.getShort();
            if (uvVertices < 0) {
                VTOLogger.log("RDGLModel", "loadModel invalid uv count " + uvVertices);
                return;
            }
            float[] textures = new float[uvVertices * 2];

            for (int i = 0; i < textures.length; i++) {
                textures[i] = toFloat(bb.getShort());
            }

            // load left arm data
            int leftArmTriangles = bb.getShort();
            if (leftArmTriangles < 0) {
                VTOLogger.log("RDGLModel", "loadModel invalid index count " + leftArmTriangles);
                return;
            }
            short leftArmIndexes[] = new short[leftArmTriangles];
            for (int i = 0; i < leftArmIndexes.length; i++) {
                leftArmIndexes[i] = bb.getShort();
            }
            // An odd count reads all C shorts but forms only C/2 pairs; e.g. C = 7 reads seven
            // shorts and yields 3 vertices.
            mLeftArmTriangles = leftArmTriangles / 2;

            // load right arm data
            int rightArmTriangles = bb.getShort();
            if (rightArmTriangles < 0) {
                VTOLogger.log("RDGLModel", "loadModel invalid index count " + rightArmTriangles);
                return;
            }
            short rightArmIndexes[] = new short[rightArmTriangles];
            for (int i = 0; i < rightArmIndexes.length; i++) {
                rightArmIndexes[i] = bb.getShort();
            }
            mRightArmTriangles = rightArmTriangles / 2;

            // load left lens data
            int leftLensTriangles = bb.getShort();
            if (leftLensTriangles < 0) {
                VTOLogger.log("RDGLModel", "loadModel invalid index count " + leftLensTriangles);
                return;
            }
            short leftLensIndexes[] = new short[leftLensTriangles];
            for (int i = 0; i < leftLensIndexes.length; i++) {
                leftLensIndexes[i] = bb.getShort();
            }
            mLeftLensTriangles = leftLensTriangles / 2;

            // load right lens data
            int rightLensTriangles = bb.getShort();
            if (rightLensTriangles < 0) {
                VTOLogger.log("RDGLModel", "loadModel invalid index count " + rightLensTriangles);
                return;
            }
            short rightLensIndexes[] = new short[rightLensTriangles];
            for (int i = 0; i < rightLensIndexes.length; i++) {
                rightLensIndexes[i] = bb.getShort();
            }
            mRightLensTriangles = rightLensTriangles / 2;

            // load flare size
            mFlare = bb.getFloat() * 25.4f + ksGlassesOffset;

            // Checked before unpacking, so no vertices[vi * 3] or textures[ti * 2] lookup below
            // can go out of bounds.
            if (!indexesInRange(leftArmIndexes, mLeftArmTriangles, totalVertices, uvVertices)
                    || !indexesInRange(rightArmIndexes, mRightArmTriangles, totalVertices, uvVertices)
                    || !indexesInRange(leftLensIndexes, mLeftLensTriangles, totalVertices, uvVertices)
                    || !indexesInRange(rightLensIndexes, mRightLensTriangles, totalVertices, uvVertices)) {
                VTOLogger.log("RDGLModel", "loadModel index out of range");
                return;
            }

            mNumTriangles = mLeftArmTriangles + mRightArmTriangles + mLeftLensTriangles + mRightLensTriangles;
            // Five floats per output vertex, x y z u v, matching the 20-byte stride and 12-byte UV
            // offset used in render.
            float[] unpackedVertexData = new float[mNumTriangles * 5];
            {
                float x, y, z;
                float u, v;
                int tIndex = 0;
                int vi, ti;
                int i;

                // Each pair becomes one output vertex, position scaled by 25.4 and offset, with v
                // flipped. For vertex (1.0, 0.5, 0.5) and UV (0.25, 0.25) this writes 25.4, 11.7,
                // 4.7, 0.25, 0.75.
                for (i = 0; i < mLeftArmTriangles; i++) {
                    vi = leftArmIndexes[i * 2];
                    ti = leftArmIndexes[i * 2 + 1];
                    x = vertices[vi * 3] * 25.4f;
                    y = vertices[vi * 3 + 1] * 25.4f - ksGlassesOffsetY;
                    z = vertices[vi * 3 + 2] * 25.4f - ksGlassesOffset;
                    u = textures[ti * 2];
                    v = 1.0f - textures[ti * 2 + 1];
                    unpackedVertexData[tIndex * 5] = x;
                    unpackedVertexData[tIndex * 5 + 1] = y;
                    unpackedVertexData[tIndex * 5 + 2] = z;
                    unpackedVertexData[tIndex * 5 + 3] = u;
                    unpackedVertexData[tIndex * 5 + 4] = v;

                    // Starts the box at the first left-arm vertex; each vertex of all four
                    // sections then widens it.
                    if (i == 0) {
                        boundingBox.max.x = x;
                        boundingBox.min.x = x;
                        boundingBox.max.y = y;
                        boundingBox.min.y = y;
                        boundingBox.max.z = z;
                        boundingBox.min.z = z;
                    }

                    boundingBox.max.x = boundingBox.max.x > x ? boundingBox.max.x : x;
                    boundingBox.max.y = boundingBox.max.y > y ? boundingBox.max.y : y;
                    boundingBox.max.z = boundingBox.max.z > z ? boundingBox.max.z : z;

                    boundingBox.min.x = boundingBox.min.x < x ? boundingBox.min.x : x;
                    boundingBox.min.y = boundingBox.min.y < y ? boundingBox.min.y : y;
                    boundingBox.min.z = boundingBox.min.z < z ? boundingBox.min.z : z;
                    tIndex++;
                }

                // Right-arm vertices follow the left arm directly, from output index
                // mLeftArmTriangles, which is where renderRightArms starts drawing.
                for (i = 0; i < mRightArmTriangles; i++) {
                    vi = rightArmIndexes[i * 2];
                    ti = rightArmIndexes[i * 2 + 1];
                    x = vertices[vi * 3] * 25.4f;
                    y = vertices[vi * 3 + 1] * 25.4f - ksGlassesOffsetY;
                    z = vertices[vi * 3 + 2] * 25.4f - ksGlassesOffset;

                    u = textures[ti * 2];
                    v = 1.0f - textures[ti * 2 + 1];
                    unpackedVertexData[tIndex * 5] = x;
                    unpackedVertexData[tIndex * 5 + 1] = y;
                    unpackedVertexData[tIndex * 5 + 2] = z;
                    unpackedVertexData[tIndex * 5 + 3] = u;
                    unpackedVertexData[tIndex * 5 + 4] = v;

                    boundingBox.max.x = boundingBox.max.x > x ? boundingBox.max.x : x;
                    boundingBox.max.y = boundingBox.max.y > y ? boundingBox.max.y : y;
                    boundingBox.max.z = boundingBox.max.z > z ? boundingBox.max.z : z;

                    boundingBox.min.x = boundingBox.min.x < x ? boundingBox.min.x : x;
                    boundingBox.min.y = boundingBox.min.y < y ? boundingBox.min.y : y;
                    boundingBox.min.z = boundingBox.min.z < z ? boundingBox.min.z : z;
                    tIndex++;
                }

                // Lens vertices start at mLeftArmTriangles + mRightArmTriangles, the first index
                // of the lens draws in render.
                for (i = 0; i < mLeftLensTriangles; i++) {
                    vi = leftLensIndexes[i * 2];
                    ti = leftLensIndexes[i * 2 + 1];
                    x = vertices[vi * 3] * 25.4f;
                    y = vertices[vi * 3 + 1] * 25.4f - ksGlassesOffsetY;
                    z = vertices[vi * 3 + 2] * 25.4f - ksGlassesOffset;

                    u = textures[ti * 2];
                    v = 1.0f - textures[ti * 2 + 1];
                    unpackedVertexData[tIndex * 5] = x;
                    unpackedVertexData[tIndex * 5 + 1] = y;
                    unpackedVertexData[tIndex * 5 + 2] = z;
                    unpackedVertexData[tIndex * 5 + 3] = u;
                    unpackedVertexData[tIndex * 5 + 4] = v;

                    boundingBox.max.x = boundingBox.max.x > x ? boundingBox.max.x : x;
                    boundingBox.max.y = boundingBox.max.y > y ? boundingBox.max.y : y;
                    boundingBox.max.z = boundingBox.max.z > z ? boundingBox.max.z : z;

                    boundingBox.min.x = boundingBox.min.x < x ? boundingBox.min.x : x;
                    boundingBox.min.y = boundingBox.min.y < y ? boundingBox.min.y : y;
                    boundingBox.min.z = boundingBox.min.z < z ? boundingBox.min.z : z;
                    tIndex++;
                }

                for (i = 0; i < mRightLensTriangles; i++) {
                    vi = rightLensIndexes[i * 2];
                    ti = rightLensIndexes[i * 2 + 1];
                    x = vertices[vi * 3] * 25.4f;
                    y = vertices[vi * 3 + 1] * 25.4f - ksGlassesOffsetY;
                    z = vertices[vi * 3 + 2] * 25.4f - ksGlassesOffset;

                    u = textures[ti * 2];
                    v = 1.0f - textures[ti * 2 + 1];
                    unpackedVertexData[tIndex * 5] = x;
                    unpackedVertexData[tIndex * 5 + 1] = y;
                    unpackedVertexData[tIndex * 5 + 2] = z;
                    unpackedVertexData[tIndex * 5 + 3] = u;
                    unpackedVertexData[tIndex * 5 + 4] = v;

                    boundingBox.max.x = boundingBox.max.x > x ? boundingBox.max.x : x;
                    boundingBox.max.y = boundingBox.max.y > y ? boundingBox.max.y : y;
                    boundingBox.max.z = boundingBox.max.z > z ? boundingBox.max.z : z;

                    boundingBox.min.x = boundingBox.min.x < x ? boundingBox.min.x : x;
                    boundingBox.min.y = boundingBox.min.y < y ? boundingBox.min.y : y;
                    boundingBox.min.z = boundingBox.min.z < z ? boundingBox.min.z : z;
                    tIndex++;
                }
            }

            FloatBuffer unpackedArrayBuffer = FloatBuffer.wrap(unpackedVertexData);
            // Created once and reused by later loads; glBufferData below reallocates it to the new
            // size.
            if (mBufferHandle == null) {
                mBufferHandle = new int[1];
                GLES20.glGenBuffers(1, mBufferHandle, 0);
            }

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
            // Size in bytes is five 4-byte floats per vertex; e.g. 300 vertices give 6000 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mNumTriangles * 5 * 4, unpackedArrayBuffer, GLES20.GL_STATIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            // Blocks until the GL commands above have completed, before loaded is set.
            GLES20.glFinish();

            VTOLogger.log("RDGLModel", "load model " + (mNumTriangles * 5 * 4));
            this.loaded = true;
        }
    }

    /**
     * Checks the first count (vertex, UV) pairs against 0 <= vi < vertexCount and 0 <= ti <
     * uvCount; since count is C/2 it never reads past the array, and an empty section passes.
     */
    private static boolean indexesInRange(short[] indexes, int count, int vertexCount, int uvCount) {
        for (int i = 0; i < count; i++) {
            int vi = indexes[i * 2];
            int ti = indexes[i * 2 + 1];
            if (vi < 0 || vi >= vertexCount || ti < 0 || ti >= uvCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positions and UVs are read at byte offsets 0 and 12 with a 20-byte stride. The depth buffer
     * is cleared first and the test set to LEQUAL, so repeated passes over the same triangles,
     * which land at equal depth, are not rejected.
     */
    public void render(float angle, int vertexAttrib, int textureAttrib, int blendUniform, int cullUniform, int fogUniform) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mBufferHandle[0]);
        GLES20.glVertexAttribPointer(vertexAttrib, 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glVertexAttribPointer(textureAttrib, 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glUniform1f(fogUniform, mFlare);

        int leftLensUniform = 0;
        int rightLensUniform = 0;
        // The sign of angle picks which arm is drawn first: below 0 the left arm with cull value
        // 1, then the right with 0; otherwise the reverse. Beyond 0.6 on that side the lens of the
        // same side gets cull value 2; e.g. angle -0.8 sets leftLensUniform to 2 and keeps the
        // right lens at 0.
        if (angle < 0.0) {
            if (angle < -0.6f) {
                leftLensUniform = 2;
            }
            GLES20.glUniform1i(cullUniform, 1);
            this.renderLeftArms(blendUniform);
            GLES20.glUniform1i(cullUniform, 0);
            this.renderRightArms(blendUniform);
        } else {
            if (angle > 0.6f) {
                rightLensUniform = 2;
            }
            GLES20.glUniform1i(cullUniform, 1);
            this.renderRightArms(blendUniform);
            GLES20.glUniform1i(cullUniform, 0);
            this.renderLeftArms(blendUniform);
        }

        // Each lens is drawn in four passes, front faces culled then back faces culled when
        // culling is enabled, each with a multiplicative pass then an additive one; the cull
        // uniform is set before every draw because the two lenses may differ.
        GLES20.glCullFace(GLES20.GL_FRONT);
        this.setBlend(true, blendUniform);
        GLES20.glUniform1i(cullUniform, leftLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles, mLeftLensTriangles);
        GLES20.glUniform1i(cullUniform, rightLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles + mLeftLensTriangles, mRightLensTriangles);
        this.setBlend(false, blendUniform);
        GLES20.glUniform1i(cullUniform, leftLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles, mLeftLensTriangles);
        GLES20.glUniform1i(cullUniform, rightLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles + mLeftLensTriangles, mRightLensTriangles);

        GLES20.glCullFace(GLES20.GL_BACK);
        this.setBlend(true, blendUniform);
        GLES20.glUniform1i(cullUniform, leftLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles, mLeftLensTriangles);
        GLES20.glUniform1i(cullUniform, rightLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles + mLeftLensTriangles, mRightLensTriangles);
        this.setBlend(false, blendUniform);
        GLES20.glUniform1i(cullUniform, leftLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles, mLeftLensTriangles);
        GLES20.glUniform1i(cullUniform, rightLensUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles + mRightArmTriangles + mLeftLensTriangles, mRightLensTriangles);
    }

    /**
     * Blended passes multiply the destination color by the fragment color; unblended passes add
     * the fragment color to it. In both cases the written alpha is the fragment's alpha, and the
     * uniform tells the shader which kind of pass it is in.
     */
    private void setBlend(boolean enable, int blendUniform) {
        if (enable) {
            // Multiplicative blending of the color
            GLES20.glUniform1f(blendUniform, 1.0f);
            GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR, GLES20.GL_ONE, GLES20.GL_ZERO);
        } else {
            GLES20.glUniform1f(blendUniform, 0.0f);
            GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ZERO);
        }
    }

    /**
     * Draws vertices 0 to mLeftArmTriangles - 1 in the same four-pass order as the lenses; the
     * cull uniform is whatever render set before the call.
     */
    private void renderLeftArms(int blendUniform) {
        GLES20.glCullFace(GLES20.GL_FRONT);
        this.setBlend(true, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mLeftArmTriangles);
        this.setBlend(false, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mLeftArmTriangles);
        GLES20.glCullFace(GLES20.GL_BACK);
        this.setBlend(true, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mLeftArmTriangles);
        this.setBlend(false, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mLeftArmTriangles);
    }

    /**
     * Same passes for the right-arm range, which starts at mLeftArmTriangles.
     */
    private void renderRightArms(int blendUniform) {
        GLES20.glCullFace(GLES20.GL_FRONT);
        this.setBlend(true, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles, mRightArmTriangles);
        this.setBlend(false, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles, mRightArmTriangles);
        GLES20.glCullFace(GLES20.GL_BACK);
        this.setBlend(true, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles, mRightArmTriangles);
        this.setBlend(false, blendUniform);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, mLeftArmTriangles, mRightArmTriangles);
    }

    /*
     * Convert a half-precision value held in a short to a float
     */
    public static float toFloat(int i) {
        // Splits the low 16 bits into a 10-bit mantissa f and the 5-bit exponent field e, kept in
        // place, then builds the float as sign << 16 plus (e | f) << 13. E.g. 0x3E00 gives f =
        // 0x200 and e = 0x3C00 + 0x1C000 = 0x1FC00, and 0x1FE00 << 13 = 0x3FC00000, which is 1.5f.
        int f = i & 0x000003ff;
        int e = i & 0x00007c00;

        // An all-ones exponent maps to the float's all-ones exponent, 0x3FC00 << 13, keeping f so
        // infinities stay infinite and NaNs stay NaN.
        if (e == 0x00007c00) {
            // Infinity or NaN
            e = 0x0003fc00;
        } else if (e != 0) {
            // Normalized value, rebias the exponent
            e += 0x0001c000;
            if (f == 0 && e > 0x0001c400) {
                return Float.intBitsToFloat((i & 0x00008000) << 16 | e << 13 | 0x000003ff);
            }
        } else if (f != 0) {
            // Subnormal value, normalize it
            e = 0x0001c400;
            do {
                f <<= 1;
                e -= 0x00000400;
            } while ((f & 0x00000400) == 0);
            f &= 0x000003ff;
        }

        // With e and f both zero only the sign survives, giving +0 or -0.
        return Float.intBitsToFloat((i & 0x00008000) << 16 | (e | f) << 13);
    }
}
