/*
 * Holds one size with its price and final price as strings. It flattens these to a Parcel so that
 * lists of sizes can travel inside WishListItem.
 */
package com.symelix.vtoandroid.Models.MyWishlistModel;

import android.os.Parcel;
import android.os.Parcelable;

//Model class of size and final Price
public class SizeAndPriceModel implements Parcelable {

    public String final_price, size,price;

    /**
     * Fields are read in the order final_price, size, price, matching writeToParcel. Reordering
     * only one side would swap values between fields without any error.
     */
    protected SizeAndPriceModel(Parcel in) {
        final_price = in.readString();
        size = in.readString();
        price = in.readString();
    }

    public static final Creator<SizeAndPriceModel> CREATOR = new Creator<SizeAndPriceModel>() {
        @Override
        public SizeAndPriceModel createFromParcel(Parcel in) {
            return new SizeAndPriceModel(in);
        }

        @Override
        public SizeAndPriceModel[] newArray(int size) {
            return new SizeAndPriceModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(final_price);
        dest.writeString(size);
        dest.writeString(price);
    }
}
