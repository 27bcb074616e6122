package com.pridalia.vto.dialog;

import android.content.Context;
import android.view.View;

/**
 * A short notice with a title and a subtitle. It has no button, so it dismisses itself when
 * tapped or after DISPLAY_DURATION_MS, which lets callers keep it from being cancelled.
 */
public class VTODialog extends ActionDialog {

    private static final long DISPLAY_DURATION_MS = 2500;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public VTODialog(Context context) {
        super(context);
        mButton.setVisibility(View.GONE);
        // With the button gone, a tap anywhere on the content closes the notice.
        mContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Removed first so showing it again restarts the timer rather than queueing a second
        // dismissal.
        mContent.removeCallbacks(mDismissRunnable);
        mContent.postDelayed(mDismissRunnable, DISPLAY_DURATION_MS);
    }
}
