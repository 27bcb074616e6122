/*
 * Maps style keys to font files in the fonts folder of the assets and loads them as Typeface
 * objects. Each loaded font is cached under its key through a soft reference, so the garbage
 * collector can reclaim it under memory pressure. A key with no mapping falls back to the light
 * sans-serif file.
 */
package com.pridalia.vto.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;

public class TypefaceUtil {
	
	private static final String fontDirectory = "fonts"; 

    public static HashMap<String, String> vtoFonts = new HashMap<String, String>();

	private static final Hashtable<String, SoftReference<Typeface>> fontCache;

    static {
        vtoFonts.put("vto_font_lightSansSerifNav", "roboto_light.ttf");
        vtoFonts.put("vto_font_lightSansSerif", "roboto_light.ttf");
        vtoFonts.put("vto_font_mediumSansSerif", "roboto_regular.ttf");
        vtoFonts.put("vto_font_boldSansSerif", "roboto_regular.ttf");
        vtoFonts.put("vto_font_lightSerif", "museo_slab_100.ttf");
        vtoFonts.put("vto_font_mediumSerif", "museo_slab_300.ttf");
        vtoFonts.put("vto_font_boldSerif", "museo_slab_500.ttf");

        vtoFonts.put("vto_font_roboto", "roboto_light.ttf" );
        vtoFonts.put("vto_font_roboto_strong", "roboto_regular.ttf" );

        fontCache = new Hashtable<String, SoftReference<Typeface>>();
    }

    public static Typeface loadTypeface(final Context context, final String name) {
        // Locking on the cache makes lookup, creation and insertion one step, so two threads
        // asking for the same key create the font once.
        synchronized (fontCache) {
            Typeface tf = null;
            if (fontCache.get(name) != null) {
                final SoftReference<Typeface> fontRef = fontCache.get(name);
                // A cleared soft reference falls through, and the font is recreated and cached
                // again.
                if (fontRef.get() != null) {
                    return fontRef.get();
                }
            }
            String fontFile = vtoFonts.get(name);
            // For an unknown key such as "x", the vto_font_lightSansSerif file is loaded but
            // cached under "x", so later calls for "x" hit the cache.
            if (fontFile == null || fontFile.isEmpty()) {
                fontFile = vtoFonts.get("vto_font_lightSansSerif");
            }
            String font = fontDirectory + File.separator + fontFile;
            tf = Typeface.createFromAsset(context.getAssets(), font);
            fontCache.put(name, new SoftReference<Typeface>(tf));
            return tf;
        }
    }

}
