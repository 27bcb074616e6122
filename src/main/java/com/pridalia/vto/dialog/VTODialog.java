package com.pridalia.vto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A short notice with a title and a subtitle. It has no button, so it dismisses itself when
 * tapped or after DISPLAY_DURATION_MS, which lets callers keep it from being cancelled.
 */
public class VTODialog extends Dialog {

    private static final long DISPLAY_DURATION_MS = 2500;

    private final LinearLayout mContent;
    private final TextView mTitle;
    private final TextView mSubtitle;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public VTODialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mSubtitle = new TextView(context);
        mSubtitle.setGravity(Gravity.CENTER);
        mSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mContent.addView(mTitle);
        mContent.addView(mSubtitle);
        mContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(mContent);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
    }

    @Override
    public void show() {
        super.show();
        mContent.removeCallbacks(mDismissRunnable);
        mContent.postDelayed(mDismissRunnable, DISPLAY_DURATION_MS);
    }
}
