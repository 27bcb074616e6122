/*
 * Runs a camera capture screen: it draws each preview frame through a GPU crop pass into a 640x480
 * texture, then feeds that texture to a template matcher while a head turn is recorded, or to a QR
 * detector while scale is measured. Camera or test-movie frames arrive on a SurfaceTexture. Its
 * frame listener counts them and posts one shared update runnable to the shared renderer's handler
 * thread, where all GL work runs. That runnable moves the TrackerStep state machine forward.
 * Recording callbacks and the public startScale and restartRecording methods change the step from
 * the main thread, and results are posted back through the view to the host activity's listener.
 * loadGL must run on the render thread before createSurfaceTexture can return, and the texture ID
 * it sets gates every frame.
 */
package com.pridalia.vto.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pridalia.vto.VTOContextProvider;
import com.pridalia.vto.adapter.RecordingAdapter;
import com.pridalia.vto.adapter.ScaleAdapter;
import com.pridalia.vto.dialog.VolumeDialog;
import com.pridalia.vto.manager.TransportManager;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.VTOSession;
import com.pridalia.vto.opengl.RDGLShaderHelper;
import com.pridalia.vto.opengl.RDMappedTexture;
import com.pridalia.vto.opengl.RDPreviewView;
import com.pridalia.vto.opengl.RDQRDetector;
import com.pridalia.vto.opengl.RDTemplateMatcher;
import com.pridalia.vto.opengl.VTORenderer;
import com.pridalia.vto.util.AnalyticsUtil;
import com.pridalia.vto.util.CameraUtil;
import com.pridalia.vto.util.RawResourceReader;
import com.pridalia.vto.util.VTOLogger;
import com.pridalia.vto.util.VTOUtil;

import io.binocular.capturelibrary.R;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.List;

import static android.opengl.GLES20.*;

/**
 * The host activity must implement OnFragmentInteractionListener. Build instances through the
 * static factories so that onCreate finds its arguments.
 */
public class CaptureFragment extends Fragment {

    private static final String TAG = CaptureFragment.class.getSimpleName();

    protected static final String TEST_USING_MOVIE_KEY = "testUsingMovie";
    /**
     * No factory here sets this key, so onCreate reads it as true unless a caller adds it to the
     * arguments.
     */
    protected static final String USE_QR = "use_qr";
    protected static final String DETECT_SCALE_KEY = "detectScale";
    protected static final String FIX_SESSION_ID_KEY = "fixSessionId";

    /**
     * Compared with the seconds elapsed since the first frame seen after startScale.
     */
    private static final float QR_TIMEOUT_SECONDS = 30f;
    /**
     * Set to the activity in onCreateView.
     */
    protected Context context;


    /**
     * These are the steps of the tracker. They describe where the tracker is in the pipeline
     */
    public enum TrackerStep {
        /**
         * Declaration order matters: postTestRunnable compares ordinals and treats every step
         * after kTrackerRecording as post-recording.
         */
        kTrackerReady,
        kTrackerRecording,
        kTrackerWaiting,
        kTrackerApproveFrames,
        kTrackerQRInstructions,
        kTrackerDetectingScale,
        kTrackerPausedScale,
        kTrackerApproveScale,
        kTrackerStepDone,
    }

    /**
     * Callback interface implemented by the host activity
     */
    public interface OnFragmentInteractionListener {

        /**
         * Called only for sessions started here, not for a fix session, and only while an activity
         * is attached.
         */
        void onSessionCreated(String sessionId);

        /**
         * Posted to the UI thread once the matcher's background task completes after recording
         * stops.
         */
        void onCaptureComplete(String sessionId);

        /**
         * Called after restartRecording has reset the UI, so the session ID passed is still the
         * failed one.
         */
        void onCaptureFailure(String sessionId);

        /**
         * Called when no scale result is found within QR_TIMEOUT_SECONDS.
         */
        void onScaleFailure(String sessionId);
        void onScaleComplete(String sessionId);
    }

    /**
     * The listener for the callbacks
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Transport manager passed to the template matcher
     */
    TransportManager transportManager;

    /**
     * Maximum head turn passed to the template matcher
     */
    protected int maxHeadTurn = 35;

    /**
     * Number of result request retries passed to the template matcher
     */
    protected int maxResultRequestRetries = 20;

    /** Delay between result requests, passed to the template matcher.
     */
    protected int resultRequestDelay = 2500;

    private View recordingView;
    private RecordingAdapter recordingAdapter;
    private ScaleAdapter scaleAdapter;
    private View scaleView;
    private VTOSessionManager mSessionManager;

    private void setExposureLock(boolean lock) {
    }

    /**
     * Render target that each camera frame is cropped and scaled into; it is created in loadGL at
     * 640x480.
     */
    private RDMappedTexture mCropTexture;
    private int mCropProgram;


    /**
     * Uniform locations of mCropProgram, looked up in loadGL; mCropUniformHandleCrop is rewritten
     * by setZoom.
     */
    private int mExternalUniformHandleCrop;
    private int mMatrixUniformHandleCrop;
    private int mCropUniformHandleCrop;
    private RDTemplateMatcher mMatcher;

    private RDQRDetector mQRDetector;

    /**
     * Replaced every time createNewMatcher runs, either by the fix session or by a new recording.
     */
    private VTOSession mRecordingSession;
    private RDPreviewView mPreviewView;

    private Camera mCamera;
    private SurfaceTexture mTexture = null;
    private Runnable mUpdateRunnable;
    /**
     * Zero means the GL resources are not loaded or have been unloaded. Both the update runnable
     * and createSurfaceTexture wait on a non-zero value.
     */
    private int texID = 0;

    /**
     * Reference focal length in pixels for the 640-pixel-wide crop; estimates are compared with it
     * and zoom is scaled against it.
     */
    private float defaultFocalLength = 740;
    /**
     * Horizontal crop factor that makes a wide preview look like 4:3; setZoom multiplies it into
     * the crop uniform.
     */
    private float mVerticalZoomForAspect = 1.0F;
    private float mFocalLength = 720f;
    private float mZoom = 1f;
    /**
     * Frames signalled but not yet latched. It is raised by the frame listener and lowered by the
     * update runnable, both under the fragment's monitor.
     */
    private int mReadyFrameCount;
    // Used when testing with a movie instead of the camera
    private boolean testUsingMovie = false;
    private MediaPlayer mPlayer;

    /**
     * Whether scale detection was requested
     */
    private boolean detectScale = false;

    protected boolean useQR;
    private float[] matrix = new float[16];
    /**
     * Holds the single framebuffer name generated in loadGL and deleted in unloadGL.
     */
    private IntBuffer frameBuffer = IntBuffer.allocate(1);
    /**
     * When true, the update runnable rotates texture coordinates by 180 degrees before the crop
     * pass.
     */
    protected boolean flipCamera = false;
    private boolean usingFrontCamera = true;

    private final static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    private TrackerStep mTrackerStep = TrackerStep.kTrackerReady;

    /**
     * Bridges the recording UI to the tracker. startRecording only sets the step, and frames are
     * appended from the next render-thread pass.
     */
    private RecordingAdapter.RecordingCallback mCallback = new RecordingAdapter.RecordingCallback() {

        @Override
        public void startRecording() {
            mTrackerStep = TrackerStep.kTrackerRecording;
            setExposureLock(true);
            AnalyticsUtil.AnalyticsProvider.logEvent(AnalyticsUtil.AnalyticsEvent.RECORDING_START);
        }

        @Override
        public void stopRecording() {
            CaptureFragment.this.stopRecording();
        }

        @Override
        public void cancelRecording() {
            CaptureFragment.this.cancelRecording();
        }

        @Override
        public void resetRecording() {
            CaptureFragment.this.restartRecording();
        }
    };
    /**
     * Starts true so the first processed frame creates the session, QR detector and matcher on the
     * render thread.
     */
    private boolean needsNewMatcher = true;

    /**
     * Starts true so that showScaleOverlay(false) in onCreateView differs from it and applies the
     * centered layout.
     */
    private boolean mShowScaleOverlay = true;

    /**
     * Zero means scale detection has not seen a frame yet; the first frame stores its own
     * timestamp here.
     */
    private long mScaleStartTimestampNanoSeconds = 0l;
    private int scaleStartCount = 0;

    /**
     * Returns null until the first frame has made createNewMatcher run.
     */
    public String getSessionId() {
        return mRecordingSession != null ? mRecordingSession.sessionId : null;
    }

    public VTOSession getRecordingSession() {
        return mRecordingSession;
    }

    /**
     * Scale detection on or off; FIX_SESSION_ID_KEY stays unset, so a new session is recorded.
     */
    public static CaptureFragment newInstance(Boolean detectScale) {
        CaptureFragment fragment = new CaptureFragment();
        Bundle args = new Bundle();
        args.putBoolean(DETECT_SCALE_KEY, detectScale);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reopens an existing session by ID. onResume then goes straight to startScale, and
     * onSessionCreated is not called.
     */
    public static CaptureFragment newFixInstance(String fixSessionId) {
        CaptureFragment fragment = new CaptureFragment();
        Bundle args = new Bundle();
        args.putString(FIX_SESSION_ID_KEY, fixSessionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Feeds the bundled test movie instead of the camera, with scale detection off.
     */
    public static CaptureFragment newTestInstance() {
        CaptureFragment fragment = new CaptureFragment();
        Bundle args = new Bundle();
        args.putBoolean(DETECT_SCALE_KEY, false);
        args.putBoolean(TEST_USING_MOVIE_KEY, true);
        fragment.setArguments(args);
        return fragment;
    }

    public CaptureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is what enforces the listener contract; a non-implementing activity fails
            // here at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public TrackerStep getTrackerStep() {
        return mTrackerStep;
    }

    /**
     * Clearing the handler drops update runnables already queued, so none run against the released
     * camera texture.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
        VTORenderer.sharedRenderer().getRenderHandler().removeCallbacksAndMessages(null);
        recordingAdapter.pause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        context = getActivity();

        View root = inflater.inflate(R.layout.fragment_capture, container,false);
        recordingView = root.findViewById(R.id.recording_layout);
        scaleView = root.findViewById(R.id.scale_layout);

        // Layout parameters of this view are rewritten whenever the scale overlay is shown or
        // hidden.
        mPreviewView = (RDPreviewView) root.findViewById(R.id.preview_view);
 
        // Flipping is enabled only for renderers matched by CameraUtil, on API level 21 or above,
        // and only while the front camera is in use. The renderer string is read on the render
        // thread, which holds the GL context.
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                // GL_RENDERER is only readable with a current context, so this check waits for the
                // render thread.
                if (GLES20.glGetString(GLES20.GL_RENDERER) != null && CameraUtil.shouldFlipCamera(GLES20.glGetString(GLES20.GL_RENDERER)) && Build.VERSION.SDK_INT > 20) {
                    if(usingFrontCamera)flipCamera = true;
                }
            }
        });
        // Built through the overridable initRecordingAdapter so subclasses can supply their own
        // adapter.
        recordingAdapter = initRecordingAdapter();
        recordingAdapter.setRecordingCallback(mCallback);
        recordingAdapter.setPreviewView(mPreviewView);

        scaleAdapter = new ScaleAdapter(getActivity(), scaleView);

        recordingView.setVisibility(View.GONE);

        showScaleOverlay(false);

        recordingAdapter.hideProcessing();

        // Identity until the first frame replaces it with the SurfaceTexture transform.
        Matrix.setIdentityM(matrix, 0);

        // Runs before the runnable is built, so an override sets maxHeadTurn before any matcher is
        // created.
        initializeHeadTurn();

        // Runs on the render thread once per posted frame: it latches camera frames, crops them
        // into mCropTexture, routes the result by tracker step, then draws the preview.
        mUpdateRunnable = new Runnable() {
            // Synchronized so that stopCamera cannot release the texture while a frame is using it.
            @Override
            public synchronized void run() {
                if (texID != 0) {
                    // After kTrackerStepDone no frames are latched, so the SurfaceTexture keeps
                    // its pending frames.
                    if (!mTrackerStep.equals(TrackerStep.kTrackerStepDone)) {
                        if (needsNewMatcher) {
                            // Runs here rather than on the UI thread because the matcher and QR
                            // detector are created next to GL state.
                            createNewMatcher();
                        }
                        if (mTexture != null && mReadyFrameCount > 0) {
                            // A count above one means frames arrived faster than this thread
                            // drained them.
                            if (mReadyFrameCount > 1) {
                                VTOLogger.log(TAG, "mReadyFrameCount " + mReadyFrameCount);
                            }
                            synchronized (CaptureFragment.this) {
                                mReadyFrameCount--;
                            }
                            glActiveTexture(GLES20.GL_TEXTURE0);
                            // Each updateTexImage latches the oldest pending frame, so the count
                            // falls by one per call. For example, a count of 3 drops to 1 and the
                            // last frame is left for the runnable posted after it.
                            mTexture.updateTexImage();
                            if (mReadyFrameCount > 0) {
                                synchronized (CaptureFragment.this) {
                                    mReadyFrameCount--;
                                }
                                // Consume an extra pending frame so the newest one is used
                                mTexture.updateTexImage();
                            }
                            mTexture.getTransformMatrix(matrix);
                            // Scale by -1 and translate by -1 map a coordinate (u, v) to (1-u,
                            // 1-v) before the SurfaceTexture transform, which turns the image 180
                            // degrees.
                            if (flipCamera) {
                                Matrix.scaleM(matrix, 0, -1f, -1f, 1f);
                                Matrix.translateM(matrix, 0, -1f, -1f, 0f);
                            }
                            glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.get(0));

                            // Drawing the quad into the crop texture's framebuffer applies the
                            // zoom and aspect held in the crop uniform.
                            mCropTexture.makeCurrent();
                            glDisable(GLES20.GL_DEPTH_TEST);
                            glDisable(GLES20.GL_BLEND);
                            glDisable(GLES20.GL_CULL_FACE);
                            glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                            glUseProgram(mCropProgram);
                            glUniformMatrix4fv(mMatrixUniformHandleCrop, 1, false, matrix, 0);
                            mPreviewView.drawQuad();
                            glActiveTexture(GLES20.GL_TEXTURE0);
                            // The crop texture stays bound on unit 0, where the matcher, the QR
                            // detector and the preview read it.
                            glBindTexture(GLES20.GL_TEXTURE_2D, mCropTexture.getTexName());

                            if (mTrackerStep.equals(TrackerStep.kTrackerRecording)) {
                                // The SurfaceTexture timestamp is in nanoseconds.
                                mMatcher.appendFrame(mCropTexture, mTexture.getTimestamp(), false);
                            } else if (mTrackerStep.equals(TrackerStep.kTrackerWaiting)) {
                                if (mMatcher.didFail()) {
                                    // Left waiting, the next frames would report the failure again.
                                    mTrackerStep = TrackerStep.kTrackerReady;
                                    recordingView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            restartRecording();
                                            mListener.onCaptureFailure(mRecordingSession.sessionId);
                                            VTOLogger.log(TAG, "failure runnable posted.");
                                        }
                                    });
                                } else if (mMatcher.isBackgroundTaskComplete() && mTrackerStep != TrackerStep.kTrackerReady) {
                                    mTrackerStep = TrackerStep.kTrackerApproveFrames;
                                    recordingView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordingAdapter.hideProcessing();
                                            recordingAdapter.showHandAnimation();
                                            mListener.onCaptureComplete(mRecordingSession.sessionId);
                                        }
                                    });
                                }
                            } else if (mTrackerStep.equals(TrackerStep.kTrackerDetectingScale) || mTrackerStep.equals(TrackerStep.kTrackerApproveScale)) {
                                // For example, a start of 5e9 ns and a frame stamped 36.5e9 ns
                                // give 31.5 seconds, which passes QR_TIMEOUT_SECONDS.
                                float deltaTime = (float)(mTexture.getTimestamp() - mScaleStartTimestampNanoSeconds) / 1e9f;//seconds
                                // The first frame after startScale sets the origin, so the timeout
                                // counts from the first processed frame rather than from the
                                // button press.
                                if (mScaleStartTimestampNanoSeconds == 0) {
                                    mScaleStartTimestampNanoSeconds = mTexture.getTimestamp();
                                    deltaTime = 0f;
                                }
                                // Scale is approved only when trackQR returns false and the
                                // on-screen countdown has finished. Once approved, later frames
                                // keep the result shown and report nothing again.
                                if (mTrackerStep.equals(TrackerStep.kTrackerApproveScale)) {
                                    mQRDetector.bindResultTexture();
                                } else if (!mQRDetector.trackQR(mCropTexture) && scaleAdapter.countdownComplete()) {
                                    mQRDetector.bindResultTexture();
                                    mShowScaleOverlay = false;
                                    mTrackerStep = TrackerStep.kTrackerApproveScale;
                                    recordingView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int screenWidth = VTOUtil.getScreenWidth();
                                            // Restores the centered 3:4 preview, for example 1080
                                            // wide gives 1440 high.
                                            int screenHeight = (int) (4.0f / 3.0f * screenWidth);
                                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
                                            scaleAdapter.hide();
                                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                                            mPreviewView.setLayoutParams(lp);
                                            mPreviewView.invalidate();
                                            mListener.onScaleComplete(mRecordingSession.sessionId);
                                            recordingAdapter.hideProcessing();
                                        }
                                    });
                                } else if (deltaTime > QR_TIMEOUT_SECONDS) {
                                    // Set at once on the render thread, so later frames match
                                    // neither the detecting nor the approve branch and do not
                                    // report the timeout again.
                                    mTrackerStep = TrackerStep.kTrackerPausedScale;
                                    recordingView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTrackerStep = TrackerStep.kTrackerPausedScale;
                                            mListener.onScaleFailure(mRecordingSession.sessionId);
                                        }
                                    });
                                }
                                // Posted on every scale frame, so the on-screen status follows the
                                // detector's tracking state.
                                recordingView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scaleAdapter.setDetectionStatus(mQRDetector.isTracking());
                                    }
                                });
                            }
                            // Returns to the default framebuffer so the preview draws to the
                            // screen rather than into the crop texture.
                            glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                            mPreviewView.renderPreview(mTrackerStep, mMatcher.getNativeResults());
                        }
                        // Does something only when a test movie is used.
                        postTestRunnable();
                    }
                }
            }
        };
        // Only posts work to the render thread; texID stays zero until that work has run.
        loadGL();
        return root;
    }

    /**
     * Overridable factory; it runs after recordingView is found, which it depends on.
     */
    public RecordingAdapter initRecordingAdapter() {
        return new RecordingAdapter(getActivity(),recordingView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app context is registered before the managers are created.
        VTOContextProvider.setAppContext(getActivity().getApplicationContext());
        transportManager = new TransportManager();
        mSessionManager = VTOSessionManager.getInstance();
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            testUsingMovie = getArguments().getBoolean(TEST_USING_MOVIE_KEY,
                    false);
            detectScale = getArguments().getBoolean(DETECT_SCALE_KEY,
                    false);
            // Defaults to true when the arguments omit the key.
            useQR = getArguments().getBoolean(USE_QR,true);
            mFixSessionId = getArguments().getString(FIX_SESSION_ID_KEY);
        }
    }

    /** Called within onCreateView. */
    protected void initializeHeadTurn() {
        // how much can we raise the head before bad things can happen?
        maxHeadTurn = 35;
    }


    /**
     * Once movie playback has moved past recording, no new frames arrive. Re-posting every 25 ms
     * with a raised count keeps the runnable latching and rendering, so the waiting and approval
     * steps still advance.
     */
    public void postTestRunnable() {
        if (testUsingMovie) {
            if (mTrackerStep.ordinal() > TrackerStep.kTrackerRecording.ordinal()) {
                mReadyFrameCount += 1;
                VTORenderer.sharedRenderer().getRenderHandler().postDelayed(mUpdateRunnable, 25);
            }
        }
    }

    private void startMovieTest() {
        // Completion of the movie acts like the user stopping recording.
        mPlayer = MediaPlayer.create(getActivity(), R.raw.movie_test);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopRecording();
            }
        });
        mTrackerStep = TrackerStep.kTrackerRecording;

        createSurfaceTexture();

        // Fixed focal length for the test movie. With zoom 1 the field of view is 2 * atan(320 /
        // 943), about 0.65 radians.
        mFocalLength = 943f;
        mPreviewView.mFov = 2.0f * (float) Math.atan(320 / (mFocalLength * mZoom));
        // With 943 the computed zoom is 740 / 943, about 0.78, which setZoom clamps to 1.
        setZoom(1.0f);

        mTrackerStep = TrackerStep.kTrackerRecording;

        // The movie decodes into the same SurfaceTexture the camera uses, so the update runnable
        // cannot tell the sources apart.
        mPlayer.setSurface(new Surface(mTexture));
        mPlayer.start();
    }

    /**
     * Does nothing if a texture already exists; stopCamera nulls it so the next startCamera builds
     * a fresh one.
     */
    private void createSurfaceTexture() {
        if (mTexture == null) {
            // Blocks the calling thread in 100 ms steps until loadGL's posted work has set texID
            // on the render thread.
            while (texID == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mTexture = new SurfaceTexture(texID);
            mTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    synchronized (CaptureFragment.this) {
                        mReadyFrameCount++;
                    }
                    // Every frame posts the same runnable; the count lets one run drain several
                    // frames and later runs return early.
                    VTORenderer.sharedRenderer().getRenderHandler().post(mUpdateRunnable);
                }
            });
        }
    }

    /**
     * Releases the current camera and opens the opposite one; startCamera may reset
     * usingFrontCamera if the front camera cannot be opened.
     */
    public void swapCamera(){
        int cameraDirection=0;

        if(usingFrontCamera){
            cameraDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        else{
            cameraDirection = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
        usingFrontCamera = !usingFrontCamera;
        stopCamera();
        startCamera(cameraDirection);
    }

    private void startCamera(int cameraFacingDirection) {
        // In movie mode no camera is opened and the focal length set by startMovieTest is kept.
        if (!testUsingMovie) {
            if (mCamera == null) {
                mCamera = CameraUtil.getCameraInstance(cameraFacingDirection);
                // A device without a front camera falls back to the back camera and records that
                // choice.
                if(cameraFacingDirection == Camera.CameraInfo.CAMERA_FACING_FRONT){
                    usingFrontCamera=true;
                    if(mCamera == null){
                        mCamera = CameraUtil.getCameraInstance(Camera.CameraInfo.CAMERA_FACING_BACK);
                        usingFrontCamera =false;
                    }
                }
                else if(cameraFacingDirection == Camera.CameraInfo.CAMERA_FACING_BACK){
                    usingFrontCamera =false;
                }
            }
            try {

                if (mCamera != null) {
                    Camera.Parameters camparams = mCamera.getParameters();

                    // Pick a preview frame size

                    List<Camera.Size> previewSizes = camparams.getSupportedPreviewSizes();
                    // Keeps a candidate and copies in any size that is wider or taller than it.
                    Camera.Size maxCameraSize = previewSizes.get(0);
                    for (Camera.Size s : previewSizes) {
                        if (s.width > maxCameraSize.width || s.height > maxCameraSize.height) {
                            maxCameraSize.width = s.width;
                            maxCameraSize.height = s.height;
                        }
                    }

                    camparams.setPreviewSize(maxCameraSize.width, maxCameraSize.height);

                    // Failures here are swallowed, so the preview still starts with the device
                    // defaults.
                    try {
                        mCamera.setParameters(camparams);
                        camparams = mCamera.getParameters();
                    } catch (Exception e) {
                        // ignore failures to apply the parameters
                    }

                    // Needs texID, so this waits for loadGL when the camera opens before the
                    // render thread has run it.
                    createSurfaceTexture();

                    // Tell the camera to use our surface texture
                    mCamera.setPreviewTexture(mTexture);

                    // Start the camera

                    mCamera.startPreview();

                    // Special code for calculating the focal length

                    float viewAngleH = camparams.getHorizontalViewAngle();
                    float viewAngleV = camparams.getVerticalViewAngle();

                    // Converts the horizontal view angle to pixels for a 640-wide image, then
                    // corrects for the preview aspect. For example, 60 degrees gives 320 / tan(30)
                    // ≈ 554, and a 1280x720 preview multiplies by 1.778 * 0.75 to give about 739.
                    float focalLengthH = (float) (320 / Math.tan(Math.toRadians(viewAngleH) / 2.0));
                    focalLengthH *= (float) maxCameraSize.width / maxCameraSize.height * 480f / 640f;

                    // The same conversion for a 480-high image, for example 45 degrees gives 240 /
                    // tan(22.5) ≈ 579.
                    float focalLengthV = (float) (240 / Math.tan(Math.toRadians(viewAngleV) / 2.0));

                    final float defaultFocalLengthVariance = 350.0f;
                    mFocalLength = focalLengthH;
                    // use whichever estimate is closer to the default
                    if (Math.abs(mFocalLength - defaultFocalLength) > Math.abs(focalLengthV - defaultFocalLength)) {
                        mFocalLength = focalLengthV;
                    }

                    // Correct for the preview aspect ratio relative to 4:3

                    Camera.Size size = camparams.getPreviewSize();
                    // A 1280x720 preview gives 1.778 * 0.75 ≈ 1.33; a 4:3 preview gives exactly 1.
                    mVerticalZoomForAspect = (float) size.width / size.height * 480f / 640f;
                    // An estimate more than 350 from 740, for example 300, is replaced by 740 *
                    // 0.8 = 592.
                    if (Math.abs(mFocalLength - defaultFocalLength) > defaultFocalLengthVariance) {
                        // Estimate is implausible, fall back to a scaled default focal length
                        VTOLogger.log(TAG, "Assumed bad view angleH " + viewAngleH + " viewAngleV " + viewAngleV);
                        mFocalLength = defaultFocalLength * 0.8f;

                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Recomputes zoom from the new focal length, and the field of view below uses that
            // zoom.
            setZoom(1.0f);
            mPreviewView.mFov = 2.0f * (float) Math.atan(320 / (mFocalLength * mZoom));
        }
    }

    /**
     * Safe to call repeatedly; after the first call mCamera is null and nothing more happens.
     */
    private void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            // The surface texture is released only together with an open camera. Both are
            // recreated in startCamera. The update runnable's lock makes the release wait for a
            // frame the render thread is using.
            synchronized (mUpdateRunnable) {
                this.mTexture.release();
                this.mTexture = null;
            }
        }
    }

    /**
     * Creates the detector only once; later focal-length changes reach it through startScale.
     */
    private void createQRDetector() {
        if (mQRDetector == null) {
            mQRDetector = new RDQRDetector(getActivity(), mRecordingSession);
            mQRDetector.setFocalLength(mFocalLength * mZoom);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Without an activity the metrics stay zeroed when passed to the detector.
            if (getActivity() != null) {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }

            mQRDetector.calculateDeviceInfo(scaleAdapter.getQRCodeImage(), displayMetrics);
        }
    }

    /** Called within createNewMatcher(). */
    protected void setRetryAndDelay() {}


    private String mFixSessionId;

    /**
     * Runs on the render thread from the update runnable whenever needsNewMatcher is set.
     */
    private void createNewMatcher() {
        // Cleared first so the next frame does not start another session.
        needsNewMatcher = false;

        if (mFixSessionId != null) {
            mRecordingSession = mSessionManager.getSessionById(getActivity(), mFixSessionId);
        } else {
            mRecordingSession = mSessionManager.startNewRecording(getActivity());
        }

        // Must come before the matcher, which takes the detector's native pupil detector.
        createQRDetector();

        if (mMatcher != null) {
            // The old matcher's processing is cancelled before it is replaced.
            mMatcher.cancelProcessing();
        }

        // Hook for subclasses to change the retry and delay fields before they are passed to the
        // matcher below.
        setRetryAndDelay();

        // The focal length passed in includes the current zoom, so a matcher built after setZoom
        // sees the zoomed value.
        mMatcher = new RDTemplateMatcher(transportManager,
                                         mRecordingSession,
                                         mFocalLength * mZoom,
                                         mQRDetector.getNativePupilDetector(),
                                         getActivity(),
                                         maxHeadTurn,
                                         maxResultRequestRetries,
                                         resultRequestDelay);
        if (testUsingMovie) {
            mMatcher.showLive = true;
            mPreviewView.mDrawOverlay = true;
        }

        mPreviewView.resetPosition();
        // A detached fragment has a null listener, so the callback is skipped then.
        if (mFixSessionId == null && getActivity() != null) {
            mListener.onSessionCreated(mRecordingSession.sessionId);
        }
    }

    /**
     * Overridable access to the renderer; the methods here call VTORenderer.sharedRenderer()
     * directly.
     */
    protected VTORenderer sharedRenderer() {
        return VTORenderer.sharedRenderer();
    }

    /**
     * Runs on the render thread; setting texID to zero makes later update runnables do nothing.
     */
    private void unloadGL() {
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                if (texID != 0) {
                    if (mMatcher != null) {
                        mMatcher.unloadGL();
                    }
                    if (mQRDetector != null) {
                        mQRDetector.unloadGL();
                    }
                    if (mPreviewView != null) {
                        mPreviewView.unloadGL();
                    }
                    glDeleteProgram(mCropProgram);
                    mCropProgram = 0;
                    glDeleteFramebuffers(1, frameBuffer);
                    glDeleteTextures(1, new int [] {texID}, 0);
                    texID = 0;
                    VTOLogger.log(TAG, "unloadGL");
                }
            }
        });
    }

    /**
     * Runs on the render thread because every call needs the renderer's GL context.
     */
    private void loadGL() {
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                int[] textures = new int[1];
                glGenTextures(1, textures, 0);
                glBindTexture(GL_TEXTURE_EXTERNAL_OES, textures[0]);
                glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // Once this is non-zero, createSurfaceTexture may proceed on another thread while
                // the rest of this setup still runs.
                texID = textures[0];

                mPreviewView.loadGL(getActivity());

                mCropTexture = new RDMappedTexture(640, 480, Bitmap.Config.ARGB_8888);

                String vertexShader = RawResourceReader.readTextFileFromRawResource(getActivity(), R.raw.crop_vert);
                String fragmentShader = RawResourceReader.readTextFileFromRawResource(getActivity(), R.raw.copy_external_frag);

                int vertexShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
                int fragmentShaderHandle = RDGLShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

                // Binds the attribute names used by the crop vertex shader.
                mCropProgram = RDGLShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"position", "uv"});

                glUseProgram(mCropProgram);

                mExternalUniformHandleCrop = glGetUniformLocation(mCropProgram, "externalTex");
                mMatrixUniformHandleCrop = glGetUniformLocation(mCropProgram, "uvMatrix");
                mCropUniformHandleCrop = glGetUniformLocation(mCropProgram, "crop");

                // The external texture sampler reads unit 0, the unit the update runnable
                // activates before latching frames.
                glUniform1i(mExternalUniformHandleCrop, 0);
                // A crop of 1,1 holds until the first setZoom post runs after this.
                glUniform2f(mCropUniformHandleCrop, 1f, 1f);

                glGenFramebuffers(1, frameBuffer);
            }
        });
    }

    /**
     * The zoom needed for the image to match defaultFocalLength times the requested factor. For
     * example, 740 * 1.5 / 739 ≈ 1.50.
     */
    private void setZoom(final float newZoom) {
        mZoom = defaultFocalLength * newZoom / mFocalLength;
        // A camera with a longer focal length than requested never gets a zoom below 1.
        if (mZoom < 1f) {
            mZoom = 1f;
        }
        VTOLogger.log(TAG, "Set zoom " + mZoom);
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                glUseProgram(mCropProgram);
                // The vertical factor is negated for the camera and kept positive for the movie,
                // which flips the camera image vertically in the crop.
                glUniform2f(mCropUniformHandleCrop, mZoom * mVerticalZoomForAspect, testUsingMovie ? mZoom : -mZoom);
            }
        });
    }

    /**
     * Posted to the render thread so the step change follows any frame being processed; a
     * recording already reset to ready is left alone.
     */
    private void stopRecording() {
        VTORenderer.sharedRenderer().getRenderHandler().post(new Runnable() {
            @Override
            public void run() {
                VTOLogger.log(TAG, "stop recording");
                if (mTrackerStep != TrackerStep.kTrackerReady) {
                    mMatcher.endProcessing();
                    mTrackerStep = TrackerStep.kTrackerWaiting;
                }
            }
        });
    }

    /**
     * Called from the UI and from the failure runnable. The next frame builds a new session and
     * matcher.
     */
    public void restartRecording() {
        VTOLogger.log(TAG, "restartRecording");
        mTrackerStep = TrackerStep.kTrackerReady;
        needsNewMatcher = true;
        recordingAdapter.retry();
        recordingAdapter.hideProcessing();
        setExposureLock(false);
    }

    /**
     * Unlike restartRecording, needsNewMatcher is left as it is, so the current session and
     * matcher are kept.
     */
    private void cancelRecording() {
        VTOLogger.log(TAG, "cancelRecording");
        mTrackerStep = TrackerStep.kTrackerReady;
    }

    @Override
    public void onDestroy() {
        VTOLogger.log(TAG, "onDestroy");
        // The unload is only posted; it runs later on the render thread.
        unloadGL();
        super.onDestroy();
    }

    /**
     * Only acts when the requested state differs from mShowScaleOverlay.
     */
    private void showScaleOverlay(boolean show) {
        if (mShowScaleOverlay != show) {
            mShowScaleOverlay = show;
            int screenWidth = VTOUtil.getScreenWidth();
            // The preview keeps a 3:4 portrait shape, for example 1080 wide gives 1440 high. It is
            // pinned to the bottom while scaling and centered otherwise.
            int screenHeight = (int)(4.0f / 3.0f * screenWidth);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
            if (show) {
                recordingView.setVisibility(View.INVISIBLE);
                scaleAdapter.startScale();
                recordingAdapter.hideProcessing();
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                scaleView.setVisibility(View.INVISIBLE);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            }
            mPreviewView.setLayoutParams(lp);
            // The QR container is always a square as wide as the screen.
            scaleAdapter.getQRContainer().setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
        }
    }

    /**
     * Switches the UI and tracker to scale detection; the next render-thread frame starts the
     * timeout clock.
     */
    public void startScale() {
        scaleAdapter.show();
        showScaleOverlay(true);
        // A 1.5 zoom enlarges the crop; the detector below is given the matching focal length.
        setZoom(1.5f);
        // A null detector means no frame has reached createNewMatcher yet; it will be created
        // there with the zoomed focal length.
        if (mQRDetector != null) {
            mQRDetector.reset();
            mQRDetector.setFocalLength(mFocalLength * mZoom);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            mQRDetector.calculateDeviceInfo(scaleAdapter.getQRCodeImage(), displayMetrics);
        }
        setExposureLock(false);
        scaleStartCount++;
        // Resetting to zero makes the next scale frame set a new timeout origin.
        mScaleStartTimestampNanoSeconds = 0l;
        mTrackerStep = TrackerStep.kTrackerDetectingScale;
    }

    /**
     * Manual toggle that overrides the renderer-based choice made in onCreateView.
     */
    public void flipCamera(){
        flipCamera=!flipCamera;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reopens the same side used before the pause, because onPause released the camera.
        int cameraFacing = usingFrontCamera?Camera.CameraInfo.CAMERA_FACING_FRONT:Camera.CameraInfo.CAMERA_FACING_BACK;
        startCamera(cameraFacing);

        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A muted music stream triggers the volume dialog.
        if(currentVolume == 0) {
            final VolumeDialog volumeDialog = new VolumeDialog(getActivity());
            volumeDialog.show();
        }

        if(testUsingMovie)startMovieTest();
        // A fix session skips recording and goes straight to scale detection.
        if(mTrackerStep.equals(TrackerStep.kTrackerQRInstructions) || mFixSessionId != null) startScale();
        // A recording interrupted by a pause is restarted from the beginning, because its frames
        // stopped when the camera was released.
        if(mTrackerStep.equals(TrackerStep.kTrackerRecording) && !testUsingMovie) {
            restartRecording();
        }
        if (mTrackerStep == TrackerStep.kTrackerReady) {
            recordingAdapter.resume();
        }
    }
}
