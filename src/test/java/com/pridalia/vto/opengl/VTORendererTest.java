/*
 * Tests for VTORenderer and VTOGLSession that run with no EGL context. The load helper calls the
 * session's private loading steps by reflection, then marks the session loaded. Cards and
 * SessionView are subclasses whose card readiness and surface calls the test decides, and
 * SessionView records whether each pass was fast or full. Render work is posted to the renderer's
 * render handler, and the test waits with shadowOf(looper).idle() until it has run. Tests share
 * VTORenderer.sharedRenderer(), VTOGLSession.getCurrentVTOGLSession(), the VTOSessionManager
 * singleton and static VTOTextureView fields, so each test sets the statics it relies on before
 * using them.
 */
package com.pridalia.vto.opengl;

import android.app.Application;
import android.os.Handler;
import android.view.MotionEvent;

import com.pridalia.vto.manager.VTOSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rendering without a GPU: Robolectric's stand-ins answer the GL calls, but it cannot make an EGL context, so the
 * session's loader (which waits for one) is run here step by step, and the session view stands in for its
 * EGL surface.
 */
@RunWith(RobolectricTestRunner.class)
public class VTORendererTest {

    /** The default capture as the app copies it, loaded by VTOGLSession.run's own steps on this thread. */
    private static VTOGLSession load(VTOGLSession session) throws Exception {
        // Each name is a private no-argument method, invoked in array order; an exception thrown
        // inside any step reaches the test as an InvocationTargetException and fails it.
        for (String step : new String[]{"loadSessionFrames", "loadSession", "loadVBO", "createProjectionMatrix", "loadProgram", "createDepthMaps"}) {
            Method m = VTOGLSession.class.getDeclaredMethod(step);
            m.setAccessible(true);
            m.invoke(session);
        }
        // The steps alone do not set this flag here, so it is set directly, and code that checks
        // it treats the session as ready.
        Field loaded = VTOGLSession.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(session, true);
        return session;
    }

    /**
     * Unpacks the bundled "default_capture" assets as a session under the given id and returns
     * that session's folder; each test passes a different id.
     */
    private static String defaultCapture(String id) {
        Application app = RuntimeEnvironment.getApplication();
        VTOSessionManager.getInstance().initializeWithSession(app, app.getAssets(), "default_capture", id);
        return VTOSessionManager.getInstance().getSessionById(app, id).folderPath;
    }

    /**
     * Bounds are inclusive on all three axes, so two equal boxes count as inside each other.
     */
    private static boolean inside(RDBox in, RDBox out) {
        return in.min.x >= out.min.x && in.min.y >= out.min.y && in.min.z >= out.min.z
                && in.max.x <= out.max.x && in.max.y <= out.max.y && in.max.z <= out.max.z;
    }

    /** A touch of one pointer per x, with ids from 0, all at y 100. */
    private static MotionEvent touch(int action, float... xs) {
        // Pointer ids match the array index, so pointer i keeps the same id across the events a
        // test builds.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Down and event times are 0, precisions are 1, and meta, button, device, edge, source and
        // flags are all 0; only the action, the pointers and their coordinates vary.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Earring cards whose loading the test decides; their textures stay empty. */
    private static class Cards extends VTOCardSet {
        /**
         * Written by the test thread and read through ready() on the render thread, so it is
         * volatile and a change is seen by the next pass.
         */
        volatile boolean loaded;

        @Override
        public boolean ready() {
            return loaded;
        }

        @Override
        public float getRightProductAngle(int index) {
            return 0;
        }

        @Override
        public float getLeftProductAngle(int index) {
            return 0;
        }
    }

    /** The session view with its EGL surface left out; it notes whether each pass was fast or full. */
    private static class SessionView extends VTOTextureView {
        /**
         * Appended on the render thread while the test thread reads it, hence a copy-on-write
         * list.
         */
        final List<String> passes = new CopyOnWriteArrayList<>();

        SessionView() {
            super(RuntimeEnvironment.getApplication(), null);
        }

        /**
         * Reports success with no EGL surface behind it, so the renderer goes on to draw instead
         * of stopping the pass.
         */
        @Override
        public boolean makeCurrent(boolean frameStart) {
            return true;
        }

        @Override
        public boolean presentSurface() {
            return true;
        }

        @Override
        public void sceneRendered(VTORenderer renderer, Boolean renderedGlasses) {
            // The view's own handling runs first, and then renderer.fastRender is read as it stood
            // at the end of this pass.
            super.sceneRendered(renderer, renderedGlasses);
            passes.add(renderer.fastRender ? "fast" : "full");
        }
    }

    @Test
    public void headMeshLoadsWithConsistentCountsAndBoxes() throws Exception {
        VTOGLSession session = new VTOGLSession();
        // The session is built directly instead of through setSessionPath, so its folder is set on
        // the private field.
        Field path = VTOGLSession.class.getDeclaredField("mPath");
        path.setAccessible(true);
        path.set(session, defaultCapture("mesh"));
        load(session);
        // Indices come in triangles, so the count must be a positive multiple of 3.
        assertTrue(session.mIndexCount > 0 && session.mIndexCount % 3 == 0);
        assertTrue(session.mShadowIndexCount > 0 && session.mShadowIndexCount <= session.mIndexCount);
        // Nesting order checked: the nose box lies within the shadow box, which lies within the
        // mask box.
        assertTrue(inside(session.mNoseBox, session.mShadowBox) && inside(session.mShadowBox, session.mMaskBox));
        assertTrue(session.mMaskBox.max.x > session.mMaskBox.min.x && session.mMaskBox.max.y > session.mMaskBox.min.y);
        // the ear directions come from the mesh's ear vertices: two equal ones would give NaN
        assertFalse(Float.isNaN(session.leftEarRotation(7)) || Float.isNaN(session.rightEarRotation(7)));
    }

    @Test
    public void assetLoadedMessageDrawsAgainInFullAViewDrawnBeforeItsCardsWereReady() throws Exception {
        VTORenderer renderer = new VTOCardRenderer();
        renderer.setSessionPath(defaultCapture("redraw"));
        final VTOGLSession session = load(VTOGLSession.getCurrentVTOGLSession());
        // Posted before the view registers, so the idle below runs sessionLoaded first and then
        // the view's first pass.
        renderer.getRenderHandler().post(() -> renderer.sessionLoaded(session));
        Cards cards = new Cards();
        SessionView view = new SessionView();
        view.mGlasses = cards;
        renderer.registerView(view);
        shadowOf(renderer.getRenderHandler().getLooper()).idle();
        // The cards are not ready yet, so the first pass is expected to be fast only.
        assertEquals(Arrays.asList("fast"), view.passes);

        cards.loaded = true;
        // This is the message an asset sends once it has loaded; with the cards now ready, one
        // more pass is expected, and it must be full.
        RDGLAsset.loadingCompleteHandler.sendEmptyMessage(RDGLAsset.assetLoadCode);
        shadowOf(renderer.getRenderHandler().getLooper()).idle();
        assertEquals(Arrays.asList("fast", "full"), view.passes);
    }

    @Test
    public void zoomedCardViewIsDrawnWhileItsSessionHasOnlyItsFrames() throws Exception {
        VTORenderer renderer = new VTOCardRenderer();
        // Only the frames are loaded below, with no mesh, VBO or program.
        renderer.setSessionPath(defaultCapture("frames"));
        final VTOGLSession session = VTOGLSession.getCurrentVTOGLSession();
        Method frames = VTOGLSession.class.getDeclaredMethod("loadSessionFrames");
        frames.setAccessible(true);
        frames.invoke(session);
        renderer.getRenderHandler().post(() -> renderer.sessionLoaded(session));
        // A static setting that persists into later tests in the same process.
        CardSetRenderView.setShouldAutoCenter(true);
        SessionView view = new SessionView();
        // A zoomed strip; with auto-centering on, the single pass is expected to be full even
        // though the session holds only its frames.
        view.stripZoom = 1.8f;
        renderer.registerView(view);
        shadowOf(renderer.getRenderHandler().getLooper()).idle();
        assertEquals(Arrays.asList("full"), view.passes);
    }

    @Test
    public void gestureRightAfterSetSessionPathActsOnThatSession() throws Exception {
        VTORenderer renderer = new VTOCardRenderer();
        // An empty folder, so no earlier capture file can exist there; the file checked below can
        // only come from this gesture.
        File dir = Files.createTempDirectory("session").toFile();
        renderer.setSessionPath(dir.getPath());
        renderer.onGLGestureStarted(0.5f, 0.5f, VTOTextureView.VTOGesture.PLACE_ANCHOR);
        renderer.onGLMotionDetected(0.01f, 0.01f, VTOTextureView.VTOGesture.ADJUST_ANCHOR);
        // The adjust gesture saved into the folder just set, not into the folder of whatever
        // session was current before.
        assertTrue(new File(dir, "ear_adjustments.json").exists());
    }

    @Test
    public void placingAnAnchorBeforeTheSessionLoadsKeepsItsSavedAdjustments() throws Exception {
        VTORenderer renderer = new VTOCardRenderer();
        String folder = defaultCapture("unloaded");
        File saved = new File(folder, "ear_adjustments.json");
        // Bytes are compared, not parsed, so any rewrite of the file, even with equal values,
        // fails the test.
        byte[] before = Files.readAllBytes(saved.toPath());
        renderer.setSessionPath(folder);
        renderer.onGLGestureStarted(0.5f, 0.5f, VTOTextureView.VTOGesture.PLACE_ANCHOR);
        assertArrayEquals(before, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anchorOnAProfileFrameIsPlacedAndDraggedWithNoLocationListener() throws Exception {
        VTORenderer renderer = new VTOCardRenderer();
        renderer.setSessionPath(defaultCapture("profile"));
        VTOGLSession session = load(VTOGLSession.getCurrentVTOGLSession());
        // Frame 0 is treated as the profile frame here; placed is reset because it is static and
        // may still be true from an earlier test.
        renderer.mIndex = 0;
        VTOTextureView.placed = false;
        renderer.onGLGestureStarted(0.3f, 0.5f, VTOTextureView.VTOGesture.PLACE_ANCHOR);
        assertTrue(VTOTextureView.placed);
        // A 100-unit horizontal drag is expected to move the left ear adjustment to exactly 20.
        renderer.onGLMotionDetected(100, 0, VTOTextureView.VTOGesture.ADJUST_ANCHOR);
        assertEquals(20, session.earAdjustL[0], 0);
    }

    @Test
    public void fingerLandingOrLiftingDuringATwoFingerDragMovesNothingByItself() {
        VTORenderer renderer = VTORenderer.sharedRenderer();
        // The shared renderer is static, so the fade depth and the gesture statics are reset to
        // make the start state known.
        renderer.mFadeDepth = 0;
        VTOTextureView.placingEarrings = false;
        VTOTextureView.currentGesture = null;
        SessionView view = new SessionView();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index goes in the action's index bits (shift 8), so this is the second
        // pointer, index 1, going down.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 320));
        // The baseline is taken after the two-finger drag has begun; only the steps that follow
        // are measured.
        float fade = renderer.getFadeDepth();
        // a third finger lands and moves 3 px, then lifts and the first one moves 3 px: fade steps of 3 / 15
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 2 << 8, 100, 320, 500));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 320, 503));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 2 << 8, 100, 320, 503));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 103, 320));
        // Only the two 3 px moves count: 3 / 15 + 3 / 15 = 0.4. A jump from the third finger
        // landing at 500 or lifting would move the value away from this.
        assertEquals(fade + 6 / 15f, renderer.getFadeDepth(), 1e-6f);
    }

    @Test
    public void surfaceDestroyedWhileTheRenderThreadIsBusyLeavesItTheViewsGlasses() {
        Cards cards = new Cards();
        // The cards are marked as held under owner tag 1, the tag the view is expected to release.
        cards.mOwnerTags.add(1);
        SessionView view = new SessionView();
        view.mGlasses = cards;
        CountDownLatch pass = new CountDownLatch(1);
        Handler render = VTORenderer.sharedRenderer().getRenderHandler();
        // Blocks the render thread on the latch until the test counts down, so a pass is still in
        // progress when the surface goes away.
        render.post(() -> {
            try {
                pass.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Called on the test thread while the render thread is blocked.
        view.onSurfaceTextureDestroyed(null);
        // the pass in progress still has the glasses, and no other view can take them from the pool
        assertTrue(view.mGlasses == cards && cards.mOwnerTags.contains(1));
        pass.countDown();
        // After the blocker ends, idle runs the work the destroy call queued behind it.
        shadowOf(render.getLooper()).idle();
        // The view gives up the glasses and the cards lose owner tag 1 only once the busy pass has
        // finished.
        assertTrue(view.mGlasses == null && !cards.mOwnerTags.contains(1));
    }
}
