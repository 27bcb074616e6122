/*
 * Holds one resolved variant choice and flattens it into an Android Parcel for VariantDataModel's
 * final_selection map, which writes it with writeParcelable. It carries display text, prices, sku
 * and attribute strings, plus two int price fields. The parcel constructor reads the ten strings
 * and then the two ints in the same order writeToParcel writes them.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

public class VariantFinalSelectionsModel implements Parcelable {
    public String display_text;
    public String price;
    public String final_price;
    public String sku;
    public String size;
    public String diamond_type;
    public String variant_metal_color;
    public String purity;
    public String chain_length;
    public String orig_sku;
    public int price_number, final_price_number;

    /**
     * Each read takes the next value with no field tags, so this sequence must stay aligned with
     * writeToParcel. Swapping two string lines would silently exchange their values rather than
     * fail.
     */
    protected VariantFinalSelectionsModel(Parcel in) {
        display_text = in.readString();
        price = in.readString();
        final_price = in.readString();
        sku = in.readString();
        size = in.readString();
        diamond_type = in.readString();
        variant_metal_color = in.readString();
        purity = in.readString();
        chain_length = in.readString();
        orig_sku = in.readString();
        price_number = in.readInt();
        final_price_number = in.readInt();
    }

    public static final Creator<VariantFinalSelectionsModel> CREATOR = new Creator<VariantFinalSelectionsModel>() {
        @Override
        public VariantFinalSelectionsModel createFromParcel(Parcel in) {
            return new VariantFinalSelectionsModel(in);
        }

        @Override
        public VariantFinalSelectionsModel[] newArray(int size) {
            return new VariantFinalSelectionsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The ints go last, after orig_sku. Adding a field means inserting its write and its read at
     * the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(display_text);
        dest.writeString(price);
        dest.writeString(final_price);
        dest.writeString(sku);
        dest.writeString(size);
        dest.writeString(diamond_type);
        dest.writeString(variant_metal_color);
        dest.writeString(purity);
        dest.writeString(chain_length);
        dest.writeString(orig_sku);
        dest.writeInt(price_number);
        dest.writeInt(final_price_number);
    }
}
