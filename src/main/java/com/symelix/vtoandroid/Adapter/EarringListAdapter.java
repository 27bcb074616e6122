/*
 * Fills a RecyclerView with earring thumbnails, one per product id string in the given list. Each
 * image is loaded with Picasso from a URL formed by putting the id into PREVIEW_ENDPOINT, and the
 * bundled option_earring2 drawable shows if loading fails. Tapping a thumbnail hands that product
 * id to the owning SessionActivity through setCurrentlySelectedEarrings.
 */
package com.symelix.vtoandroid.Adapter;

import com.pridalia.vto.util.VTOConstants;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symelix.vtoandroid.Activity.SessionActivity;
import com.symelix.vtoandroid.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class EarringListAdapter extends RecyclerView.Adapter<EarringListAdapter.EarringHolder> {

    /**
     * The %s placeholder receives the product id in onBindViewHolder.
     */
    private static final String PREVIEW_ENDPOINT = VTOConstants.endpoint("http://203.0.113.10/images/products/%s/cropped_090.png");

    private ArrayList<String> products;
    private SessionActivity activity;

    public EarringListAdapter(SessionActivity activity, ArrayList<String> products) {
        super();
        this.activity = activity;
        this.products = products;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(EarringHolder holder, final int position) {
        Picasso.with(activity).load(String.format(PREVIEW_ENDPOINT, products.get(position))).error(R.drawable.option_earring2).into(holder.earringPreview);
        // A new listener is set on every bind, so a recycled holder reports the product for its
        // current position.
        holder.earringPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setCurrentlySelectedEarrings(products.get(position));
            }
        });
    }

    @Override
    public EarringHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot set to false applies the parent's layout params
        // without attaching the view, because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.earring_preview_item, viewGroup, false);
        return new EarringHolder(v);
    }

    public static class EarringHolder extends RecyclerView.ViewHolder {
        public ImageView earringPreview;

        public EarringHolder(View itemView) {
            super(itemView);
            earringPreview = (ImageView) itemView.findViewById(R.id.earring_thumbnail);
        }
    }
}
