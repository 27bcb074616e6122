/*
 * A two-string banner model, parceled as image then title; the constructor must read in the order
 * writeToParcel writes, or the two fields swap.
 */
package com.symelix.vtoandroid.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

//Model Class of the banner shown on a product listing
public class BannersModel implements Parcelable, Serializable {
    public String image, title;

    /**
     * Protected, so code outside this package and its subclasses gets parceled instances only
     * through CREATOR.
     */
    protected BannersModel(Parcel in) {
        image = in.readString();
        title = in.readString();
    }

    public static final Creator<BannersModel> CREATOR = new Creator<BannersModel>() {
        @Override
        public BannersModel createFromParcel(Parcel in) {
            return new BannersModel(in);
        }

        @Override
        public BannersModel[] newArray(int size) {
            return new BannersModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written and read back as null by Parcel.
        dest.writeString(image);
        dest.writeString(title);
    }
}
