package com.pridalia.vto.opengl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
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
        assertEquals(50, hidden.getPriority());
        assertEquals(100, shown.getPriority());
        assertTrue(shown.compareTo(hidden) < 0);
    }

    @Test
    public void cardSetOfACatalogueEarringAsksTheStandInForItsModelAndCards() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.port());
        // the card angles follow the head poses of the current session (VTOGLSession.loadSession, which
        // needs no GL; the rest of its loader waits for an EGL context that Robolectric cannot make)
        VTOGLSession session = new VTOGLSession();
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
        assertSame(model, VTO3DGlasses.dequeueSharedGlasses("E1001", "E1001", 1).getModel());
        long end = System.currentTimeMillis() + 15000;
        while (!(server.requests().contains("GET /products/E1001/model.json")
                && server.requests().stream().anyMatch(r -> r.matches("GET /products/E1001/cropped_\\d{3}\\.png")))) {
            assertTrue("model.json and a card of E1001 asked for: " + server.requests(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
