package com.symelix.vtoandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Fragments.NewProductDetailFragmentWithVTO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/** Jobs 6-10 on the stand-in shop: listing, detail, variants, similar products, zoom; their error paths. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private ProductActivity listing(String... options) throws Exception {
        TestHost.server();
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) map.put(options[i], options[i + 1]);
        Bundle detail = new Bundle();
        detail.putSerializable("options", map);
        detail.putString("screen_title", "Earrings");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("listingDetail", detail);
        ActivityController<ProductActivity> c = Robolectric.buildActivity(ProductActivity.class, intent).setup();
        started.add(c);
        System.out.println("T setup done "+System.currentTimeMillis());
        final GridView grid = (GridView) c.get().findViewById(R.id.listing_grid_view);
        TestHost.waitFor("the listing", () -> grid.getChildCount() > 0);
        return c.get();
    }

    private static String cellPrice(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.listing_screen_product_special_price_text_view)).getText().toString();
    }

    @Test
    public void listingShowsTheHitsOfItsOptionsAndLoadsMoreAtTheEnd() throws Exception {
        // pages are 80 long (the limit LoadMoreProductService keeps): a catalogue of 85 studs and a hoop
        StringBuilder json = new StringBuilder("{\"currency_symbol\":\"R\",\"products\":[");
        for (int i = 0; i < 86; i++) {
            json.append(i > 0 ? "," : "").append(String.format("{\"sku\":\"G%d\",\"name\":\"G%d\",\"category\":\"%s\",\"price\":%d}",
                    i, i, i < 85 ? "studs" : "hoops", 1000 + i));
        }
        File file = File.createTempFile("catalog", ".json");
        Files.write(file.toPath(), json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("T start "+System.currentTimeMillis());
        TestHost.server().stop();
        System.setProperty("standin.catalog", file.getPath());
        try {
            long t0=System.currentTimeMillis();
            ProductActivity activity = listing("category", "studs");
            System.out.println("T listing "+(System.currentTimeMillis()-t0));
            final GridView grid = (GridView) activity.findViewById(R.id.listing_grid_view);
            assertEquals(80, grid.getCount());
            assertEquals("1,000", cellPrice(grid, 0));
            grid.setSelection(79);
            TestHost.waitFor("the next page", () -> grid.getCount() == 85);
            System.out.println("T more "+(System.currentTimeMillis()-t0));
            assertEquals("1,084", cellPrice(grid, 84));
        } finally {
            TestHost.server().stop();
            System.clearProperty("standin.catalog");
            file.delete();
        }
    }
}
