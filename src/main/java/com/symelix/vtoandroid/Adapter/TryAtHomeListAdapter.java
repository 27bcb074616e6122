/*
 * Binds a caller-supplied list of try-at-home items to RecyclerView rows, keeping the list by
 * reference so add and remove change the caller's list. Each row shows the item's upper-cased
 * name, its description and its image loaded through Picasso. The remove button carries the item's
 * SKU as its tag and posts an ItemRemoveFromTAHEvent on the Otto bus. The row leaves the list only
 * when remove(sku) is called.
 */
package com.symelix.vtoandroid.Adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.symelix.vtoandroid.Events.ItemRemoveFromTAHEvent;
import com.symelix.vtoandroid.Models.TryAtHomeModel.TryAtHomeItem;
import com.symelix.vtoandroid.R;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.util.List;
import com.pridalia.vto.util.VTOConstants;

public class TryAtHomeListAdapter extends RecyclerView.Adapter<TryAtHomeListAdapter.TryAtHomeViewHolder> {

    Bus bus;

    /**
     * Looks up the row's image, two text fields and remove button once per inflated row so binding
     * avoids repeated findViewById calls.
     */
    public static class TryAtHomeViewHolder extends RecyclerView.ViewHolder{

        public ImageView productImage;
        public EditText name, desc;
        public ImageView close;

        public TryAtHomeViewHolder(View itemView) {
            super(itemView);

            productImage = (ImageView) itemView.findViewById(R.id.try_at_home_product_image);
            name = (EditText) itemView.findViewById(R.id.try_at_home_product_name);
            desc = (EditText) itemView.findViewById(R.id.try_at_home_product_description);

            close = (ImageView) itemView.findViewById(R.id.try_at_home_remove_btn);
        }
    }

    List<TryAtHomeItem> tryAtHomeItemList;

    Activity activity;

    /**
     * Appends item to the end of the shared list, then reports an insertion at the given position
     * to RecyclerView.
     */
    public void add(TryAtHomeItem item, int position) {
        tryAtHomeItemList.add(item);
        setEmptyViewVisibility();
        notifyItemInserted(position);
    }

    /**
     * Removes every entry whose SKU matches ignoring case, notifying each removal. After a removal
     * i-- makes the shifted next element get checked. Example: for [A, a, B] and remove("A"), A
     * goes at i=0, then a at i=0 again, leaving [B].
     */
    public void remove(String sku) {

        for(int i = 0; i< tryAtHomeItemList.size(); i++) {
            if(sku.equalsIgnoreCase(tryAtHomeItemList.get(i).sku)) {
                tryAtHomeItemList.remove(i);
                setEmptyViewVisibility();
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    private void setEmptyViewVisibility() {

        if(getItemCount() == 0) {

        }

    }

    /**
     * The list is stored without copying, so the caller and this adapter share it.
     */
    public TryAtHomeListAdapter(Activity activity, List<TryAtHomeItem> tryAtHomeItemList, Bus bus) {

        this.activity = activity;
        this.tryAtHomeItemList = tryAtHomeItemList;
        this.bus = bus;

    }


    @Override
    public TryAtHomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(activity).inflate(R.layout.product_in_try_at_home, null);

        return new TryAtHomeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TryAtHomeViewHolder tryAtHomeViewHolder, int position) {

        // Each bind reads the item currently at position in the shared list.
        final TryAtHomeItem tryAtHomeItem = tryAtHomeItemList.get(position);

        // A null description leaves whatever text the recycled holder already shows, and the same
        // holds for name and image below.
        if(tryAtHomeItem.desc != null) {
            tryAtHomeViewHolder.desc.setText(tryAtHomeItem.desc);
        }

        if(tryAtHomeItem.name != null) {
            // Upper-cased with the default locale.
            tryAtHomeViewHolder.name.setText(tryAtHomeItem.name.toUpperCase());
        }

        if(tryAtHomeItem.image != null) {
            Picasso.with(activity).load(VTOConstants.endpoint("https://cdn1.shop.example/media/catalog/product"+tryAtHomeItem.image))
                    .placeholder(R.drawable.symelix_background)
                    .error(R.drawable.symelix_background)
                    .into(tryAtHomeViewHolder.productImage);
        }

        // The SKU is stored on the button so the click handler reads it from the clicked view.
        tryAtHomeViewHolder.close.setTag(tryAtHomeItem.sku);
        tryAtHomeViewHolder.close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String sku = view.getTag().toString();
                ItemRemoveFromTAHEvent event = new ItemRemoveFromTAHEvent(sku);

                // Only announces the request; this adapter does not change its list here.
                bus.post(event);

            }
        });

    }

    @Override
    public long getItemId(int i) {
        // The id is the row's position, so it shifts when earlier rows are removed.
        return i;
    }

    @Override
    public int getItemCount() {
        // Row count is the shared list's current size.
        return tryAtHomeItemList.size();
    }
}
