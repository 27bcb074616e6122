/*
 * Describes one similar product as five strings and flattens it into an Android Parcel. The parcel
 * constructor reads vto_path, sku, image, final_price and price in the same order writeToParcel
 * writes them.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

public class NewSimilarProductsModel implements Parcelable {
    public String vto_path;
    public String sku;
    public String image;
    public String final_price;
    public String price;

    /**
     * Leaves every field null so a caller can fill the public fields directly instead of
     * rebuilding the object from a Parcel.
     */
    public NewSimilarProductsModel() {
        
    }

    public NewSimilarProductsModel(Parcel in) {
        vto_path = in.readString();
        sku = in.readString();
        image = in.readString();
        final_price = in.readString();
        price = in.readString();
    }

    public static final Creator<NewSimilarProductsModel> CREATOR = new Creator<NewSimilarProductsModel>() {
        @Override
        public NewSimilarProductsModel createFromParcel(Parcel in) {
            return new NewSimilarProductsModel(in);
        }

        @Override
        public NewSimilarProductsModel[] newArray(int size) {
            return new NewSimilarProductsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vto_path);
        dest.writeString(sku);
        dest.writeString(image);
        dest.writeString(final_price);
        dest.writeString(price);
    }
}
