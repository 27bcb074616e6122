package com.pridalia.vto.opengl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridalia.vto.model.VTOSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Textures load in priority order; the card sets and glasses pass visibility first, then priority. A card
 * set fetches its model and cards from the earrings service named by the vto.host setting.
 */
@RunWith(RobolectricTestRunner.class)
public class RDGLTextureTest {

    @Test
    public void visibleTexturesOutrankHiddenOnes() {
        RDGLTexture hidden = new RDGLTexture();
        hidden.updateVisibilityAndPriority(0, 50);
        RDGLTexture shown = new RDGLTexture();
        shown.updateVisibilityAndPriority(1, 0);
        // With visibility 0 the 50 passed is kept; with visibility 1 the priority reads 100 even
        // though 0 was passed.
        assertEquals(50, hidden.getPriority());
        assertEquals(100, shown.getPriority());
        // A negative compareTo sorts the visible texture ahead of the hidden one.
        assertTrue(shown.compareTo(hidden) < 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void streamThatIsNoImageAndDownloadAfterClearingLeaveTheTextureUnloaded() {
        RDGLTexture texture = new RDGLTexture();
        texture.loadStream(new ByteArrayInputStream("no image".getBytes()));
        assertFalse(texture.ready());
        // the path is cleared while its download runs; the finished download is then dropped
        texture.setPath(null);
        texture.onLoadingComplete("http://127.0.0.1/products/E1001/cropped_000.png", null,
                Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));
        assertFalse(texture.ready());
    }

    @Test
    public void failedDownloadsOfAModelAndATextureAreReported() throws Exception {
        StandInServer.start(StandInServer.port());
        AtomicInteger reports = new AtomicInteger();
        // The shared static handler is swapped for a counter and restored in finally, so later
        // tests get the renderer back.
        Handler renderer = RDGLAsset.loadingCompleteHandler;
        RDGLAsset.loadingCompleteHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                reports.incrementAndGet();
                return true;
            }
        };
        try {
            // the stand-in has no such earring and answers 404
            RDGLModel.dequeueSharedModel("E0000", 1);
            new RDGLTexture().setPath("http://127.0.0.1:" + StandInServer.port() + "/products/E0000/cropped_000.png");
            // Both reports must arrive within 15 seconds.
            long end = System.currentTimeMillis() + 15000;
            while (reports.get() < 2) {
                assertTrue("both failures reported, got " + reports.get(), System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            RDGLAsset.loadingCompleteHandler = renderer;
        }
    }

    @Test
    public void qrDetectorUnloadedDuringADetectionLetsItFinish() throws Exception {
        VTOSession session = new VTOSession();
        session.folderPath = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        RDQRDetector detector = new RDQRDetector(RuntimeEnvironment.getApplication(), session);
        // the detection waits for the latch, so unloadGL comes while it runs
        CountDownLatch running = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // One thread and a SynchronousQueue run a single task at a time; beforeExecute holds that
        // task until the latch opens.
        ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                try {
                    running.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // Gets any exception thrown by the detection, and null when it finished normally.
                failure.set(t);
            }
        };
        Field executor = RDQRDetector.class.getDeclaredField("poolExecutor");
        executor.setAccessible(true);
        // The detector's private pool is replaced by the latched one.
        executor.set(detector, worker);
        assertTrue(detector.trackQR(new RDMappedTexture(480, 640, Bitmap.Config.ARGB_8888)));

        Thread unload = new Thread(detector::unloadGL);
        unload.start();
        // Waits until unloadGL has left RUNNABLE, that is, it is blocked, waiting or done, while
        // the detection is still held.
        while (unload.getState() == Thread.State.NEW || unload.getState() == Thread.State.RUNNABLE) {
            Thread.sleep(10);
        }
        running.countDown();
        unload.join(10000);
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        // The detection finished without an exception after the unload.
        assertNull(failure.get());
    }

    @Test
    public void cardSetOfACatalogueEarringAsksTheStandInForItsModelAndCards() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.port());
        // the card angles follow the head poses of the current session (VTOGLSession.loadSession, which
        // needs no GL; the rest of its loader waits for an EGL context that Robolectric cannot make)
        VTOGLSession session = new VTOGLSession();
        // mPath and loadSession are private, so both are reached by reflection.
        Field path = VTOGLSession.class.getDeclaredField("mPath");
        path.setAccessible(true);
        path.set(session, "default_capture");
        Method loadSession = VTOGLSession.class.getDeclaredMethod("loadSession");
        loadSession.setAccessible(true);
        assertTrue((Boolean) loadSession.invoke(session));

        ModelFactory.useCards = true;
        // the shared model first: with no EGL the loader threads that fetched an asset stay blocked, and the
        // card set's fifteen texture pairs would take them all
        RDGLModel model = RDGLModel.dequeueSharedModel("E1001", 1);
        // The glasses reuse the shared model already dequeued for E1001.
        assertSame(model, VTO3DGlasses.dequeueSharedGlasses("E1001", "E1001", 1).getModel());
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds for both model.json and at least one cropped_NNN.png request for
        // E1001.
        while (!(server.requests().contains("GET /products/E1001/model.json")
                && server.requests().stream().anyMatch(r -> r.matches("GET /products/E1001/cropped_\\d{3}\\.png")))) {
            assertTrue("model.json and a card of E1001 asked for: " + server.requests(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
