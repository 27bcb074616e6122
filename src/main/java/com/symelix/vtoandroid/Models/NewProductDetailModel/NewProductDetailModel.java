/*
 * Holds the fields of one product detail record and flattens them into an Android Parcel so the
 * record can be passed between components. The parcel constructor reads fields strictly in the
 * order writeToParcel writes them. Similar products and detail sections are handed to the CREATORs
 * and writeToParcel methods of their own classes, and the three booleans travel as single bytes.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

public class NewProductDetailModel implements Parcelable {
    public String sku;
    public String vto_share_text;
    public String tah_name;
    public String tah_description;
    public String currency_symbol;
    public String currency;
    public boolean tah_available;
    public String tah_sku;
    public String description;
    public String price;
    public String currency_language;
    public String share_text;
    public NewSimilarProductsModel[] similar_products;
    public String wishlist_sku;
    public String footer_image;
    public String tah_image;
    public String vto_path;
    public boolean customize_available;
    public String final_price;
    public NewDetailSectionModel[] detail_sections;
    public String type;
    public String offer_text;

    public String name;
    public String[] images;
    public String diamond_type;
    public String purity;
    public String metal_color;
    public String material;
    public String category;
    public String base_sku;
    public String size;
    public boolean cod_available;
    public String orig_sku;
    /**
     * Kept apart from the price and final_price strings, and written and read as plain ints after
     * orig_sku.
     */
    public int price_number, final_price_number;


    /**
     * A Parcel stores no field names or markers, so each read takes the next value in the stream.
     * Moving one line here without the matching change in writeToParcel shifts every later field
     * onto the wrong data.
     */
    protected NewProductDetailModel(Parcel in) {
        sku = in.readString();
        vto_share_text = in.readString();
        tah_name = in.readString();
        tah_description = in.readString();
        currency_symbol = in.readString();
        currency = in.readString();
        // The boolean was written as a byte of 1 or 0, so any nonzero byte reads back as true.
        tah_available = in.readByte() != 0;
        tah_sku = in.readString();
        description = in.readString();
        price = in.readString();
        currency_language = in.readString();
        share_text = in.readString();
        // Reads an element count and then each element through NewSimilarProductsModel.CREATOR. It
        // must sit between share_text and wishlist_sku to mirror the write side.
        similar_products = in.createTypedArray(NewSimilarProductsModel.CREATOR);
        wishlist_sku = in.readString();
        footer_image = in.readString();
        tah_image = in.readString();
        vto_path = in.readString();
        customize_available = in.readByte() != 0;
        final_price = in.readString();
        detail_sections = in.createTypedArray(NewDetailSectionModel.CREATOR);
        type = in.readString();
        offer_text = in.readString();
        name = in.readString();
        images = in.createStringArray();
        diamond_type = in.readString();
        purity = in.readString();
        metal_color = in.readString();
        material = in.readString();
        category = in.readString();
        base_sku = in.readString();
        size = in.readString();
        // Same byte-to-boolean rule as tah_available and customize_available, written as a
        // conditional.
        cod_available = in.readByte() == 0 ? false : true;
        orig_sku = in.readString();
        price_number = in.readInt();
        final_price_number = in.readInt();
    }

    public static final Creator<NewProductDetailModel> CREATOR = new Creator<NewProductDetailModel>() {
        @Override
        public NewProductDetailModel createFromParcel(Parcel in) {
            return new NewProductDetailModel(in);
        }

        @Override
        public NewProductDetailModel[] newArray(int size) {
            return new NewProductDetailModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes strings, a 1 or 0 byte for each boolean, typed arrays for the nested models, a string
     * array for images, and two ints last. A new field needs a write here and a read at the same
     * position in the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(vto_share_text);
        dest.writeString(tah_name);
        dest.writeString(tah_description);
        dest.writeString(currency_symbol);
        dest.writeString(currency);
        dest.writeByte((byte) (tah_available ? 1 : 0));
        dest.writeString(tah_sku);
        dest.writeString(description);
        dest.writeString(price);
        dest.writeString(currency_language);
        dest.writeString(share_text);
        // Passes flags through so each NewSimilarProductsModel writes itself with the same flags
        // as this object.
        dest.writeTypedArray(similar_products, flags);
        dest.writeString(wishlist_sku);
        dest.writeString(footer_image);
        dest.writeString(tah_image);
        dest.writeString(vto_path);
        dest.writeByte((byte) (customize_available ? 1 : 0));
        dest.writeString(final_price);
        dest.writeTypedArray(detail_sections, flags);
        dest.writeString(type);
        dest.writeString(offer_text);
        dest.writeString(name);
        dest.writeStringArray(images);
        dest.writeString(diamond_type);
        dest.writeString(purity);
        dest.writeString(metal_color);
        dest.writeString(material);
        dest.writeString(category);
        dest.writeString(base_sku);
        dest.writeString(size);
        dest.writeByte((byte) (cod_available ? 1 : 0));
        dest.writeString(orig_sku);
        dest.writeInt(price_number);
        dest.writeInt(final_price_number);
    }
}
