/*
 * Shows a product's variant sections as a vertical list of rows, and each row shows that section's
 * options in a horizontal list backed by its own NewVariantFragmentReplicatorRecyclerViewAdapter.
 * A change enters through userSelection, which stores the new choice in the shared
 * VariantDataModel. It then walks the later rows, setting their options' enabled flags from
 * next_options (keyed by the selections so far) and moving any selection that became disabled.
 * When the rows are settled, formStringCombination joins every row's selection into one key,
 * reports the change for analytics, and posts the matching price and SKU from final_selection on
 * the bus. The Current_, Previous_ and price fields carry the last reported values from one change
 * to the next.
 */
package com.symelix.vtoandroid.Adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symelix.vtoandroid.Events.VariantOptionChange;
import com.symelix.vtoandroid.Events.VariantPriceUpdateEvent;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantSectionsOptionsModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.symelix.vtoandroid.Utils.Methods;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class NewVariantFragmentRecyclerViewAdapter extends
        RecyclerView.Adapter<NewVariantFragmentRecyclerViewAdapter.VariantViewHolder> {

    public SharedPreferences sharedPreferences;
    HashMap<String, String> CommonDataForAnalytics = new HashMap<>();
    int x = 0;
    String skuFormedInitially = "";
    String CurrentSKU = "";
    /**
     * The Current_ fields hold the attribute values sent with the latest change, and "NA" means
     * that attribute has not been reported yet.
     */
    String Current_Purity = "NA";
    String Current_DiamondQuality = "NA";
    String Current_Size = "NA";
    String Current_Color = "NA";
    /**
     * The Previous_ fields hold the values sent as previous. While one is still "NA", the next
     * change under that heading takes the page's starting value from the matching Temp_ field
     * instead of the Current_ one.
     */
    String Previous_Purity = "NA";
    String Previous_DiamondQuality = "NA";
    String Previous_Size = "NA";
    String Previous_Color = "NA";
    /**
     * The Temp_ fields are refreshed from CommonDataForAnalytics on each change and stay "NA" when
     * the map has no such key.
     */
    String Temp_Purity = "NA";
    String Temp_DiamondQuality = "NA";
    String Temp_Size = "NA";
    String Temp_Color = "NA";
    String TAHStatus = "NA";
    String CODStatus = "NA";
    String LoginStatus = "NA";
    String OnlineAvailable = "yes";

    String material = "NA";
    String purity = "NA";
    String diamond_type = "NA";
    String metal_color = "NA";
    String name = "NA";
    String size = "NA";
    String sku = "NA";
    String type = "NA";
    /**
     * A value of -1 means no price has been seeded yet. The analytics methods seed it from
     * CommonDataForAnalytics on the first change and shift it into the previous_ field on later
     * changes.
     */
    int price = -1;
    int final_price = -1;
    int previous_price = -1;
    int previous_final_price = -1;
    String base_sku = "NA";
    String category = "NA";

    VariantDataModel variantDataModel;
    Activity activity;
    Bus bus;
    /**
     * Row adapters indexed by row number and filled in onBindViewHolder. A row that has not been
     * bound yet has no entry or a null one.
     */
    ArrayList<NewVariantFragmentReplicatorRecyclerViewAdapter> recyclerViewAdapters;
    /**
     * Index of each row's option to scroll into view when that row is bound.
     */
    ArrayList<Integer> selected_position;
    Picasso picasso;


    /**
     * Keeps the given map, list and model by reference. An exception here is only logged, which
     * leaves any fields not yet assigned null.
     */
    public NewVariantFragmentRecyclerViewAdapter(VariantDataModel variantDataModel, HashMap<String, String> commonDataForAnalytics, ArrayList<Integer> selected_position, String loginStatus, Activity activity) {

        try {
            this.variantDataModel = variantDataModel;
            CommonDataForAnalytics = commonDataForAnalytics;
            this.activity = activity;
            bus = BusProvider.getInstance().getBus();
            recyclerViewAdapters = new ArrayList<>();
            this.selected_position = selected_position;
            LoginStatus = loginStatus;
            picasso = Picasso.with(activity);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    @Override
    public int getItemCount() {
        // One row for each section of the model.
        return variantDataModel.sections.length;
    }

    @Override
    public void onBindViewHolder(final VariantViewHolder holder, int position) {
        try {

            // Each bind builds a fresh horizontal layout and row adapter, so a recycled holder
            // shows this row's section rather than the one it held before.
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            holder.variantRowRecyclerView.setLayoutManager(layoutManager);

            // The row adapter gets the same model object, so selection and enabled changes made by
            // this class show up in the row once it is notified.
            NewVariantFragmentReplicatorRecyclerViewAdapter variantReplicatorRecyclerViewAdapter = new NewVariantFragmentReplicatorRecyclerViewAdapter(position, variantDataModel, activity);
            variantReplicatorRecyclerViewAdapter.notifyDataSetChanged();
            holder.variantRowRecyclerView.setHasFixedSize(true);
            holder.variantRowRecyclerView.setAdapter(variantReplicatorRecyclerViewAdapter);
            // userSelection and updateVariantRows look up a row's adapter with
            // recyclerViewAdapters.get(row), so the entry at this row is the adapter last bound to it,
            // whatever order the rows are bound in.
            while (recyclerViewAdapters.size() <= position) {
                recyclerViewAdapters.add(null);
            }
            recyclerViewAdapters.set(position, variantReplicatorRecyclerViewAdapter);

            holder.variantHeading.setText(variantDataModel.sections[position].heading);

            picasso.load(variantDataModel.sections[position].image).placeholder(R.drawable.symelix_300x300).error(R.drawable.symelix_300x300).into(holder.variantTypeImageView);

            // This runs after the adapter is stored. If selected_position has no entry for this
            // row, the exception only skips the scroll.
            holder.variantRowRecyclerView.smoothScrollToPosition(selected_position.get(position));

        } catch (Exception e) {

            Crashlytics.logException(e);
        }
    }

    @Override
    public VariantViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView;
        itemView = LayoutInflater.from(activity).
                inflate(R.layout.new_size_variant_fragment_replicator_recycler_view, null);

        return new VariantViewHolder(itemView);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Applies a choice made in row sectionNumber. The selection is written first because every key
     * built afterwards reads the sections' selected values.
     */
    public void userSelection(VariantOptionChange variantOptionChange) {
        try {

            variantDataModel.sections[variantOptionChange.sectionNumber].selected = variantOptionChange.changedSelection;

            if (variantOptionChange.sectionNumber < variantDataModel.sections.length - 1) {
                // For any row but the last, updateVariantRows re-checks the rows below and ends
                // with the price update. The last row has nothing below it, so it goes straight to
                // formStringCombination. If this row has no stored adapter, the get throws, and
                // the logged exception skips both.
                recyclerViewAdapters.get(variantOptionChange.sectionNumber).notifyDataSetChanged();
                updateVariantRows(variantOptionChange.sectionNumber);
            } else {
                recyclerViewAdapters.get(variantOptionChange.sectionNumber).notifyDataSetChanged();
                formStringCombination();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    /**
     * Walks the rows from row+1 to the last, in order, so each row's possibly moved selection
     * becomes part of the key for the row after it. Example: with sections Purity, Colour and Size
     * selected as 18K, Yellow and 12, a change in row 0 looks up "18K" to set Colour's flags. It
     * then looks up "18K_Yellow" (or the moved colour) to set Size's flags.
     */
    public void updateVariantRows(int row) {

        try {
            for (int i = row; i < variantDataModel.sections.length - 1; i++) {
                String selectionKey = formStringCombination(i);
                // If the key is missing from next_options the lookup gives null, and size() below
                // throws into the outer catch. That skips the remaining rows and the price update.
                ArrayList<VariantSectionsOptionsModel> optionsModels = variantDataModel.next_options.get(selectionKey);

                // Flags are matched to the next row's options by position, so entry j of the list
                // sets option j. A list longer than the options array throws into the outer catch.
                for (int j = 0; j < optionsModels.size(); j++) {
                    variantDataModel.sections[i + 1].options[j].enabled = optionsModels.get(j).enabled;
                }

                // If the next row's current selection became disabled, move it to the first enabled option
                for (int j = 0; j < variantDataModel.sections[i + 1].options.length; j++) {
                    if (variantDataModel.sections[i + 1].options[j].title.equalsIgnoreCase(variantDataModel.sections[i + 1].selected)) {
                        if (!variantDataModel.sections[i + 1].options[j].enabled) {
                            // Picks the first enabled option. If no option is enabled, the
                            // disabled selection is kept.
                            for (int k = 0; k < variantDataModel.sections[i + 1].options.length; k++) {
                                if (variantDataModel.sections[i + 1].options[k].enabled) {
                                    variantDataModel.sections[i + 1].selected = variantDataModel.sections[i + 1].options[k].title;
                                    break;
                                }
                            }
                        }
                        // Stops at the first option whose title matches the selection. If no title
                        // matches, the selection is left unchanged.
                        break;
                    }
                }

                // A row that has not been bound yet has no adapter. That failure is logged here so
                // the remaining rows are still updated.
                try {
                    recyclerViewAdapters.get(i + 1).notifyDataSetChanged();

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // Runs after the loop so that analytics and prices use the selections as adjusted for
            // every row.
            formStringCombination();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Joins the selections of rows 0 to row with "_". For row 1 with 18K and Yellow selected, it
     * returns "18K_Yellow". On an exception, the part built so far is returned.
     */
    public String formStringCombination(int row) {

        String selectionKey = "";
        try {
            for (int i = 0; i <= row; i++) {
                selectionKey += variantDataModel.sections[i].selected;
                if (i != row) {
                    selectionKey += "_";
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return selectionKey;
    }

    /**
     * Builds the full key over all rows, joined the same way as the one-argument overload with row
     * set to the last index.
     */
    public void formStringCombination() {
        try {
            String selectionKey = "";
            for (int i = 0; i < variantDataModel.sections.length; i++) {
                selectionKey += variantDataModel.sections[i].selected;
                if (i != variantDataModel.sections.length - 1) {
                    selectionKey += "_";
                }
            }

            // Analytics runs first in the same try. Its tracker call throws when the key has no
            // final_selection entry, which also skips findPrices, so no price event is posted for
            // that key.
            AnalyticsCallonVariantPage(selectionKey);
            findPrices(selectionKey);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Posts the list price, final price, SKU and offer text of the full key's final_selection
     * entry as one VariantPriceUpdateEvent. A missing key throws at the first lookup, and nothing
     * is posted.
     */
    public void findPrices(String selectionKey) {

        try {
            VariantPriceUpdateEvent variantPriceUpdateEvent = new VariantPriceUpdateEvent();

            variantPriceUpdateEvent.price = variantDataModel.final_selection.get(selectionKey).price;
            variantPriceUpdateEvent.finalPrice = variantDataModel.final_selection.get(selectionKey).final_price;
            variantPriceUpdateEvent.currentSKU = variantDataModel.final_selection.get(selectionKey).sku;
            variantPriceUpdateEvent.offerText = variantDataModel.final_selection.get(selectionKey).display_text;
            bus.post(variantPriceUpdateEvent);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Does the same reporting as the single-argument version below, with two differences: only
     * sections 0 to row are checked for tracked headings, and the previous colour is sent under
     * "PDP_PreviousMetalColor".
     */
    public String AnalyticsCallonVariantPage(int row, String selectionKey) {
        try {
            if (CommonDataForAnalytics.get("tah_status").equalsIgnoreCase("no")) {
                TAHStatus = "No";
            } else {
                TAHStatus = "Yes";
            }
            if (CommonDataForAnalytics.get("material") != null) {
                material = CommonDataForAnalytics.get("material");
            }
            if (CommonDataForAnalytics.get("purity") != null) {
                Temp_Purity = CommonDataForAnalytics.get("purity");
            }

            if (CommonDataForAnalytics.get("metal_color") != null) {
                Temp_Color = CommonDataForAnalytics.get("metal_color");
            }
            if (CommonDataForAnalytics.get("diamond_type") != null) {
                Temp_DiamondQuality = CommonDataForAnalytics.get("diamond_type");
            }
            if (CommonDataForAnalytics.get("size") != null) {
                Temp_Size = CommonDataForAnalytics.get("size");
            }
            if (CommonDataForAnalytics.get("sku") != null) {
                sku = CommonDataForAnalytics.get("sku");
            }
            if (CommonDataForAnalytics.get("name") != null) {
                name = CommonDataForAnalytics.get("name");
            }
            if (CommonDataForAnalytics.get("type") != null) {
                type = CommonDataForAnalytics.get("type");
            }

            if (price == -1) {
                if (CommonDataForAnalytics.get("price") != null) {
                    price = previous_price = Integer.parseInt(CommonDataForAnalytics.get("price"));
                }
            } else {
                previous_price = price;
                price = variantDataModel.final_selection.get(selectionKey).price_number;
            }

            if (final_price == -1) {
                if (CommonDataForAnalytics.get("final_price") != null) {
                    previous_final_price = final_price = Integer.parseInt(CommonDataForAnalytics.get("final_price"));
                }
            } else {
                previous_final_price = final_price;
                final_price = variantDataModel.final_selection.get(selectionKey).final_price_number;
            }

            if (CommonDataForAnalytics.get("base_sku") != null) {
                base_sku = CommonDataForAnalytics.get("base_sku");
            }

            if (CommonDataForAnalytics.get("category") != null) {
                category = CommonDataForAnalytics.get("category");
            }
            if (CommonDataForAnalytics.get("cod_available") != null) {
                CODStatus = CommonDataForAnalytics.get("cod_available");
            }

            for (int i = 0; i <= row; i++) {
                if (variantDataModel.sections[i].heading.equalsIgnoreCase("Purity")) {

                    if (Previous_Purity.equalsIgnoreCase("NA")) {
                        Previous_Purity = Temp_Purity;
                    } else {
                        Previous_Purity = Current_Purity;
                    }
                    Current_Purity = variantDataModel.final_selection.get(selectionKey).purity;

                } else if (variantDataModel.sections[i].heading.equalsIgnoreCase("Diamond")) {

                    if (Previous_DiamondQuality.equalsIgnoreCase("NA")) {
                        Previous_DiamondQuality = Temp_DiamondQuality;
                    } else {
                        Previous_DiamondQuality = Current_DiamondQuality;
                    }
                    Current_DiamondQuality = variantDataModel.final_selection.get(selectionKey).diamond_type;

                } else if (variantDataModel.sections[i].heading.equalsIgnoreCase("Size")) {
                    if (Previous_Size.equalsIgnoreCase("NA")) {
                        Previous_Size = Temp_Size;
                    } else {
                        Previous_Size = Current_Size;
                    }
                    Current_Size = variantDataModel.final_selection.get(selectionKey).size;

                } else if (variantDataModel.sections[i].heading.equalsIgnoreCase("Colour")) {

                    if (Previous_Color.equalsIgnoreCase("NA")) {
                        Previous_Color = Temp_Color;
                    } else {
                        Previous_Color = Current_Color;
                    }
                    Current_Color = variantDataModel.final_selection.get(selectionKey).variant_metal_color;

                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Outside the try, so a selectionKey missing from final_selection throws from here up to the caller.
        Methods.setSegmentCustomEventTracker2(activity, "PDP_ChooseCustomisationVariant", base_sku, type, category, material,
                Current_Color, Current_DiamondQuality, Current_Purity, variantDataModel.final_selection.get(selectionKey).sku, TAHStatus,
                CODStatus, OnlineAvailable, LoginStatus, variantDataModel.currency, variantDataModel.final_selection.get(selectionKey).price_number,
                variantDataModel.final_selection.get(selectionKey).final_price_number, "PDP_Size", Current_Size,
                "PDP_PreviousMetalPurity", Previous_Purity, "PDP_PreviousDiamondQuality", Previous_DiamondQuality,
                "PDP_PreviousMetalColor", Previous_Color, "PDP_PreviousSize", Previous_Size, "PDP_PreviousOfferPrice", previous_final_price,
                "PDP_PreviousListPrice", previous_price);
        return selectionKey;
    }


    public void AnalyticsCallonVariantPage(String selectionKey) {

        try {
            // A map without "tah_status" throws here. The logged exception skips every update
            // below in this try, so the tracker call sends the field values left from the last
            // call.
            if (CommonDataForAnalytics.get("tah_status").equalsIgnoreCase("no")) {
                TAHStatus = "No";
            } else {
                TAHStatus = "Yes";
            }
            if (CommonDataForAnalytics.get("material") != null) {
                material = CommonDataForAnalytics.get("material");
            }
            if (CommonDataForAnalytics.get("purity") != null) {
                Temp_Purity = CommonDataForAnalytics.get("purity");
            }

            if (CommonDataForAnalytics.get("metal_color") != null) {
                Temp_Color = CommonDataForAnalytics.get("metal_color");
            }
            if (CommonDataForAnalytics.get("diamond_type") != null) {
                Temp_DiamondQuality = CommonDataForAnalytics.get("diamond_type");
            }
            if (CommonDataForAnalytics.get("size") != null) {
                Temp_Size = CommonDataForAnalytics.get("size");
            }
            if (CommonDataForAnalytics.get("sku") != null) {
                sku = CommonDataForAnalytics.get("sku");
            }
            if (CommonDataForAnalytics.get("name") != null) {
                name = CommonDataForAnalytics.get("name");
            }
            if (CommonDataForAnalytics.get("type") != null) {
                type = CommonDataForAnalytics.get("type");
            }

            // Example: with "price" set to "5000", the first call sets price and previous_price to
            // 5000. A second call with price_number 5200 sets previous_price to 5000 and price to
            // 5200, and a third call moves 5200 into previous_price. A non-numeric entry throws
            // and skips the rest of the try.
            if (price == -1) {
                if (CommonDataForAnalytics.get("price") != null) {
                    price = previous_price = Integer.parseInt(CommonDataForAnalytics.get("price"));
                }
            } else {
                previous_price = price;
                price = variantDataModel.final_selection.get(selectionKey).price_number;
            }

            // final_price is seeded from "final_price" and shifted in the same way, giving the
            // previous offer price.
            if (final_price == -1) {
                if (CommonDataForAnalytics.get("final_price") != null) {
                    previous_final_price = final_price = Integer.parseInt(CommonDataForAnalytics.get("final_price"));
                }
            } else {
                previous_final_price = final_price;
                final_price = variantDataModel.final_selection.get(selectionKey).final_price_number;
            }

            if (CommonDataForAnalytics.get("base_sku") != null) {
                base_sku = CommonDataForAnalytics.get("base_sku");
            }

            if (CommonDataForAnalytics.get("category") != null) {
                category = CommonDataForAnalytics.get("category");
            }
            if (CommonDataForAnalytics.get("cod_available") != null) {
                CODStatus = CommonDataForAnalytics.get("cod_available");
            }

            // Only sections headed Purity, Diamond, Size or Colour (compared ignoring case) update
            // tracked values, and any other heading is passed over. Example: Temp_Purity 18K and a
            // selection purity of 22K give Previous_Purity 18K and Current_Purity 22K. The next
            // Purity change then gives Previous_Purity 22K.
            for (int i = 0; i < variantDataModel.sections.length; i++) {
                if (variantDataModel.sections[i].heading.equalsIgnoreCase("Purity")) {

                    if (Previous_Purity.equalsIgnoreCase("NA")) {
                        Previous_Purity = Temp_Purity;
                    } else {
                        Previous_Purity = Current_Purity;
                    }
                    Current_Purity = variantDataModel.final_selection.get(selectionKey).purity;

                } else if (variantDataModel.sections[i].heading.equalsIgnoreCase("Diamond")) {
                    if (Previous_DiamondQuality.equalsIgnoreCase("NA")) {
                        Previous_DiamondQuality = Temp_DiamondQuality;
                    } else {
                        Previous_DiamondQuality = Current_DiamondQuality;
                    }
                    Current_DiamondQuality = variantDataModel.final_selection.get(selectionKey).diamond_type;

                } else if (variantDataModel.sections[i].heading.equalsIgnoreCase("Size")) {
                    if (Previous_Size.equalsIgnoreCase("NA")) {
                        Previous_Size = Temp_Size;
                    } else {
                        Previous_Size = Current_Size;
                    }
                    Current_Size = variantDataModel.final_selection.get(selectionKey).size;

                } else if (variantDataModel.sections[i].heading.equalsIgnoreCase("Colour")) {

                    if (Previous_Color.equalsIgnoreCase("NA")) {
                        Previous_Color = Temp_Color;
                    } else {
                        Previous_Color = Current_Color;
                    }
                    Current_Color = variantDataModel.final_selection.get(selectionKey).variant_metal_color;

                }
            }
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }

        // The SKU, list price and offer price sent here are read straight from this key's
        // final_selection entry, while the previous values come from the fields updated above.
        Methods.setSegmentCustomEventTracker2(activity, "PDP_ChooseCustomisationVariant", base_sku, type, category, material,
                Current_Color, Current_DiamondQuality, Current_Purity, variantDataModel.final_selection.get(selectionKey).sku, TAHStatus,
                CODStatus, OnlineAvailable, LoginStatus, variantDataModel.currency, variantDataModel.final_selection.get(selectionKey).price_number,
                variantDataModel.final_selection.get(selectionKey).final_price_number, "PDP_Size", Current_Size,
                "PDP_PreviousMetalPurity", Previous_Purity, "PDP_PreviousDiamondQuality", Previous_DiamondQuality,
                "PDP_PreviousMetal", Previous_Color, "PDP_PreviousSize", Previous_Size, "PDP_PreviousOfferPrice", previous_final_price,
                "PDP_PreviousListPrice", previous_price);

    }

    /**
     * Holds one row's option list, heading text and heading image, taken from the row layout
     * inflated in onCreateViewHolder.
     */
    public static class VariantViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView variantRowRecyclerView;
        public TextView variantHeading;
        public ImageView variantTypeImageView;

        public VariantViewHolder(View view) {
            super(view);

            variantRowRecyclerView = (RecyclerView) view.findViewById(R.id.variant_row_recyclerview);
            variantHeading = (TextView) view.findViewById(R.id.variant_row_heading);
            variantTypeImageView = (ImageView) view.findViewById(R.id.variant_row_heading_imageview);
        }
    }
}
