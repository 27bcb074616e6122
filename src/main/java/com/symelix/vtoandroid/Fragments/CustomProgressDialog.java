/*
 * Replaces the progress dialog's content with a custom layout that shows the given text and a
 * logo, and starts a resource animation on the logo each time the dialog is shown.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelix.vtoandroid.R;

public class CustomProgressDialog extends ProgressDialog{
    String displayText;
    ImageView symelixLogo;
    Context context;

    Animation rotateAnimation;

    /**
     * The context is kept so onCreate can load the animation.
     */
    public CustomProgressDialog(Context context, String displayText){
        super(context);
        this.context = context;
        this.displayText = displayText;
    }

    /** Called when the dialog is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_dialog_layout);
        TextView displayTextView =(TextView) findViewById(R.id.custom_progress_dialog_text);
        displayTextView.setText(this.displayText);

        symelixLogo=(ImageView) findViewById(R.id.symelix_logo);
        this.rotateAnimation= AnimationUtils.loadAnimation(context, R.anim.my_custom_drawable_background);
        // Fill-after keeps the final transform of the animation on the logo once it ends.
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first show, which assigns the logo and the animation;
        // starting the animation before that would hit null fields.
        super.show();
        symelixLogo.startAnimation(rotateAnimation);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
