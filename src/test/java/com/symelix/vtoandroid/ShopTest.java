/*
 * Drives the product screens against the server obtained from TestHost: the listing grid and its
 * next page, the detail page, the variant chooser, similar products, image zoom, and what happens
 * when the sku is unknown, the network is down or a request fails. Most tests start
 * ProductActivity through listing(), which waits until the grid has cells, and then reach the
 * detail fragment with tap() and detail(). Each activity controller is kept in started and closed
 * after the test, and the saved API.restAdapter is put back. Heard records the error strings
 * posted on the shared bus and any event that had no subscriber.
 */
package com.symelix.vtoandroid;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.DownloadRetailAppActivity;
import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Activity.ProductZoomImageActivity;
import com.symelix.vtoandroid.Fragments.NewSizeVariantPageFragment;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;
import com.symelix.vtoandroid.Service.LoadMoreProductService;
import com.symelix.vtoandroid.Service.VariantDataService;
import com.symelix.vtoandroid.Utils.API;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in shop: listing, detail, variants, similar products, zoom; their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Controllers of the activities started by a test; close() takes each of them through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** The error strings the services post, and the events no one was registered for. */
    public static class Heard {
        final List<Object> events = new ArrayList<>();

        /**
         * Records each String posted on the bus; the services post their errors as strings.
         */
        @Subscribe
        public void error(String e) { events.add(e); }
        /**
         * Otto posts a DeadEvent when an event has no subscriber; recording the wrapped event lets
         * a test see data that arrived while the page was not listening.
         */
        @Subscribe
        public void unheard(DeadEvent e) { events.add(e.event); }
    }

    private final Bus bus = BusProvider.getInstance().getBus();
    private final Heard heard = new Heard();
    /**
     * Saved before failuresWithoutAMessageStillPostTheirError replaces it, and restored in
     * close().
     */
    private final RestAdapter restAdapter = API.restAdapter;

    @Before
    public void listen() {
        bus.register(heard);
    }

    @After
    public void close() {
        // Each controller is shut down in lifecycle order before the bus is unregistered.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        bus.unregister(heard);
        API.restAdapter = restAdapter;
    }

    /**
     * Takes options as key, value pairs, for example ("category", "studs") gives {category=studs};
     * an odd count throws when options[i + 1] is read.
     */
    private ProductActivity listing(String... options) throws Exception {
        TestHost.server();
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) map.put(options[i], options[i + 1]);
        Bundle detail = new Bundle();
        detail.putSerializable("options", map);
        detail.putString("screen_title", "Earrings");
        // The options and the screen title travel in the "listingDetail" bundle, the same shape
        // that the category adapter sends.
        ActivityController<ProductActivity> c = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("listingDetail", detail)).setup();
        started.add(c);
        final GridView grid = (GridView) c.get().findViewById(R.id.listing_grid_view);
        // Returns only once the grid has at least one cell, so callers can read or tap cells
        // straight away.
        TestHost.waitFor("the listing", () -> grid.getChildCount() > 0);
        return c.get();
    }

    /**
     * Builds a new cell for the position without a recycled view, so it works for positions that
     * are not on screen.
     */
    private static String cellPrice(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.listing_screen_product_special_price_text_view)).getText().toString();
    }

    /** The stand-in draws a product's images as a disc in its first variant's metal colour. */
    private static final int GOLD = Color.rgb(212, 175, 55);

    private static ImageView cellImage(View cell) {
        return (ImageView) cell.findViewById(R.id.listing_screen_proudct_image_view);
    }

    /**
     * Returns the colour of the centre pixel, or 0 when the image is not a bitmap yet; 0 is fully
     * transparent and can never equal GOLD, whose alpha is 255, so waiting for GOLD keeps polling.
     */
    private static int centre(ImageView image) {
        if (!(image.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Gives the view of the fragment in R.id.container, or null while there is no fragment or it
     * has no view yet.
     */
    private static View top(Activity a) {
        Fragment f = a.getFragmentManager().findFragmentById(R.id.container);
        return f == null ? null : f.getView();
    }

    /**
     * Waits until the top fragment shows the given product name, and calls top() again each time
     * because the fragment can be replaced between checks.
     */
    private static View detail(final Activity a, final String name) throws Exception {
        TestHost.waitFor(name, () -> top(a) != null && top(a).findViewById(R.id.product_detail_name) != null
                && name.equals(text(top(a), R.id.product_detail_name)));
        return top(a);
    }

    private static View tap(ProductActivity a, int position, String name) throws Exception {
        GridView grid = (GridView) a.findViewById(R.id.listing_grid_view);
        // Passes the position as both the position and the id of the click.
        grid.performItemClick(grid.getChildAt(position), position, position);
        return detail(a, name);
    }

    @Test
    public void listingShowsTheHitsOfItsOptionsAndLoadsMoreAtTheEnd() throws Exception {
        // pages are 80 long (the limit LoadMoreProductService keeps): a catalogue of 85 studs and a hoop
        StringBuilder json = new StringBuilder("{\"currency_symbol\":\"R\",\"products\":[");
        // Writes 86 products G0 to G85 priced 1000 + i: G0 to G84 are studs (i < 85) and G85 is a
        // hoop, so a studs listing has 85 hits.
        for (int i = 0; i < 86; i++) {
            json.append(i > 0 ? "," : "").append(String.format("{\"sku\":\"G%d\",\"name\":\"G%d\",\"category\":\"%s\",\"price\":%d}",
                    i, i, i < 85 ? "studs" : "hoops", 1000 + i));
        }
        // Writes the catalogue to a temporary JSON file that is deleted in the finally block.
        File file = Files.write(File.createTempFile("catalog", ".json").toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8)).toFile();
        // The running server is stopped before the property is set, so the server listing()
        // obtains next starts after the custom catalogue is in place.
        TestHost.server().stop();
        System.setProperty("standin.catalog", file.getPath());
        try {
            ProductActivity activity = listing("category", "studs");
            final GridView grid = (GridView) activity.findViewById(R.id.listing_grid_view);
            assertEquals("Earrings", activity.getSupportActionBar().getTitle());
            // The first page holds 80 of the 85 studs.
            assertEquals(80, grid.getCount());
            // The first cell is G0, priced 1000 + 0.
            assertEquals("1000", cellPrice(grid, 0));
            // these products hold no image: the path the cell asks for is not the catalogue's, so it keeps the placeholder
            TestHost.waitFor("the image request", () -> TestHost.server().requests().contains("GET /media/catalog/productnull"));
            // Delivers the outcome of the image request on the main thread before the drawable is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.symelix_300x300, shadowOf(cellImage(grid.getChildAt(0)).getDrawable()).getCreatedFromResId());
            // Selecting position 79, the last cell of the first page, makes the grid load the next
            // page: the remaining 5 studs bring the count to 85, and the hoop is not among them.
            grid.setSelection(79);
            TestHost.waitFor("the next page", () -> grid.getCount() == 85);
            // Position 84 is G84, priced 1000 + 84.
            assertEquals("1084", cellPrice(grid, 84));
        } finally {
            TestHost.server().stop();
            // Cleared in finally, with the server stopped, so a failing assertion cannot leave
            // this catalogue behind for later tests.
            System.clearProperty("standin.catalog");
            file.delete();
        }
    }

    @Test
    public void tapShowsTheDetailAndBuyNowWithoutTheRetailAppOpensItsDownload() throws Exception {
        ProductActivity a = listing("category", "studs");
        ImageView cell = cellImage(((GridView) a.findViewById(R.id.listing_grid_view)).getChildAt(0));
        // The cell's image must have loaded as the gold disc before the product is tapped.
        TestHost.waitFor("the product's image", () -> centre(cell) == GOLD);
        View d = tap(a, 0, "Sol Gold Studs");
        // The grid is hidden while the detail fragment is shown.
        assertEquals(View.GONE, a.findViewById(R.id.listing_grid_view).getVisibility());
        assertEquals("11800", text(d, R.id.product_detail_special_price));
        assertEquals("12500", text(d, R.id.product_detail_original_price));
        assertEquals("\u20b9", text(d, R.id.pd_page_currency));
        assertEquals("10% off on making charges", text(d, R.id.product_detail_coupon_name));
        ExpandableListView sections = (ExpandableListView) d.findViewById(R.id.expandableListViewItemProductDetail);
        // The detail has two expandable sections, and the first starts expanded, since its child
        // row "Width" is the second visible child.
        assertEquals(2, sections.getExpandableListAdapter().getGroupCount());
        assertEquals("Product Details", ((TextView) sections.getChildAt(0).findViewById(R.id.lblListHeader)).getText().toString());
        assertEquals("Width", ((TextView) sections.getChildAt(1).findViewById(R.id.product_info_tv)).getText().toString());
        // Clicking the first group header collapses it, so the second visible child becomes the
        // header of the next section.
        sections.performItemClick(sections.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sections.isGroupExpanded(0));
        assertEquals("Metal Details", ((TextView) sections.getChildAt(1).findViewById(R.id.lblListHeader)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.similar_product_layout).getVisibility());
        // The similar-products strip is visible and holds one product.
        assertEquals(1, ((RecyclerView) d.findViewById(R.id.similar_product_list)).getAdapter().getItemCount());

        // Without the retail app installed, buy now opens the download screen and passes on the
        // sku shown.
        d.findViewById(R.id.product_detail_add2cart_btn).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DownloadRetailAppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("E1001", next.getStringExtra("sku"));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void customizeCascadesTheChipsAndPriceAndApplyReloadsTheChosenSku() throws Exception {
        final ProductActivity a = listing("category", "studs");
        View d = tap(a, 1, "Petal Diamond Studs");
        d.findViewById(R.id.product_detail_size_btn).performClick();
        TestHost.waitFor("the variants", () -> a.getFragmentManager().findFragmentById(R.id.container) instanceof NewSizeVariantPageFragment
                && ((RecyclerView) top(a).findViewById(R.id.size_variant_main_recyclerview)).getChildCount() == 4);
        View v = top(a);
        RecyclerView rows = (RecyclerView) v.findViewById(R.id.size_variant_main_recyclerview);
        assertEquals("Diamond", text(rows.getChildAt(2), R.id.variant_row_heading));
        // Price of the initial variant selection.
        assertEquals("27100", text(v, R.id.variant_page_final_price_textview));
        // the rows are bound again (as on a scroll back), so the cascade must reach the rows on screen
        rows.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView diamonds = (RecyclerView) rows.getChildAt(2).findViewById(R.id.variant_row_recyclerview);
        assertEquals("VS-GH", text(diamonds.getChildAt(1), R.id.variant_item_title));
        // Picks the second diamond option, VS-GH.
        diamonds.getChildAt(1).findViewById(R.id.selected_variant).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // VS-GH comes only in Medium: Small is disabled and the selection moves to Medium
        RecyclerView sizes = (RecyclerView) rows.getChildAt(3).findViewById(R.id.variant_row_recyclerview);
        // The disabled Small chip is drawn at alpha 0.1.
        assertEquals(0.1f, sizes.getChildAt(0).findViewById(R.id.selected_variant).getAlpha(), 0.001);
        // The price follows the new selection, from 27100 up to 39800.
        assertEquals("39800", text(v, R.id.variant_page_final_price_textview));

        // Apply reloads the detail for the chosen sku, which is awaited through its price.
        v.findViewById(R.id.variant_page_apply_button).performClick();
        TestHost.waitFor("the chosen sku", () -> top(a) != null && top(a).findViewById(R.id.product_detail_special_price) != null
                && "39800".equals(text(top(a), R.id.product_detail_special_price)));
    }

    @Test
    public void similarProductOpensItsDetailOnTheBackStack() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProductActivity a = listing("category", "studs");
        View d = tap(a, 0, "Sol Gold Studs");
        ((RecyclerView) d.findViewById(R.id.similar_product_list)).getChildAt(0)
                .findViewById(R.id.listing_screen_product_detail_relative_layout).performClick();
        detail(a, "Petal Diamond Studs");
        // The similar product's detail is pushed on top of the first, so two entries are on the
        // back stack and back returns to the first product.
        assertEquals(2, a.getFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        detail(a, "Sol Gold Studs");
    }

    @Test
    public void imageTapOpensTheZoomAtThatImage() throws Exception {
        ProductActivity a = listing("category", "drops");
        View d = tap(a, 2, "Leaf Drops");
        ViewPager pager = (ViewPager) d.findViewById(R.id.product_detail_viewPager);
        // Moves to the second image without animation; the idle then lets the pager settle.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the second page view; the zoom intent carries its index as the string "1", not as
        // an int.
        pager.getChildAt(1).performClick();
        Intent zoom = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("1", zoom.getStringExtra("position"));

        ActivityController<ProductZoomImageActivity> c = Robolectric.buildActivity(ProductZoomImageActivity.class, zoom).setup();
        started.add(c);
        // The zoom screen's pager is the first child of its content view; it must hold both images
        // and open at index 1.
        ViewPager images = (ViewPager) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(1, images.getCurrentItem());
        ImageView zoomed = (ImageView) images.findViewById(R.id.pinchImage);
        TestHost.waitFor("the zoomed image", () -> centre(zoomed) == GOLD);
    }

    @Test
    public void unknownSkuShowsSomethingWrong() throws Exception {
        TestHost.server();
        // Opens a pd link for a sku the server has no product for.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("caratlanevto://open/pd?sku=X404"));
        ActivityController<ProductActivity> c = Robolectric.buildActivity(ProductActivity.class, link).setup();
        started.add(c);
        TestHost.waitFor("the error", () -> c.get().getString(R.string.something_wrong).equals(ShadowToast.getTextOfLatestToast()));
        // The detail layout stays hidden when the product fails to load.
        assertEquals(View.GONE, top(c.get()).findViewById(R.id.pd_with_vto_main_layout).getVisibility());
    }

    @Test
    public void offlineDetailShowsTheCheckNetworkMessage() throws Exception {
        ProductActivity a = listing("category", "studs");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as disconnected after the listing has loaded, so only the
        // detail request sees the network as down.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        GridView grid = (GridView) a.findViewById(R.id.listing_grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, top(a).findViewById(R.id.pd_with_vto_main_layout).getVisibility());
    }

    @Test
    public void failuresWithoutAMessageStillPostTheirError() throws Exception {
        // Every request through this client fails with an IOException that has no message, so
        // neither call gets an HTTP response.
        API.restAdapter = new RestAdapter.Builder().setEndpoint("http://127.0.0.1/")
                .setClient(request -> { throw new IOException(); }).build();
        new VariantDataService().fetchVariantData("E1002");
        // Both services use API.restAdapter, so both fail and each posts one String.
        new LoadMoreProductService().fetchListingProduct(new HashMap<String, String>());
        TestHost.waitFor("both errors", () -> heard.events.size() == 2);
        // The first posted error is the text "null", produced from the missing message.
        assertEquals("null", heard.events.get(0));
    }

    @Test
    public void variantWaitDialogClosesOnFailureAndOnResume() throws Exception {
        TestHost.server();
        ActivityController<ProductActivity> c = Robolectric.buildActivity(ProductActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("caratlanevto://open/pd?sku=E1002"))).setup();
        started.add(c);
        View customize = detail(c.get(), "Petal Diamond Studs").findViewById(R.id.product_detail_size_btn);
        // The detail is already loaded; with the server stopped, the variant request started by
        // the tap must fail.
        TestHost.server().stop();
        customize.performClick();
        // The wait dialog opened by the tap is captured before the failure arrives.
        Dialog wait = ShadowDialog.getLatestDialog();
        TestHost.waitFor("the failure", () -> heard.events.stream().anyMatch(e -> e instanceof String));
        assertFalse("closed on failure", wait.isShowing());

        // the variants arrive while the page is paused, so the page never hears them
        TestHost.server();
        customize.performClick();
        // Pausing right after the tap means the variants arrive with no subscriber, and Heard
        // records them through DeadEvent.
        c.pause();
        TestHost.waitFor("the variants", () -> heard.events.get(heard.events.size() - 1) instanceof VariantDataModel);
        c.resume();
        // Resuming must close the wait dialog even though the variants were never handled.
        assertFalse("closed on resume", ShadowDialog.getLatestDialog().isShowing());
    }
}
