package com.pridalia.vto.opengl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Textures load in priority order; the card sets and glasses pass visibility first, then priority. */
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
}
