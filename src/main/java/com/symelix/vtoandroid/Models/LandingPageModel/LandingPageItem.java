/*
 * Holds one landing-page section, a type string and an array of banners, which Gson fills from the
 * "type" and "items" JSON keys. It can be passed between Android components as a Parcel, and the
 * Parcel constructor reads fields in the same order that writeToParcel writes them.
 */
package com.symelix.vtoandroid.Models.LandingPageModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

//Model Class of LandingPageBanner Data
public class LandingPageItem implements Parcelable, Serializable {

    /**
     * Null when the JSON has no "type" key.
     */
    @SerializedName("type")
    public String bannerType = null;

    @SerializedName("items")
    public LandingPageBanner[] landingPageBanner;

    public LandingPageBanner[] getLandingPageBanner() {
        return landingPageBanner;
    }

    /**
     * The read order must match writeToParcel: the type string first, then the banner array
     * rebuilt with LandingPageBanner.CREATOR.
     */
    protected LandingPageItem(Parcel in) {
        bannerType = in.readString();
        landingPageBanner = in.createTypedArray(LandingPageBanner.CREATOR);
    }

    public static final Creator<LandingPageItem> CREATOR = new Creator<LandingPageItem>() {
        @Override
        public LandingPageItem createFromParcel(Parcel in) {
            return new LandingPageItem(in);
        }

        @Override
        public LandingPageItem[] newArray(int size) {
            return new LandingPageItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bannerType);
        // writeTypedArray accepts a null array, and createTypedArray reads it back as null.
        dest.writeTypedArray(landingPageBanner, flags);
    }
}
