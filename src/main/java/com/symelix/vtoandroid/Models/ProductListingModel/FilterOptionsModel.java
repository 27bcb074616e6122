/*
 * A filter choice that is both Parcelable and Serializable; parceling writes title then value, and
 * the protected constructor reads them back in that order.
 */
package com.symelix.vtoandroid.Models.ProductListingModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One choice of a filter group: the title shown and the value sent as the filter param.
 */
public class FilterOptionsModel implements Parcelable , Serializable {
    public String title;
    public String value;

    /**
     * Either string may be null; Parcel keeps null strings as null.
     */
    protected FilterOptionsModel(Parcel in) {
        title = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(value);
    }

    /**
     * CREATOR is the field Parcel looks up to rebuild this type, for example from a Bundle or an
     * Intent extra.
     */
    public static final Creator<FilterOptionsModel> CREATOR = new Creator<FilterOptionsModel>() {
        @Override
        public FilterOptionsModel createFromParcel(Parcel in) {
            return new FilterOptionsModel(in);
        }

        @Override
        public FilterOptionsModel[] newArray(int size) {
            return new FilterOptionsModel[size];
        }
    };
}
