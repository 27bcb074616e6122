package com.symelix.vtoandroid.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.symelix.vtoandroid.Adapter.NewViewPagerAdapter;
import com.symelix.vtoandroid.Models.NewProductDetailModel.NewProductDetailModel;
import com.symelix.vtoandroid.R;

/**
 * Full-screen, pinch-zoomable product images, opened at the tapped image.
 */
public class ProductZoomImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code, with no layout. The pager is the whole content view.
        ViewPager viewPager = new ViewPager(this);
        setContentView(viewPager);
        NewProductDetailModel model = getIntent().getParcelableExtra("newProductDetailModel");
        // Each page is activity_product_zoom: NewViewPagerAdapter loads the image into its pinchImage.
        viewPager.setAdapter(new NewViewPagerAdapter(this, viewPager, null, model, R.layout.activity_product_zoom));
        // Requires "newProductDetailModel" and a String extra "position". For example, "2" opens
        // the third image. A missing or non-numeric position makes parseInt throw.
        viewPager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("position")));
    }
}
