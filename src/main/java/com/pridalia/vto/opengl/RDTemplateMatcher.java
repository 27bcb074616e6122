/*
 * Collects camera frames into a native template matcher, fits them on a background thread and
 * uploads the session for mesh generation on a server. The constructor creates the native matcher
 * and starts one task whose first step is processSequence, while the caller feeds frames through
 * appendFrame until endProcessing or cancelProcessing stops recording. When fitting returns, the
 * task converts and writes results, frees the matcher on the render handler, and posts
 * uploadRunnable to the main looper, which zips and uploads the session. mCallback then maps the
 * session status to backgroundTaskComplete or failed, and callers poll isDone, didFail and
 * isBackgroundTaskComplete.
 */
package com.pridalia.vto.opengl;

import android.content.Context;
import android.os.Handler;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.manager.TransportManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.util.SessionUploadUtil;
import com.pridalia.vto.util.VTOLogger;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RDTemplateMatcher {
    /**
     * Passed to processSequence as cropAmount; the constructor overwrites this default.
     */
    private float maxHeadTurn = 33f;
    private int resultDownloadMaxRetry = 20;
    /**
     * The retry count and delay that uploadRunnable hands to SessionUploadUtil.
     */
    private int resultDownloadDelay = 2500;

    static {
        System.loadLibrary("mapped_texture");
    }
    public boolean showLive = false;

    private long mNativeMatcher;
    private VTOSession mSession;
    /**
     * Runs on the main looper after fitting. It does nothing if fitting already failed; otherwise
     * it sets status 6, zips the session as "<sessionId>.zip", and uploads only if the zip was
     * created, marking failure if it was not.
     */
    private Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            if(!failed) {
                mSession.status = 6;
                SessionUploadUtil sessionUploadUtil = new SessionUploadUtil(VTOContextProvider.getContext(), mSession);
                sessionUploadUtil.setRetryAndDelay(resultDownloadMaxRetry, resultDownloadDelay);
                sessionUploadUtil.setStatusCallback(mCallback);
                sessionUploadUtil.sessionZipper(mSession.sessionId + ".zip");
                if (sessionUploadUtil.didZipGetCreated()) {
                    sessionUploadUtil.uploadZipFile();
                } else {
                    failed = true;
                }
            }
        }
    };
    /**
     * Status 1 marks completion; 3, 4 and 5 mark failure; any other status leaves both flags
     * unchanged, so polling keeps waiting.
     */
    private SessionUploadUtil.SessionStatusCallback mCallback = new SessionUploadUtil.SessionStatusCallback () {
        @Override
        public void transportCompleted(VTOSession session) {
            if (mSession.status == 1) {
                backgroundTaskComplete = true;
            } else if (mSession.status == 3) {
                failed = true;
            } else if (mSession.status == 5) {
                failed = true;
            } else if (mSession.status == 4) {
                failed = true;
            }
        }
    };
    TransportManager transportManager;

    private long mNativeResults = 0;
    private long startStamp = -1;
    /**
     * A large negative start, so that a real interval is never measured from it; appendFrame also
     * forces deltaTime when frameCount is 0.
     */
    private long prevStamp = -1000000000;
    /**
     * Cleared when processSequence returns or when processing ends; appendFrame returns it so the
     * caller knows whether to keep sending frames.
     */
    private boolean acceptFrames = true;
    private boolean mRecording = false;
    private int frameCount = 0;
    private boolean done = false;
    private boolean canceled = false;
    private boolean failed = false;
    private boolean backgroundTaskComplete = false;

    public RDTemplateMatcher(final TransportManager transportManager_, final VTOSession mSession_,
                             final float focalLength, final long nativeEyeDetector,
                             Context context, int maxHeadTurn_, int resultDownloadMaxRetry_, int resultDownloadDelay_) {
        setRetryAndDelay(resultDownloadMaxRetry_, resultDownloadDelay_);
        maxHeadTurn = maxHeadTurn_;
        mNativeMatcher = createNativeMatcher(640, 480);
        RDEGLContext.useRenderContext();

        mSession = mSession_;
        transportManager = transportManager_;
        transportManager.setSession(mSession_);

        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(1, // core
                1, // max
                5, // keepAlive
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        // Runs once, in this order: fit, convert and write results, then hand cleanup to the
        // render thread and the upload to the main thread.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // fit
                final long results = processSequence(mNativeMatcher, focalLength, nativeEyeDetector,
                        mSession.folderPath, RDTemplateMatcher.this.maxHeadTurn, showLive);
                // stop accepting frames
                acceptFrames = false;
                if(results == 0) {
                    failed = true;
                    VTOLogger.log("RDTemplateMatcher","processSequence failed");
                } else {
                    VTOLogger.log("RDTemplateMatcher","processSequence complete");
                }
                boolean meshGenFallBack = false;
                if (meshGenFallBack) {
                    mNativeMatcher = genMeshLocal(mNativeMatcher, results, mSession.folderPath, null);
                    mSession.status = 1;
                    VTOLogger.log("RDTemplateMatcher", "using local mesh gen");
                }
                // convertResults and writeResults each return the matcher handle to use next; the
                // handle from writeResults is the one freed on the render thread.
                mNativeMatcher = convertResults(mNativeMatcher, results);
                final long matcher = writeResults(mNativeMatcher, results, mSession.folderPath);
                // Native handles are freed and results published on the render handler's thread.
                // If cancelProcessing already ran, its unloadGL found no results yet, so the
                // results are freed here instead.
                VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        deleteNativeMatcher(matcher);
                        mNativeMatcher = 0;
                        mNativeResults = results;
                        if(canceled) {
                            unloadGL();
                        }
                    }
                });
                if (!meshGenFallBack) {
                    VTOLogger.log("RDTemplateMatcher", "using server for mesh gen");
                    Handler mainHandler = new Handler(VTOContextProvider.getContext().getMainLooper());
                    mainHandler.post(uploadRunnable);
                }
                VTOLogger.log("RDTemplateMatcher", "end background thread");
            }
        });
        // The executor takes no other task, so its thread ends once this one has run.
        poolExecutor.shutdown();
    }

    public void setRetryAndDelay(int retry_, int delay_) {
        resultDownloadMaxRetry = retry_;
        resultDownloadDelay = delay_;
    }

    /**
     * Returns acceptFrames. A frame is packed only if it is the first frame or arrives more than
     * 0.05 s after the last processed one; at 30 fps, frames are about 33 ms apart, so roughly
     * every second frame is kept.
     */
    public boolean appendFrame(RDMappedTexture mappedTexture, long timestamp, boolean hires) {
        if (!mRecording && acceptFrames) {
            mRecording = true;
        }
        if(startStamp < 0)
            startStamp = timestamp;
        long deltaLong = timestamp - startStamp;
        // Seconds since the first frame, passed to createPackedTexture as the frame time.
        float time = (float)deltaLong / 1e9f;
        float deltaTime = (float) (timestamp - prevStamp) / 1e9f;
        if(frameCount == 0) { // first frame gets a nominal frame interval
            deltaTime = 1.f / 30.f;
        }
        if ((acceptFrames && deltaTime > 0.05f) || frameCount == 0) {
            VTOLogger.log("RDTemplateMatcher","deltaTime " + deltaTime);

            // draw into new texture
            long packedTexture = createPackedTexture(mNativeMatcher, mappedTexture.getTexName(), hires, time);
            // A return of 1 appends nothing and is not an error; 0 ends processing; any other
            // value is a packed frame appended to the matcher.
            if (packedTexture != 1) {
                if (packedTexture != 0) {
                    appendFrame(mNativeMatcher, packedTexture);
                    ++frameCount;
                } else {

                    // we got an error
                    endProcessing();
                }
            }

            if (deltaTime > 0.25)
                VTOLogger.log("RDTemplateMatcher","frame jump " + deltaTime);
            // Updated only for processed frames, so dropped frames do not shorten the next
            // interval.
            prevStamp = timestamp;
        } else if (acceptFrames) {
            VTOLogger.log("RDTemplateMatcher", "drop frame" + frameCount);
        }
        return acceptFrames;
    }

    public boolean didFail() {
        return failed;
    }

    public boolean isBackgroundTaskComplete() {
        return backgroundTaskComplete;
    }

    /**
     * Tells the native matcher to end only if recording had started; done and acceptFrames are set
     * either way.
     */
    public void endProcessing(){
        if (mRecording) {
            mRecording = false;

            endProcessing(mNativeMatcher);
        }
        done = true;
        acceptFrames = false;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Sets canceled so that the fitting task's render-thread step frees results that arrive later;
     * the posted unloadGL frees any results already published.
     */
    public void cancelProcessing() {
        endProcessing();
        canceled = true;
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                unloadGL();
            }
        });
    }

    /**
     * Frees the native results once, and later calls see 0 and do nothing; both callers in this
     * class run it on the render handler's thread.
     */
    public void unloadGL() {
        if(mNativeResults != 0) {
            deleteNativeResults(mNativeResults);
            mNativeResults = 0;
        }
    }

    public long getNativeResults() {
        return mNativeResults;
    }

    private native long createNativeMatcher(int width, int height);
    private native void deleteNativeMatcher(long nativeCamera);
    private native long createPackedTexture(long nativeCamera, int textName, boolean hires, float time);
    private native int appendFrame(long nativeCamera, long packedTexture);
    private native long processSequence(long nativeCamera, float focalLength,
                                        long nativeEyeDetector, String relScaleFilePath, float cropAmount,
                                        boolean decorate);
    private native long convertResults(long nativeCamera, long results);
    private native void endProcessing(long nativeCamera);
    private native long writeResults(long nativeCamera, long results, String relScaleFilePath);
    private native long genMeshLocal(long nativeCamera, long results, String relScaleFilePath, String lensImagePath);
    private native long flushCache(long nativeCamera);
    private native void deleteNativeResults(long nativeResults);
}
