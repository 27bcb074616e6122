/*
 * Tests for capture, recording steps, capture failures, earring placement and my looks. Camera
 * frames never arrive under Robolectric, so these tests call the capture callbacks directly. setUp
 * gives the camera shadow a front camera at id 0 and sets the music stream volume to 5. capture()
 * grants the two permissions before building NewCapture. session() creates session folders with
 * empty frame files through VTOSessionManager. Tests that press record pause the shared render
 * looper and release it in a finally block. Placement and my-looks tests start TestHost.server()
 * and read what it stores over HTTP.
 */
package com.symelix.vtoandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridalia.vto.adapter.CustomRecordingAdapter;
import com.pridalia.vto.async.RetrofitCSSHandler;
import com.pridalia.vto.manager.VTOSessionManager;
import com.pridalia.vto.model.WebSessionMatrices;
import com.pridalia.vto.opengl.VTOCardRenderer;
import com.symelix.vtoandroid.Activity.AppTourActivity;
import com.symelix.vtoandroid.Activity.NewCapture;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Activity.SessionActivity;
import com.symelix.vtoandroid.Adapter.CapturePreviewGridAdapter;
import com.symelix.vtoandroid.Events.NewCaptureProcessingDialogCloseEvent;
import com.symelix.vtoandroid.Events.NewCaptureProcessingDialogShowEvent;
import com.symelix.vtoandroid.Fragments.EarringCaptureFragment;
import com.symelix.vtoandroid.Fragments.ExistingCaptureFragment;
import com.symelix.vtoandroid.Utils.BusProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Capture, earring placement and my looks. Camera frames never arrive here, so the
 * capture fragment's own callbacks (session created, capture complete) are called as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureSessionTest {

    private Application app;
    private VTOSessionManager sessions;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sessions = VTOSessionManager.getInstance();
        // Registered as camera 0, the id the capture screen is expected to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    private ActivityController<NewCapture> capture() {
        // Granted before building, so the capture fragment is added during setup instead of a
        // permission request being made.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(NewCapture.class).setup();
    }

    private File session(String id, int frames, String... names) throws Exception {
        // Created through the manager so it lands in the session root the app reads.
        File folder = new File(sessions.newSession(app, id).folderPath);
        // Empty frame files, resultFrame0.jpg up to resultFrame(frames - 1).jpg: with 15,
        // resultFrame0.jpg to resultFrame14.jpg; with 0, none.
        for (int i = 0; i < frames; i++) new FileOutputStream(new File(folder, "resultFrame" + i + ".jpg")).close();
        // Extra empty files such as "scale.txt", named as given.
        for (String name : names) new FileOutputStream(new File(folder, name)).close();
        return folder;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String selected() {
        // Mode 0 is private; returns null when no session has been selected yet.
        return app.getSharedPreferences("SymelixPrefs", 0).getString("sessionID", null);
    }

    @Test
    public void captureOpensTheCameraAndRecordingStepsToProcessing() throws Exception {
        ActivityController<NewCapture> controller = capture();
        NewCapture capture = controller.get();
        assertTrue(capture.getSupportFragmentManager().findFragmentById(R.id.capture_container) instanceof EarringCaptureFragment);
        // The front camera registered in setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ViewFlipper flipper = (ViewFlipper) capture.findViewById(R.id.recording_state_flipper);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue("prepare dialog until the first frame", ShadowDialog.getLatestDialog().isShowing());

        // Without frames the fragment has no matcher for the stop the processing step posts to the render thread.
        Looper render = VTOCardRenderer.sharedRenderer().getRenderHandler().getLooper();
        // Paused, the render looper keeps the posted stop queued instead of running it.
        shadowOf(render).pause();
        try {
            capture.findViewById(R.id.button_record).performClick();
            // Runs what the click posted on the main looper; with no sounds set, the flipper goes
            // straight to the processing step, child 5.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, flipper.getDisplayedChild());
            ProgressDialog processing = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(processing.isShowing());
            assertEquals("While we process your capture ....", shadowOf(processing).getMessage());
            // Otto delivers during post, so the dialog is already closed on the next line.
            BusProvider.getInstance().getBus().post(new NewCaptureProcessingDialogCloseEvent());
            assertFalse(processing.isShowing());
        } finally {
            // In finally, so a failed assertion still leaves the shared render looper running for
            // later tests.
            controller.pause();
            shadowOf(render).unPause();
        }
    }

    private static CustomRecordingAdapter recorder(NewCapture capture) {
        // The private recordingAdapter field of the fragment in the capture container.
        return ReflectionHelpers.getField(capture.getSupportFragmentManager().findFragmentById(R.id.capture_container), "recordingAdapter");
    }

    /** The sound pool of the recorder's latest setSounds; notifyResourceLoaded fails for a sound that was not loaded. */
    private static ShadowSoundPool sounds(CustomRecordingAdapter recorder) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(recorder, "soundPool"));
    }

    @Test
    public void recordingPlaysEachSoundOnItsOwnStepPastEmptySlots() throws Exception {
        ActivityController<NewCapture> controller = capture();
        NewCapture capture = controller.get();
        ViewFlipper flipper = (ViewFlipper) capture.findViewById(R.id.recording_state_flipper);
        CustomRecordingAdapter recorder = recorder(capture);
        // Four steps, where 0 means the step has no sound; the two middle steps are silent.
        recorder.setSounds(R.raw.turn_left, 0, 0, R.raw.center);
        ShadowSoundPool pool = sounds(recorder);
        // Only the first sound is reported loaded before recording starts; the last one is
        // reported mid-run.
        pool.notifyResourceLoaded(R.raw.turn_left, true);
        Looper render = VTOCardRenderer.sharedRenderer().getRenderHandler().getLooper();
        shadowOf(render).pause();
        try {
            capture.findViewById(R.id.button_record).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(pool.wasResourcePlayed(R.raw.turn_left));
            assertEquals("a step without sound shows for the default time", 2, flipper.getDisplayedChild());
            pool.notifyResourceLoaded(R.raw.center, true);
            // Moves the main looper's clock 2.5 s ahead and runs what falls due: one step per 2.5
            // s here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(3, flipper.getDisplayedChild());
            assertFalse("the last step's sound waits for that step", pool.wasResourcePlayed(R.raw.center));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(5, flipper.getDisplayedChild());
            assertTrue(pool.wasResourcePlayed(R.raw.center));
        } finally {
            controller.pause();
            shadowOf(render).unPause();
        }
    }

    @Test
    public void recordingWithoutAFirstSoundOrWithoutSoundsRetriesAndPauses() {
        NewCapture capture = capture().get();
        CustomRecordingAdapter recorder = recorder(capture);
        recorder.setSounds(0, R.raw.center, R.raw.turn_right, R.raw.center);
        // Succeeds only if setSounds loaded center although the first slot is empty; turn_right is
        // never reported, and this first part passes as long as nothing throws.
        sounds(recorder).notifyResourceLoaded(R.raw.center, true);

        ViewFlipper flipper = (ViewFlipper) capture.findViewById(R.id.recording_state_flipper);
        // A second recorder over the same flipper, with no sounds set at all.
        CustomRecordingAdapter silent = new CustomRecordingAdapter(capture, flipper);
        // Starts from the processing step, so the reset to 0 after retry and pause is visible.
        flipper.setDisplayedChild(5);
        silent.retry();
        silent.pause();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void approveOpensTheSessionScreen() throws Exception {
        NewCapture capture = capture().get();
        Dialog prepare = ShadowDialog.getLatestDialog();
        File folder = session("approved", 1);
        // The session exists, so the prepare dialog closes, but continue stays hidden until the
        // capture completes.
        capture.onSessionCreated("approved");
        assertFalse(prepare.isShowing());
        assertEquals(View.INVISIBLE, capture.findViewById(R.id.continue_button).getVisibility());
        capture.onCaptureComplete("approved");
        assertEquals(View.VISIBLE, capture.findViewById(R.id.continue_button).getVisibility());
        capture.findViewById(R.id.continue_button).performClick();
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("approved", next.getStringExtra("session"));
        // The session screen is told the capture is new; the capture screen closes and the
        // approved folder is kept.
        assertTrue(next.getBooleanExtra("newCapture", false));
        assertTrue(capture.isFinishing());
        assertTrue(folder.exists());
    }

    @Test
    public void leavingACaptureDeletesTheUnapprovedSession() throws Exception {
        // 0 stands for the back key. Each pass builds a fresh screen and a session with its own
        // id, so no folder is reused.
        for (int button : new int[]{R.id.start_over, R.id.new_capture_help_button, R.id.new_capture_close_button, 0}) {
            NewCapture capture = capture().get();
            File folder = session("left" + button, 1);
            capture.onSessionCreated("left" + button);
            capture.onCaptureComplete("left" + button);
            if (button == 0) capture.onBackPressed();
            else capture.findViewById(button).performClick();
            assertFalse("folder of " + button, folder.exists());
            // Null when the button starts nothing.
            Intent next = shadowOf(capture).getNextStartedActivity();
            // Start over stays on the screen and returns it to the first step; every other way out
            // finishes the screen, and only help opens the tour.
            if (button == R.id.start_over) {
                assertFalse(capture.isFinishing());
                assertEquals(View.INVISIBLE, capture.findViewById(R.id.continue_button).getVisibility());
                assertEquals(0, ((ViewFlipper) capture.findViewById(R.id.recording_state_flipper)).getDisplayedChild());
            } else {
                assertTrue(capture.isFinishing());
                assertEquals(button == R.id.new_capture_help_button ? AppTourActivity.class.getName() : null,
                        next == null ? null : next.getComponent().getClassName());
            }
        }
    }

    @Test
    public void captureFailureShowsTheDialogOfTheSessionStatus() throws Exception {
        NewCapture capture = capture().get();
        // Fifteen frames plus scale.txt, the case that gives the server-issue message.
        File noResult = session("noresult", 15, "scale.txt");
        capture.onSessionCreated("noresult");
        // Shown first so that the failure can be seen closing it.
        BusProvider.getInstance().getBus().post(new NewCaptureProcessingDialogShowEvent());
        Dialog processing = ShadowDialog.getLatestDialog();
        capture.onCaptureFailure("noresult");
        assertFalse(processing.isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Capture did not complete", shadowOf(dialog).getTitle());
        assertEquals("There was some issue with our servers\nRequesting you to try again", shadowOf(dialog).getMessage());
        assertFalse("the failed session is deleted", noResult.exists());

        // The same frames without scale.txt; while online, the title is the one asserted here.
        session("noscale", 15);
        capture.onCaptureFailure("noscale");
        assertEquals("online", "Capture did not Complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // No active network: the same session now reports a network failure.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        capture.onCaptureFailure("noscale");
        assertEquals("Network Failure", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The network is still off here, yet zero frames gives the instructions message rather
        // than Network Failure.
        session("empty", 0);
        capture.onCaptureFailure("empty");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Capture did not Complete", shadowOf(dialog).getTitle());
        assertEquals("Requesting you to follow the instructions and try again.", shadowOf(dialog).getMessage());
    }

    @Test
    public void captureWithoutPermissionAsksAndClosesOnDenialOrCancel() {
        NewCapture capture = Robolectric.buildActivity(NewCapture.class).setup().get();
        // Without granted permissions, the screen asks with code 11 and adds no capture fragment.
        assertEquals(11, shadowOf(capture).getLastRequestedPermission().requestCode);
        assertNull(capture.getSupportFragmentManager().findFragmentById(R.id.capture_container));
        // Camera granted and storage denied: one denial closes the screen with the toast.
        capture.onRequestPermissionsResult(11, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please provide permission to proceed.", ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());

        NewCapture cancelled = Robolectric.buildActivity(NewCapture.class).setup().get();
        // Empty arrays are what a request that was cancelled or interrupted delivers.
        cancelled.onRequestPermissionsResult(11, new String[0], new int[0]);
        assertTrue("a cancelled request closes the screen too", cancelled.isFinishing());
    }

    private SessionActivity sessionScreen(String id) {
        // Asserted because every caller depends on the sample capture having unpacked under this
        // id.
        assertTrue(sessions.initializeWithSession(app, app.getAssets(), "default_capture", id));
        Intent intent = new Intent(app, SessionActivity.class).putExtra("session", id).putExtra("newCapture", true).putExtra("prev", "");
        return Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
    }

    private static String get(StandInServer server, String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + path).openStream()) {
            // The delimiter matches only the start of input, so next returns the whole body; an
            // empty body makes next throw instead.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void placementPicksAnEarringAndUploadsThePlacement() throws Exception {
        StandInServer server = TestHost.server();
        SessionActivity screen = sessionScreen("placed");
        RecyclerView picker = (RecyclerView) screen.findViewById(R.id.earring_list);
        // The adapter is set once the products arrive from the server.
        TestHost.waitFor("earring picker", () -> picker.getAdapter() != null);
        // The product list the server sends is the reference for both the item count and the first
        // product.
        org.json.JSONArray products = new JSONObject(get(server, "/products/")).getJSONArray("products");
        String first = products.getString(0);
        assertEquals(products.length(), picker.getAdapter().getItemCount());
        // Measured and laid out so the RecyclerView creates its children; before that,
        // getChildAt(0) has nothing to return.
        picker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 1080, 200);
        picker.getChildAt(0).findViewById(R.id.earring_thumbnail).performClick();
        Object fragment = screen.getSupportFragmentManager().findFragmentById(R.id.session_container);
        // The picked product is stored in the session fragment's private earringPath field.
        assertEquals(first, ReflectionHelpers.getField(fragment, "earringPath"));

        // The left earring is placed first; confirm moves on to the right one (dragging it needs the GL session).
        assertEquals(screen.getString(R.string.position_left_earring), text(screen, R.id.after_capture_complete_top_text));
        screen.findViewById(R.id.confirm_placement).performClick();
        assertEquals(screen.getString(R.string.position_right_earring), text(screen, R.id.after_capture_complete_top_text));
        // After the first confirm the confirm row is hidden until the right earring can be placed.
        assertEquals(View.GONE, screen.findViewById(R.id.confirm_button_layout).getVisibility());

        // The second confirm needs the card set, built once the GL session has loaded; its upload is sent so.
        WebSessionMatrices matrices = new WebSessionMatrices();
        matrices.leftNames.add(first);
        // A 4 x 4 identity matrix written as 16 comma-separated numbers.
        matrices.leftTransforms.add("1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1");
        final List<Response> answers = new ArrayList<>();
        // Sent straight through the upload handler; success records the response and failure
        // rethrows the RetrofitError.
        new RetrofitCSSHandler().handler.uploadCSS(matrices, "placed", new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                answers.add(response);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        // Polls until success has been called.
        TestHost.waitFor("placement upload", () -> !answers.isEmpty());
        // The server keeps the upload as sessionData.json under the session's id, and both the
        // name and the transform must come back unchanged.
        JSONObject stored = new JSONObject(get(server, "/sessions/placed/sessionData.json"));
        assertEquals(first, stored.getJSONArray("leftNames").getString(0));
        assertEquals(matrices.leftTransforms.get(0), stored.getJSONArray("leftTransforms").getString(0));
    }

    @Test
    public void leavingThePlacementStartsOverShopsOrCloses() throws Exception {
        TestHost.server();
        // Each button gets its own session id, so one pass's deletion cannot affect another.
        for (int button : new int[]{R.id.start_over, R.id.shop_button, R.id.after_capture_close_button}) {
            SessionActivity screen = sessionScreen("leave" + button);
            File folder = new File(sessions.getSessionById(app, "leave" + button).folderPath);
            screen.findViewById(button).performClick();
            assertTrue(screen.isFinishing());
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (button == R.id.start_over) {
                // Start over deletes the look and reopens capture with an empty prev.
                assertFalse(folder.exists());
                assertEquals(NewCapture.class.getName(), next.getComponent().getClassName());
                assertEquals("", next.getStringExtra("prev"));
            } else if (button == R.id.shop_button) {
                // Shop opens the listing filtered to try-on products and leaves this session
                // selected.
                assertTrue("the look is kept to shop with", folder.exists());
                assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("true", ((java.util.Map<?, ?>) next.getBundleExtra("listingDetail").getSerializable("options")).get("only_vto"));
                assertEquals("leave" + button, selected());
            } else {
                // Close deletes the look and opens nothing.
                assertFalse(folder.exists());
                assertNull(next);
            }
        }
    }

    private GridView myLooks(ProductActivity host) {
        // Added to the back stack, so picking a look can pop back to what was under it.
        host.getFragmentManager().beginTransaction().add(R.id.container, new ExistingCaptureFragment()).addToBackStack(null).commit();
        // Runs the commit now, so the grid exists when it is looked up.
        host.getFragmentManager().executePendingTransactions();
        return (GridView) host.findViewById(R.id.existing_capture_grid);
    }

    private static int position(CapturePreviewGridAdapter adapter, String id) {
        // Positions 0 and 1 are the new-look and how-to tiles, so session i sits at position i +
        // 2: with 4 items, sessions are at 2 and 3. Returns -1 for an unknown id.
        for (int i = 0; i < adapter.getCount() - 2; i++) {
            if (((com.pridalia.vto.model.VTOSession) adapter.getItem(i)).sessionId.equals(id)) return i + 2;
        }
        return -1;
    }

    @Test
    public void myLooksSelectsAndDeletesSavedSessions() throws Exception {
        TestHost.server();
        sessions.initializeWithSession(app, app.getAssets(), "default_capture", "mine");
        ProductActivity host = Robolectric.buildActivity(ProductActivity.class).setup().get();
        GridView grid = myLooks(host);
        CapturePreviewGridAdapter adapter = (CapturePreviewGridAdapter) grid.getAdapter();
        // Two fixed tiles plus two sessions.
        assertEquals("new look, how-to, the sample and mine", 4, adapter.getCount());
        View sample = adapter.getView(position(adapter, "default_capture"), null, grid);
        // The sample has no delete button and shows its sample label.
        assertEquals(View.GONE, sample.findViewById(R.id.delete_button).getVisibility());
        assertEquals(View.VISIBLE, sample.findViewById(R.id.bottom_layout_sample).getVisibility());
        // The sample's tile is passed back as the view to reuse, so the label has to be hidden
        // again for an ordinary session.
        View reused = adapter.getView(position(adapter, "mine"), sample, grid);
        assertEquals("a reused tile loses the sample label", View.GONE, reused.findViewById(R.id.bottom_layout_sample).getVisibility());

        // Picking a look selects it and pops the fragment.
        adapter.getView(position(adapter, "mine"), null, grid).findViewById(R.id.capture_preview).performClick();
        assertEquals("mine", selected());
        host.getFragmentManager().executePendingTransactions();
        assertNull("back to the detail", host.getFragmentManager().findFragmentById(R.id.container));

        // Reopened, because the selection closed my looks.
        grid = myLooks(host);
        adapter = (CapturePreviewGridAdapter) grid.getAdapter();
        adapter.getView(position(adapter, "mine"), null, grid).findViewById(R.id.delete_button).performClick();
        assertFalse(new File(VTOSessionManager.getSessionRoot(app), "mine").exists());
        // The tile disappears from the adapter at once, and the selection falls back to the
        // sample.
        assertEquals(3, adapter.getCount());
        assertEquals("the selection falls back to the sample", "default_capture", selected());
        assertEquals("While we delete your look....", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void myLooksNewLookAndHowTo() throws Exception {
        TestHost.server();
        ProductActivity host = Robolectric.buildActivity(ProductActivity.class).setup().get();
        GridView grid = myLooks(host);
        CapturePreviewGridAdapter adapter = (CapturePreviewGridAdapter) grid.getAdapter();
        // Position 1 is the how-to tile; it opens the tour with the my-looks flag set.
        adapter.getView(1, null, grid).findViewById(R.id.new_capture).performClick();
        Intent howTo = shadowOf(host).getNextStartedActivity();
        assertEquals(AppTourActivity.class.getName(), howTo.getComponent().getClassName());
        assertTrue(howTo.getBundleExtra("existingCaptureHowToHelpBundle").getBoolean("existingCaptureHowToHelpBoolean"));

        // Position 0 is the new-look tile; with no permissions granted, it asks with code 11.
        adapter.getView(0, null, grid).findViewById(R.id.new_capture).performClick();
        assertEquals(11, shadowOf(host).getNextStartedActivityForResult().requestCode);
        // Cleared, so the assertNull after the denial sees only what the result itself starts.
        shadowOf(host).clearNextStartedActivities();
        ExistingCaptureFragment fragment = (ExistingCaptureFragment) host.getFragmentManager().findFragmentById(R.id.container);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both denied: the toast is shown and nothing is started.
        fragment.onRequestPermissionsResult(11, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please provide permission to proceed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        fragment.onRequestPermissionsResult(11, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent newLook = shadowOf(host).getNextStartedActivity();
        assertEquals(NewCapture.class.getName(), newLook.getComponent().getClassName());
        // Once both are granted, capture opens and is told it came from my looks.
        assertEquals("existingCapture", newLook.getStringExtra("prev"));
    }
}
