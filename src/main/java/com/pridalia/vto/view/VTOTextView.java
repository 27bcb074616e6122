/*
 * TextView that applies a named font through TypefaceUtil. When inflated from XML, the name comes
 * from the styleable typeface attribute. A light sans-serif name is used when that attribute is
 * missing or empty. The one-argument constructor applies no font until loadTypeface is called.
 */
package com.pridalia.vto.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pridalia.vto.util.TypefaceUtil;

import io.binocular.capturelibrary.R;

public class VTOTextView extends TextView {

    public VTOTextView(Context context) {
        super(context);
    }

    public VTOTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTypeface(context, attrs);
    }

    public VTOTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTypeface(context, attrs);
    }

    private void loadTypeface(Context context, AttributeSet attrs) {
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.VTOTextView);
            String typefaceName = styledAttrs.getString(R.styleable.VTOTextView_typeface);
            loadTypeface(context, typefaceName);
            styledAttrs.recycle();
        }
    }

    public boolean loadTypeface(Context context, String typefaceName) {
        // When TypefaceUtil returns null, this returns false and leaves the current typeface in
        // place.
        Typeface typeface = TypefaceUtil.loadTypeface(context, TextUtils.isEmpty(typefaceName) ? "vto_font_lightSansSerif" : typefaceName);
        if (typeface != null) {
            setTypeface(typeface);
            return true;
        }
        return false;
    }
}
