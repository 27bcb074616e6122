/*
 * Range bounds kept as strings exactly as received, parceled as min then max.
 */
package com.symelix.vtoandroid.Models.ProductListingModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Lower and upper bound of a range filter, e.g. price.
 */
public class RangeModel implements Parcelable , Serializable {
    public String min;
    public String max;

    /**
     * No number parsing happens here: "500" comes back as "500", so any reader must parse and
     * check the bounds itself.
     */
    protected RangeModel(Parcel in) {
        min = in.readString();
        max = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(min);
        dest.writeString(max);
    }

    public static final Creator<RangeModel> CREATOR = new Creator<RangeModel>() {
        @Override
        public RangeModel createFromParcel(Parcel in) {
            return new RangeModel(in);
        }

        @Override
        public RangeModel[] newArray(int size) {
            return new RangeModel[size];
        }
    };
}
