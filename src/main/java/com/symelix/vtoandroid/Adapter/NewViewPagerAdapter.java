/*
 * Supplies one ViewPager page per image path in the product model's images array. instantiateItem
 * inflates the layout chosen at construction and uses Picasso to load that page's image. It loads
 * into a plain ImageView for the full-screen layout and into a pinch-zoom ImageViewTouch for any
 * other layout. It then adds the page to the pager, and on the full-screen layout it makes a tap
 * open ProductZoomImageActivity at that page. Each page's root view is also its key, which
 * isViewFromObject and destroyItem rely on.
 */
package com.symelix.vtoandroid.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symelix.vtoandroid.Activity.ProductZoomImageActivity;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;
import com.symelix.vtoandroid.R;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.HashMap;
import com.pridalia.vto.util.VTOConstants;

public class NewViewPagerAdapter extends PagerAdapter {

    Activity activity;
    LayoutInflater inflater;
    ViewPager viewPager;
    Bundle receivingCommonData;
    NewProductDetailModel newProductDetailModelReceived;
    String[] images;

    HashMap<String,String> CommonDataForAnalytics;
    SharedPreferences sharedPreferences;
    String authValue;
    /**
     * Layout resource inflated for every page; comparing it with
     * R.layout.product_full_screen_image decides which image view is looked up and whether taps
     * open the zoom screen.
     */
    int designLayout;

    public NewViewPagerAdapter(Activity activity, ViewPager viewPager, Bundle bundle, NewProductDetailModel newProductDetailModelReceived, int designLayout)  {

        this.activity = activity;
        this.viewPager = viewPager;
        this.receivingCommonData = bundle;
        // The array reference is captured once, so getCount and instantiateItem keep using it even
        // if the model's field is later reassigned.
        this.images = newProductDetailModelReceived.images;
        this.designLayout = designLayout;
        this.newProductDetailModelReceived = newProductDetailModelReceived;

    }

    @Override
    public int getCount() {
        // Page count equals the number of image paths; a null images array makes this throw
        // NullPointerException.
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own root view, matching the object returned from
        // instantiateItem.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Not attached here; the view is added to the pager explicitly after the image load is
        // started.
        View viewLayout = inflater.inflate(designLayout, container, false);

        // Any exception while loading or adding is logged to Crashlytics, and the view is still
        // returned even if addView never ran.
        try {

            Picasso picasso = Picasso.with(activity.getApplicationContext());

            if (designLayout == R.layout.product_full_screen_image) {

                ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);

                // The page's relative image path is appended to a fixed base and passed through
                // VTOConstants.endpoint; the background drawable shows while loading and on
                // failure.
                picasso.load(VTOConstants.endpoint("https://cdn1.shop.example/media/catalog/product" + images[position]))
                        .placeholder(R.drawable.symelix_background)
                        .error(R.drawable.symelix_background)
                        .into(imgDisplay);
            } else {

                // Non-full-screen layouts must contain R.id.pinchImage as an ImageViewTouch; a
                // different type throws ClassCastException, which the catch below logs.
                ImageViewTouch productImage = (ImageViewTouch) viewLayout.findViewById(R.id.pinchImage);

                picasso.load(VTOConstants.endpoint("https://cdn1.shop.example/media/catalog/product" + images[position]))
                        .placeholder(R.drawable.symelix_background)
                        .error(R.drawable.symelix_background)
                        .into(productImage);

            }

            ((ViewPager) container).addView(viewLayout);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Registered outside the try, so the tap still opens the zoom screen when the image load
        // failed.
        if (designLayout == R.layout.product_full_screen_image) {
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(activity, ProductZoomImageActivity.class);
                    // Position travels as a String, e.g. page 2 becomes "2", so the receiving
                    // activity must parse it.
                    intent.putExtra("position", "" + position);
                    intent.putExtra("newProductDetailModel", newProductDetailModelReceived);

                    activity.startActivity(intent);

                    // Must follow startActivity; it plays scale_from_centre on the new screen, and
                    // 0 means no exit animation for this one.
                    activity.overridePendingTransition(R.anim.scale_from_centre, 0);

                }
            });
        }

        return viewLayout;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
