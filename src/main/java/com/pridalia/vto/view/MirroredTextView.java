/*
 * Draws the text flipped left to right once mirrorText has been called. The flag is never cleared.
 */
package com.pridalia.vto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class MirroredTextView extends VTOTextView {
    private boolean mirrored = false;

    public MirroredTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call to mirror all the text in this view
     */
    public void mirrorText() {
        mirrored = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mirrored) {
            // Shifting the origin by the width before scaling keeps the flipped text inside the
            // view; scaling alone would draw it at negative x.
            canvas.translate(this.getWidth(), 0);
            canvas.scale(-1, 1);
        }
        super.onDraw(canvas);
    }
}
