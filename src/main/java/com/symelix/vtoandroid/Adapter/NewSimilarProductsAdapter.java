/*
 * Fills a horizontal-style grid of similar products taken from a product-detail model, one
 * fixed-size cell per entry with image, current price and, when different, a struck-through old
 * price. A tap stores the cell's position in clickedPosition, then either opens that product at
 * once or asks the fragment to request camera and storage permission. handleMainLytClick reads
 * clickedPosition to log tracking events, prepare a virtual try-on session and replace the current
 * fragment with the tapped product's detail. If that setup throws, the progress bar is hidden
 * again and a dialog offers the app's settings page.
 */
package com.symelix.vtoandroid.Adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symelix.vtoandroid.Activity.ProductActivity;
import com.symelix.vtoandroid.Events.AnalyticsCallForSimilarProductsEvent;
import com.symelix.vtoandroid.Fragments.NewProductDetailFragmentWithVTO;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewSimilarProductsModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.Methods;
import com.crashlytics.android.Crashlytics;
import com.pridalia.vto.manager.VTOSessionManager;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;
import com.pridalia.vto.util.VTOConstants;

/**
 * Adapter for the similar products of a product detail.
 */
public class NewSimilarProductsAdapter extends RecyclerView.Adapter<NewSimilarProductsAdapter.ViewHolder> {

    /**
     * Permission requests go through this fragment, so their result is delivered to the fragment
     * rather than to the activity.
     */
    private final Fragment fragmentContext;
    NewProductDetailModel newProductDetailModel;
    String currencySymbol;
    /**
     * Backing array for getItem and getItemCount; positions are indexes into it.
     */
    NewSimilarProductsModel[] newSimilarProductsModels;
    Activity activity;
    Bus bus;
    Bundle listingPage_bundle;
    /**
     * Written by the tap listener and read by handleMainLytClick; it always holds the position of
     * the latest tap.
     */
    private int clickedPosition;
    String productCategory;

    public NewSimilarProductsAdapter(Activity activity, NewProductDetailModel newProductDetailModel,
                                     Bus bus, Bundle bundle, Fragment fragment) {
        this.fragmentContext = fragment;
        this.activity = activity;
        this.newProductDetailModel = newProductDetailModel;
        this.bus = bus;
        this.newSimilarProductsModels = newProductDetailModel.similar_products;
        this.productCategory = newProductDetailModel.type;
        this.currencySymbol = newProductDetailModel.currency_symbol;
        listingPage_bundle = bundle;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent; the cell's size is set later in onBindViewHolder with fixed
        // dimensions.
        View view = inflater.inflate(R.layout.listing_product_content_grid_view_layout, null);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        NewSimilarProductsModel newSimilarProductsModel = getItem(position);

        // INVISIBLE rather than GONE, so the icon still takes its space and cells keep the same
        // layout as other listing grids.
        viewHolder.wishlistIcon.setVisibility(View.INVISIBLE);
        viewHolder.currency.setText(currencySymbol);

        final ImageView imageView = viewHolder.listingScreenProductImageView;
        // Prices are compared as strings, ignoring case: "999" and "999" show only the final
        // price, while price "1200" and final_price "999" show "999" plus "1200" struck through.
        // Strings that differ only in formatting, such as "999.0" and "999", count as different.
        if (newSimilarProductsModel.price.equalsIgnoreCase(newSimilarProductsModel.final_price)) {
            viewHolder.verticalLine.setVisibility(View.GONE);
            viewHolder.oldPrice.setVisibility(View.GONE);
            viewHolder.listingScreenProductSpecialPriceTextView.setText(newSimilarProductsModel.final_price);
        } else {
            viewHolder.verticalLine.setVisibility(View.VISIBLE);
            viewHolder.oldPrice.setVisibility(View.VISIBLE);
            viewHolder.listingScreenProductSpecialPriceTextView.setText(newSimilarProductsModel.final_price);
            viewHolder.oldPrice.setText(newSimilarProductsModel.price);
            // The strike-through flag is added to the existing flags; it is never removed, but the
            // old price is hidden whenever the two prices match.
            viewHolder.oldPrice.setPaintFlags(viewHolder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The position is stored on the view and read back in the click listener, so the listener
        // uses the position bound to this cell at tap time.
        viewHolder.mainLayout.setTag(position);

        // getDimension returns pixels as a float; the cast truncates the fraction.
        int itemWidth = (int) activity.getResources().getDimension(R.dimen.similar_product_item_width);
        int itemHeight = (int) activity.getResources().getDimension(R.dimen.similar_product_item_height);

        // New RelativeLayout params replace any the layout declared, so the cell is always this
        // fixed width and height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
        viewHolder.mainLayout.setLayoutParams(layoutParams);
        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped position is kept in a field because handleMainLytClick takes no
                // argument. If permission is asked for instead, clickedPosition still holds this position for
                // when the grant arrives, unless another tap changes it first.
                clickedPosition = (int) v.getTag();
                boolean permissionCamera = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                boolean permissionStorage = (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                if (permissionCamera && permissionStorage) {
                    handleMainLytClick();
                } else {
                    // Both permissions are asked for together with request code 11; nothing opens
                    // until a grant arrives and handleMainLytClick is called again with the stored
                    // position.
                    NewSimilarProductsAdapter.this.fragmentContext.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                }

            }
        });

        // The cast assumes the price view sits inside a RelativeLayout; the bottom-align rule pins
        // it to the cell's bottom edge.
        RelativeLayout.LayoutParams priceLayoutParams = (RelativeLayout.LayoutParams) viewHolder.listingScreenProductSpecialPriceTextView.getLayoutParams();
        priceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewHolder.listingScreenProductSpecialPriceTextView.setLayoutParams(priceLayoutParams);


        // The model's image path is appended to the catalog base URL, and the same drawable serves
        // as placeholder and as error image.
        Picasso.with(activity).load(VTOConstants.endpoint("https://cdn.shop.example/media/catalog/product" + newSimilarProductsModel.image)).placeholder(R.drawable.symelix_300x300).error(R.drawable.symelix_300x300).into(imageView);

    }

    /**
     * Uses the position last stored in clickedPosition. Event labels count from one, so clickedPosition 0 is reported as
     * "1 <sku> , <price>".
     */
    public void handleMainLytClick() {
        Methods.setEventTracker(activity, "Product Details", "Similar Items", (clickedPosition+1) + " " + newSimilarProductsModels[clickedPosition].sku + " , " + newSimilarProductsModels[clickedPosition].price);
        String sku = newSimilarProductsModels[clickedPosition].sku;
        // The same sku is passed as two arguments, along with the zero-based position and the
        // product type from the model.
        Methods.setProductClickTracker(activity, activity.getString(R.string.label_similar_products),
                sku, newSimilarProductsModels[clickedPosition].sku, productCategory, clickedPosition, "PD From Similar Products Listing");

        // Shows the activity's shared progress bar before the fragment is swapped in. The new detail
        // hides it; it is hidden here only if an exception is thrown.
        ProductActivity.progressBar.setVisibility(View.VISIBLE);

        try {

            // The try-on session manager is a shared instance, set up with the "default_capture"
            // type before the new detail fragment is created, so that fragment finds a session
            // ready.
            VTOSessionManager sessionManager = VTOSessionManager.getInstance();
            String vto_type_string = "default_capture";
            sessionManager.initializeWithSession(activity, activity.getAssets(), vto_type_string, null);
            sessionManager.availableSessions(activity);

            // The new detail gets the similar product's sku and vto_path and the same listing
            // bundle that this adapter received.
            NewProductDetailFragmentWithVTO productDetailFragmentWithVTO = NewProductDetailFragmentWithVTO.newInstance(sku, newSimilarProductsModels[clickedPosition].vto_path, false, -1, listingPage_bundle);

            // Added to the back stack, so Back returns to the current product's detail.
            activity.getFragmentManager().beginTransaction().replace(R.id.container, productDetailFragmentWithVTO).addToBackStack(null).commit();

            AnalyticsCallForSimilarProductsEvent analyticsCallForSimilarProductsEvent = new AnalyticsCallForSimilarProductsEvent(newSimilarProductsModels[clickedPosition].sku);
            // Posted only after the fragment swap succeeds; an exception earlier in the try skips
            // this event.
            bus.post(analyticsCallForSimilarProductsEvent);

        } catch (Exception e) {
            // Any exception in the setup, not only a storage problem, leads to this dialog.
            Crashlytics.logException(e);
            ProductActivity.progressBar.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Unable to access Storage");
            builder.setMessage("We need this permissions for the virtual try-on feature. Please go to app settings and give the Storage permission or you can still browse without virutal try-on feature");
            // Settings opens this app's own page, where the permission can be granted.
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        }


    }

    @Override
    public int getItemCount() {
        // One cell per entry in similar_products; the count is read from the array each time.
        return newSimilarProductsModels.length;
    }

    private NewSimilarProductsModel getItem(int position) {
        return newSimilarProductsModels[position];
    }


    /**
     * Looks up all child views once per cell so binding only sets text, visibility and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView listingScreenProductImageView;
        public TextView listingScreenProductSpecialPriceTextView, oldPrice;
        public ImageView wishlistIcon;
        public View verticalLine;
        public TextView currency;
        public RelativeLayout mainLayout;


        public ViewHolder(View itemView) {
            super(itemView);
            listingScreenProductImageView = (ImageView) itemView.findViewById(R.id.listing_screen_proudct_image_view);
            listingScreenProductSpecialPriceTextView = (TextView) itemView.findViewById(R.id.listing_screen_product_special_price_text_view);
            verticalLine = itemView.findViewById(R.id.listing_page_vertical_line);
            oldPrice = (TextView) itemView.findViewById(R.id.listing_screen_product_orginal_price_text_view);
            wishlistIcon = (ImageView) itemView.findViewById(R.id.add_to_wishlist);
            currency = (TextView) itemView.findViewById(R.id.listing_page_currency);
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.listing_screen_product_detail_relative_layout);
        }
    }
}
