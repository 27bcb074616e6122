/*
 * Shows a product variant picker and its price. The picker's data and an analytics map come from
 * the fragment arguments. The selected option index of each section is recorded and handed with
 * the model to a RecyclerView adapter. firstTimeUpdatePrice fills the price area once, then
 * VariantPriceUpdateEvent posts on the shared Otto bus refresh it and VariantOptionChange posts
 * are passed to the adapter, both only between onResume and onPause. The apply button closes the
 * fragment and requests analytics and product detail for whichever SKU currentSKU held last.
 */
package com.symelix.vtoandroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.symelix.vtoandroid.Adapter.NewVariantFragmentRecyclerViewAdapter;
import com.symelix.vtoandroid.Events.VariantOptionChange;
import com.symelix.vtoandroid.Events.VariantPriceUpdateEvent;
import com.symelix.vtoandroid.Models.NewProductDetailModel.VariantDataModel;
import com.symelix.vtoandroid.R;
import com.symelix.vtoandroid.Service.FetchDataForAnalyticsService;
import com.symelix.vtoandroid.Service.NewProductDetailService;
import com.symelix.vtoandroid.Utils.BusProvider;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

public class NewSizeVariantPageFragment extends Fragment {
    Activity activity;
    Bus bus;
    /**
     * For each section, the index of the first option whose title matches the section's selected
     * value, in section order; a section with no matching title adds nothing, so later entries
     * then sit one place earlier than their section.
     */
    ArrayList<Integer> item_selected_position;
    NewVariantFragmentRecyclerViewAdapter adapter;
    SharedPreferences sharedPreferences;
    TextView currencyTextview, topTitleTextview, priceTextview, finalPriceTextview, offerText, applyButton;
    View verticalLine;
    HashMap<String, String> CommonDataForAnalytics_received;
    /**
     * currentSKU is first set by firstTimeUpdatePrice and replaced by every price event, and the
     * apply button sends whatever it holds; it stays null if no arguments were given and no event
     * arrived.
     */
    String authValue, currentSKU, selectedSize, DefaultCombinationSKU;
    /**
     * skuFormedInitially keeps the "sku" entry from the analytics map so the apply button can send
     * it beside the final currentSKU.
     */
    String LoginStatus = "NA", skuFormedInitially = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken here, before any view exists, because the preferences below and the adapter in
        // onViewCreated both need it.
        activity = getActivity();
        bus = BusProvider.getInstance().getBus();
        item_selected_position = new ArrayList<Integer>();
        // A missing "authToken" reads as "0", which is treated the same as
        // being logged out.
        sharedPreferences = activity.getSharedPreferences("SymelixPrefs", Context.MODE_PRIVATE);
        authValue = sharedPreferences.getString("authToken", "0");

        if (!authValue.equalsIgnoreCase("0")) {
            LoginStatus = "RegisteredUser";
        } else {
            LoginStatus = "Guest";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.new_size_variant_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing argument or a combination key absent from final_selection throws here; the
        // exception is only logged, and if it happens before the listener is set the apply button
        // does nothing.
        try {
            currencyTextview = (TextView) view.findViewById(R.id.variant_page_currency);
            topTitleTextview = (TextView) view.findViewById(R.id.variant_page_top_title);

            priceTextview = (TextView) view.findViewById(R.id.variant_page_price_textview);
            finalPriceTextview = (TextView) view.findViewById(R.id.variant_page_final_price_textview);
            offerText = (TextView) view.findViewById(R.id.variant_page_offer_text);

            currencyTextview.setTypeface(null, Typeface.BOLD);
            topTitleTextview.setTypeface(null, Typeface.BOLD);
            priceTextview.setTypeface(null, Typeface.BOLD);
            finalPriceTextview.setTypeface(null, Typeface.BOLD);

            verticalLine = view.findViewById(R.id.variant_page_vertical_line);
            applyButton = (TextView) view.findViewById(R.id.variant_page_apply_button);

            Bundle b = getArguments();


            if (b != null) {
                VariantDataModel variantModel = b.getParcelable("VariantDataModel");
                CommonDataForAnalytics_received = (HashMap<String, String>) b.getSerializable("CommonDataForAnalytics");
                // If the arguments hold no "CommonDataForAnalytics" map, this get on null throws
                // and the rest of the setup is skipped.
                skuFormedInitially = CommonDataForAnalytics_received.get("sku");

                // Remember the selected option index of each section and build the "a_b_c" combination key
                String selected_combination_needed = "";
                for (int i = 0; i < variantModel.sections.length; i++) {
                    for (int j = 0; j < variantModel.sections[i].options.length; j++) {
                        if (variantModel.sections[i].options[j].title.equalsIgnoreCase(variantModel.sections[i].selected)) {
                            item_selected_position.add(j);
                            // Stops at the first case-insensitive title match so each section adds
                            // at most one index.
                            break;
                        }
                    }

                    // The key uses the raw selected strings, so sections selected "M" and "Gold"
                    // give "M_Gold", and a single section gives just its value with no separator.
                    selected_combination_needed += variantModel.sections[i].selected;

                    if (i != variantModel.sections.length - 1) {
                        selected_combination_needed += "_";
                    }

                }

                // The key must match a final_selection entry exactly; if the lookup returns null,
                // reading sku throws and is caught below.
                DefaultCombinationSKU = variantModel.final_selection.get(selected_combination_needed).sku;

                selectedSize = "";
                // A case-insensitive "Size" heading is looked for in every section, so the last
                // such section wins, and selectedSize stays "" when none exists.
                for (int i = 0; i < variantModel.sections.length; i++) {
                    if (variantModel.sections[i].heading.equalsIgnoreCase("Size")) {
                        selectedSize = variantModel.sections[i].selected;
                    }

                }

                LinearLayoutManager llm = new LinearLayoutManager(activity);
                RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.size_variant_main_recyclerview);
                recyclerView.setLayoutManager(llm);

                // The adapter gets this same list instance, not a copy made here, together with
                // the model, analytics map and login status.
                adapter = new NewVariantFragmentRecyclerViewAdapter(variantModel, CommonDataForAnalytics_received, item_selected_position, LoginStatus, activity);

                adapter.notifyDataSetChanged();
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(adapter);

                currencyTextview.setText(variantModel.currency_symbol);
                topTitleTextview.setText(variantModel.title);

                // Sets the price area and currentSKU before any price event arrives, so applying
                // without a change still sends the default combination's SKU.
                firstTimeUpdatePrice(variantModel);

            }

            // Set even when there were no arguments, in which case currentSKU is still null when
            // clicked.
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment is popped first; the two fetches then run from the listener
                    // using the fields already captured by this fragment.
                    activity.getFragmentManager().popBackStack();

                    FetchDataForAnalyticsService fetchDataForAnalyticsService = new FetchDataForAnalyticsService();
                    fetchDataForAnalyticsService.fetchProductDetail(currentSKU, skuFormedInitially, CommonDataForAnalytics_received);

                    NewProductDetailService productDetailService = new NewProductDetailService();
                    productDetailService.fetchProductDetail(currentSKU);
                }
            });

        } catch (Exception e) {
            Crashlytics.logException(e);
        }


    }

    @Subscribe
    public void users(final VariantOptionChange user) {
        // Relies on the adapter built in onViewCreated; with no arguments the adapter stays null.
        adapter.userSelection(user);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so price and option events reach this fragment only
        // while it is resumed.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void upDatePrice(final VariantPriceUpdateEvent updatedPriceInfo) {

        try {
            // The single-price layout is applied first and the branch below then sets the final
            // layout from the comparison.
            offerText.setVisibility(View.GONE);
            verticalLine.setVisibility(View.GONE);
            priceTextview.setVisibility(View.GONE);
            finalPriceTextview.setVisibility(View.VISIBLE);
            finalPriceTextview.setText(updatedPriceInfo.finalPrice);
            YoYo.with(Techniques.RollIn).interpolate(new LinearInterpolator()).duration(1000).playOn(finalPriceTextview);

            // Kept so the apply button fetches the combination the user last priced.
            currentSKU = updatedPriceInfo.currentSKU;

            // Prices are compared as text, ignoring case, so "100" against "100.00" counts as a
            // discount and shows the struck-through price and offer.
            if (updatedPriceInfo.price.equalsIgnoreCase(updatedPriceInfo.finalPrice)) {
                offerText.setVisibility(View.GONE);
                verticalLine.setVisibility(View.GONE);
                priceTextview.setVisibility(View.GONE);
                finalPriceTextview.setVisibility(View.VISIBLE);
                finalPriceTextview.setText(updatedPriceInfo.finalPrice);
                YoYo.with(Techniques.RollIn).interpolate(new LinearInterpolator()).duration(1000).playOn(finalPriceTextview);
            } else {
                offerText.setVisibility(View.VISIBLE);
                verticalLine.setVisibility(View.VISIBLE);
                priceTextview.setVisibility(View.VISIBLE);
                finalPriceTextview.setVisibility(View.VISIBLE);
                priceTextview.setText(updatedPriceInfo.price);
                // The strike-through flag is OR-ed onto the existing paint flags, so it stays set
                // afterwards; the view is hidden whenever the prices match.
                priceTextview.setPaintFlags(priceTextview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                finalPriceTextview.setText(updatedPriceInfo.finalPrice);
                offerText.setText(updatedPriceInfo.offerText);
                YoYo.with(Techniques.RollIn).interpolate(new LinearInterpolator()).duration(1000).playOn(finalPriceTextview);

            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Rebuilds the same underscore-joined key as onViewCreated from each section's selected value
     * and reads price, final price, offer text and SKU from that one final_selection entry.
     */
    public void firstTimeUpdatePrice(VariantDataModel variantModel) {
        try {
            String selected_combination_needed = "";
            for (int i = 0; i < variantModel.sections.length; i++) {
                selected_combination_needed += variantModel.sections[i].selected;

                if (i != variantModel.sections.length - 1) {
                    selected_combination_needed += "_";
                }
            }

            // A key with no entry makes this throw; the exception is logged and the price views
            // keep their layout defaults.
            String updatedFinalPrice = variantModel.final_selection.get(selected_combination_needed).final_price;
            String updatedPrice = variantModel.final_selection.get(selected_combination_needed).price;
            String offer = variantModel.final_selection.get(selected_combination_needed).display_text;
            currentSKU = variantModel.final_selection.get(selected_combination_needed).sku;

            // Same layout rule as upDatePrice: equal strings show only the final price, otherwise
            // the original price is struck through next to the offer text and divider.
            if (updatedFinalPrice.equalsIgnoreCase(updatedPrice)) {
                offerText.setVisibility(View.GONE);
                verticalLine.setVisibility(View.GONE);
                priceTextview.setVisibility(View.GONE);
                finalPriceTextview.setVisibility(View.VISIBLE);
                finalPriceTextview.setText(updatedFinalPrice);
                YoYo.with(Techniques.RollIn).interpolate(new LinearInterpolator()).duration(1000).playOn(finalPriceTextview);
            } else {
                offerText.setVisibility(View.VISIBLE);
                verticalLine.setVisibility(View.VISIBLE);
                priceTextview.setVisibility(View.VISIBLE);
                finalPriceTextview.setVisibility(View.VISIBLE);
                priceTextview.setText(updatedPrice);
                priceTextview.setPaintFlags(priceTextview.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                finalPriceTextview.setText(updatedFinalPrice);
                offerText.setText(offer);

                //price textview animation.
                YoYo.with(Techniques.RollIn).interpolate(new LinearInterpolator()).duration(1000).playOn(finalPriceTextview);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
