/*
 * Builds a dialog entirely in code: a vertical layout with 24dp padding holds a bold centred
 * title, a centred subtitle and a button that dismisses the dialog. Everything is created in the
 * constructor, so the setters work at any time after construction. The layout and button are
 * protected so subclasses can restyle, hide or extend them.
 */
package com.pridalia.vto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message with a title, a subtitle and one button that closes it.
 */
public class ActionDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mSubtitle;
    protected final LinearLayout mContent;
    protected final Button mButton;

    public ActionDialog(Context context) {
        super(context);
        // The title feature has to be removed before setContentView adds content, or Android
        // throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Converts 24dp to pixels for the current screen; for example, density 2.0 gives 48 px on
        // every side.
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
        mButton = new Button(context);
        // The platform's localized OK label is used until setButtonText replaces it.
        mButton.setText(android.R.string.ok);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's only action is closing the dialog.
                dismiss();
            }
        });
        mContent.addView(mTitle);
        mContent.addView(mSubtitle);
        mContent.addView(mButton);
        setContentView(mContent);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
    }

    public void setButtonText(String text) {
        mButton.setText(text);
    }
}
