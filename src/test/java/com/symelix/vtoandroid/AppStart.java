/*
 * Walks the app the way a user would: launcher, then the "Browse all" listing, then the first
 * product's detail. Each screen's visible text is printed to standard output and the screen is
 * saved as a PNG. Native graphics mode makes View.draw produce real pixels. TestHost.server()
 * starts first so the listing and the detail have a server to load from, and TestHost.waitFor
 * polls until each screen's data has arrived. Every screen is laid out at 1080 x 1920 before it is
 * drawn.
 */
package com.symelix.vtoandroid;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Activity.SymelixAppFirstPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in server, then the app as Robolectric hosts it: the launcher,
 * "Browse all"'s listing and the first product's detail, each printed and saved as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.server();
        SymelixAppFirstPage first = Robolectric.buildActivity(SymelixAppFirstPage.class).setup().get();
        show(first, "start-screen");

        first.findViewById(R.id.firstpagebutton2).performClick();
        // The click only records the intent, so the listing is built from that recorded intent
        // here.
        ProductActivity listing = Robolectric.buildActivity(ProductActivity.class,
                org.robolectric.Shadows.shadowOf(first).getNextStartedActivity()).setup().get();
        final GridView grid = (GridView) listing.findViewById(R.id.listing_grid_view);
        // The grid fills once the listing arrives from the server; waiting for a first child
        // ensures the screenshot is not empty.
        TestHost.waitFor("the listing", () -> grid.getChildCount() > 0);
        show(listing, "listing-screen");

        // Clicks the first tile at position 0, with id 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestHost.waitFor("the detail", () -> {
            // The fragment, its view and the name text can each still be missing while the detail
            // loads, so each is checked before the text length.
            Fragment detail = listing.getFragmentManager().findFragmentById(R.id.container);
            View name = detail == null || detail.getView() == null ? null : detail.getView().findViewById(R.id.product_detail_name);
            return name != null && ((TextView) name).getText().length() > 0;
        });
        // a product with try-on opens on the try-on view, which only a device's GL draws: show its images
        final View detail = listing.getFragmentManager().findFragmentById(R.id.container).getView();
        // Switches the detail from the try-on view to the product images.
        detail.findViewById(R.id.product_image_button).performClick();
        final ViewPager images = (ViewPager) detail.findViewById(R.id.product_detail_viewPager);
        // the pager makes its pages when it is laid out, at the size the screenshot has
        TestHost.waitFor("the detail's images", () -> {
            // Layout is repeated on every poll, because the pager only creates pages during
            // layout.
            layout(listing.getWindow().getDecorView());
            return images.getChildCount() > 0
                    && ((ImageView) images.getChildAt(0).findViewById(R.id.imgDisplay)).getDrawable() instanceof BitmapDrawable
                    && ((View) images.getParent()).getTranslationX() == 0 && ((View) images.getParent()).getAlpha() == 1;
        });
        show(listing, "detail-screen");
    }

    private static void show(Activity activity, String name) throws Exception {
        // The whole window from the decor view, so the toolbar and the fragments are included.
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        layout(root);
        // ARGB_8888 at the same 1080 x 1920 the layout uses, so the drawing fills the bitmap
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run.
        File png = new File("target/" + name + ".png");
        // Creates target/ if it is missing, otherwise opening the stream fails.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void layout(View root) {
        // Exact specs force this size whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void print(View view) {
        // Skips a whole subtree that is invisible or gone, not just the view itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Prints only text views with text, depth first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
