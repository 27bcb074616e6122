/*
 * Shows a paged product grid whose data comes from two services and arrives back as Otto events
 * while the activity is resumed. onCreate builds the request options from a deep link or from the
 * listingDetail bundle, adds a limit and fires the first page; scrolling to the end of the grid
 * asks for the next page. onProductsLoaded resets the list and onMoreProductsLoaded appends to it,
 * both through addPage, which sets the loading and allLoaded flags that gate further requests.
 * Product taps and product links put the detail fragment in R.id.container, and a back stack
 * listener hides the grid while it is there.
 */
package com.symelix.vtoandroid.Activity;

import android.app.FragmentManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ButteryProgressBar.ButteryProgressBar;

import com.symelix.vtoandroid.Events.LoadMoreProductEvent;
import com.symelix.vtoandroid.Events.LoadProductEvent;
import com.symelix.vtoandroid.Fragments.NewProductDetailFragmentWithVTO;
import com.symelix.vtoandroid.Models.ProductListingModel.ProductItemModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Service.ListingProductService;
import com.symelix.vtoandroid.Service.LoadMoreProductService;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Product listing grid; a tapped product (or a deep link's sku) opens NewProductDetailFragmentWithVTO
 * in R.id.container. ActionBarActivity so the detail fragment's options menu has an action bar.
 */
public class ProductActivity extends ActionBarActivity {

    // Shared with the detail fragment and the similar products adapter.
    public static View progressBar;

    Bus bus;
    Bundle listingDetail;
    /**
     * Query parameters sent with every listing request; the link or listingDetail fills it once,
     * then page and limit are overwritten in place.
     */
    HashMap<String, String> options = new HashMap<>();
    /**
     * Every product received so far, in arrival order; the adapter and the tap handler index this
     * list directly.
     */
    List<ProductItemModel> products = new ArrayList<>();
    String currencySymbol = "";
    GridView gridView;
    ListingAdapter adapter;
    /**
     * The last page received; the next request asks for page + 1.
     */
    int page = 1;
    /**
     * loading blocks a second request while one is pending; allLoaded stops requests once the
     * server has nothing more.
     */
    boolean loading, allLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        progressBar = ButteryProgressBar.getInstance(this);
        bus = BusProvider.getInstance().getBus();

        gridView = (GridView) findViewById(R.id.listing_grid_view);
        adapter = new ListingAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps straight into products, because the adapter serves cells from the
                // same list.
                ProductItemModel item = products.get(position);
                // The third argument is the try-on flag that a product link reads from vto_open; a
                // tap from the grid always passes false.
                getFragmentManager().beginTransaction().replace(R.id.container,
                        NewProductDetailFragmentWithVTO.newInstance(item.sku, item.vto_path, false, -1, listingDetail))
                        .addToBackStack(null).commit();
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // The end of the grid asks for the next page.
                if (total > 0 && first + visible >= total && !loading && !allLoaded) {
                    // Set before sending, so further scroll callbacks in the same gesture send no
                    // duplicate request; addPage clears it.
                    loading = true;
                    // page itself is not advanced here: with page 1 loaded this asks for 2, and
                    // page becomes 2 only when onMoreProductsLoaded runs.
                    options.put("page", String.valueOf(page + 1));
                    new LoadMoreProductService().fetchListingProduct(options);
                }
            }
        });
        // The grid shows only while no fragment is in the container.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs after each push or pop, so popping the last detail fragment shows the grid
                // again.
                gridView.setVisibility(getFragmentManager().findFragmentById(R.id.container) == null ? View.VISIBLE : View.GONE);
            }
        });

        Uri uri = getIntent().getData();
        // Read in both branches, because grid taps forward it to the detail fragment even when the
        // listing came from a link.
        listingDetail = getIntent().getBundleExtra("listingDetail");
        if (uri != null) {
            // Lowercased, so PD and OpenPageWithSku match as well.
            String path = uri.getLastPathSegment().toLowerCase();
            String sku = uri.getQueryParameter("sku");
            if (sku != null && (path.equals("pd") || path.equals("openpagewithsku"))) {
                // A product link opens its detail directly, with no listing beneath it.
                gridView.setVisibility(View.GONE);
                // Added, not replaced, and with no back stack entry, so back finishes the activity
                // straight away.
                getFragmentManager().beginTransaction().add(R.id.container,
                        NewProductDetailFragmentWithVTO.newInstance(sku, uri.getQueryParameter("vto_path"),
                                "true".equals(uri.getQueryParameter("vto_open")), -1,
                                getIntent().getBundleExtra("options_bundle"))).commit();
                // Returning skips the listing request and its setup, so no grid data is fetched
                // for a product link.
                return;
            }
            // Any other link's query becomes listing options, e.g. ?category=rings gives
            // {category=rings} before limit is added.
            for (String name : uri.getQueryParameterNames()) {
                options.put(name, uri.getQueryParameter(name));
            }
        } else if (listingDetail != null) {
            if (listingDetail.getSerializable("options") != null) {
                // The bundle's entries are copied, so the later page and limit puts leave the
                // caller's map unchanged.
                options.putAll((HashMap<String, String>) listingDetail.getSerializable("options"));
            }
            if (listingDetail.getString("screen_title") != null) {
                getSupportActionBar().setTitle(listingDetail.getString("screen_title"));
            }
        }
        // Pages of 80, the limit LoadMoreProductService keeps.
        options.put("limit", "80");
        // Starts true so that no scroll-triggered request races the first page.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        new ListingProductService().fetchListingProduct(options);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The detail fragment shows the items it needs.
        getMenuInflater().inflate(R.menu.menu_product, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // FragmentActivity pops only support fragments; the ones in R.id.container are framework ones.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration follows resume and pause, so the bus keeps no reference to a paused
        // activity and events posted meanwhile are not received here.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onProductsLoaded(LoadProductEvent event) {
        // A fresh first page replaces everything; page goes back to 1, so the next scroll asks for
        // page 2.
        products.clear();
        page = 1;
        addPage(event.productListData.hits, event.productListData.currency_symbol, event.productListData.total);
    }

    @Subscribe
    public void onMoreProductsLoaded(LoadMoreProductEvent event) {
        // Advances only when the page arrives, matching the page + 1 that the scroll listener
        // asked for.
        page++;
        addPage(event.productListData.hits, event.productListData.currency_symbol, event.productListData.total);
    }

    void addPage(List<ProductItemModel> hits, String currency, String total) {
        products.addAll(hits);
        if (currency != null) {
            currencySymbol = currency;
        }
        // Example: with total "170" and pages of 80, the counts are 80, 160, then 170 >= 170 after
        // the third page; an empty page ends paging even without a total, and a total that is not
        // a number throws NumberFormatException.
        allLoaded = hits.isEmpty() || (total != null && products.size() >= Integer.parseInt(total));
        loading = false;
        // Hidden after every page, first or later; it is shown only before the first request.
        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds products to grid cells, reusing convertView; currencySymbol is read at bind time, so a
     * currency from a later page applies to every cell on the next refresh.
     */
    class ListingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(ProductActivity.this).inflate(R.layout.listing_product_content_grid_view_layout, parent, false);
            }
            ProductItemModel item = products.get(position);
            TextView price = (TextView) view.findViewById(R.id.listing_screen_product_special_price_text_view);
            TextView oldPrice = (TextView) view.findViewById(R.id.listing_screen_product_orginal_price_text_view);
            View verticalLine = view.findViewById(R.id.listing_page_vertical_line);
            // The wishlist button is hidden in every listing cell.
            view.findViewById(R.id.add_to_wishlist).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.listing_page_currency)).setText(currencySymbol);
            price.setText(item.final_price);
            // As in the similar products cells: the struck-out old price shows only with a discount.
            boolean discounted = item.price != null && !item.price.equalsIgnoreCase(item.final_price);
            // Example: price "5,000" and final_price "4,500" show both prices with the line; equal
            // strings, compared ignoring case, or a null price hide the old price.
            verticalLine.setVisibility(discounted ? View.VISIBLE : View.GONE);
            oldPrice.setVisibility(discounted ? View.VISIBLE : View.GONE);
            oldPrice.setText(item.price);
            // ORing keeps the other paint flags, and a recycled view that already has the strike
            // bit keeps it unchanged.
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The placeholder and the error image are the same drawable, so a failed load looks
            // like one still loading.
            Picasso.with(ProductActivity.this).load(item.getImage()).placeholder(R.drawable.symelix_300x300)
                    .error(R.drawable.symelix_300x300).into((ImageView) view.findViewById(R.id.listing_screen_proudct_image_view));
            return view;
        }
    }
}
