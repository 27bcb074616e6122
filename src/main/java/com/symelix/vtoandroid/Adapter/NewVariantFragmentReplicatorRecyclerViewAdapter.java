/*
 * Shows the options of one variant section, chosen by variantRowNumber, as tiles in a horizontal
 * list. It reads titles, images, enabled flags and the current selection from the VariantDataModel
 * it shares with the section list adapter. Tapping an enabled option other than the current one
 * posts a VariantOptionChange on the bus. This adapter never writes to the model and redraws only
 * when notified.
 */
package com.symelix.vtoandroid.Adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symelix.vtoandroid.Events.VariantOptionChange;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

public class NewVariantFragmentReplicatorRecyclerViewAdapter extends
        RecyclerView.Adapter<NewVariantFragmentReplicatorRecyclerViewAdapter.VariantViewHolder> {
    Activity activity;
    int variantRowNumber;
    VariantDataModel variantDataModel;
    Bus bus;
    Picasso picasso;

    /**
     * Registers this adapter on the shared bus as soon as it is created. A failure here is only
     * logged.
     */
    public NewVariantFragmentReplicatorRecyclerViewAdapter(int variantRowNumber, VariantDataModel variantDataModel, Activity activity) {

        try {
            this.activity = activity;
            this.variantRowNumber = variantRowNumber;
            this.variantDataModel = variantDataModel;
            bus = BusProvider.getInstance().getBus();
            bus.register(this);
            picasso = Picasso.with(activity);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onBindViewHolder(final VariantViewHolder holder, final int position) {

        try {
            // Disabled options are dimmed to 0.1 alpha. Both branches reset the background, so a
            // recycled view does not keep the selected background.
            if (!variantDataModel.sections[variantRowNumber].options[position].enabled) {

                holder.textView.setText(variantDataModel.sections[variantRowNumber].options[position].title);
                holder.variantItemMainLayout.setBackgroundResource(R.drawable.variant_unselected_background);
                holder.variantItemMainLayout.setAlpha(0.1f);
            } else {
                holder.textView.setText(variantDataModel.sections[variantRowNumber].options[position].title);
                holder.variantItemMainLayout.setBackgroundResource(R.drawable.variant_unselected_background);
                holder.variantItemMainLayout.setAlpha(1.0f);
            }
            // Checked after the background reset, so only the option whose title equals the
            // section's selection (ignoring case) gets the selected background.
            if (variantDataModel.sections[variantRowNumber].options[position].title.equalsIgnoreCase(variantDataModel.sections[variantRowNumber].selected)) {
                holder.variantItemMainLayout.setBackgroundResource(R.drawable.variant_selected_background);
            }
            holder.variantItemMainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the model when tapped, not when bound, so an option disabled
                    // by a later change is ignored even before this row is redrawn. Tapping the
                    // current selection posts nothing.
                    if (variantDataModel.sections[variantRowNumber].options[position].enabled) {
                        if (!variantDataModel.sections[variantRowNumber].options[position].title.equalsIgnoreCase(variantDataModel.sections[variantRowNumber].selected)) {
                            VariantOptionChange variantOptionChange = new VariantOptionChange();
                            variantOptionChange.sectionNumber = variantRowNumber;
                            variantOptionChange.changedSelection = variantDataModel.sections[variantRowNumber].options[position].title;
                            bus.post(variantOptionChange);
                        }
                    }
                }
            });

            picasso.load(variantDataModel.sections[variantRowNumber].options[position].image).placeholder(R.drawable.symelix_300x300).error(R.drawable.symelix_300x300).into(holder.imageView);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    public VariantViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView;
        itemView = LayoutInflater.from(activity).
                inflate(R.layout.new_variant_item_layout, null);

        return new VariantViewHolder(itemView);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemCount() {
        // One tile for each option of this adapter's section.
        return variantDataModel.sections[variantRowNumber].options.length;
    }

    /**
     * Holds the title, the image, and the layout whose background and alpha show the selected and
     * disabled states.
     */
    public static class VariantViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView imageView;
        public LinearLayout variantItemMainLayout;

        public VariantViewHolder(View view) {

            super(view);
            textView = (TextView) view.findViewById(R.id.variant_item_title);
            imageView = (ImageView) view.findViewById(R.id.variant_item_imageview);
            variantItemMainLayout = (LinearLayout) view.findViewById(R.id.selected_variant);

        }
    }
}
