/*
 * Holds one sort option from a listing: its display title, the request parameter and the selected
 * value. It is parcelled in the order selected, title, param in both writeToParcel and the Parcel
 * constructor.
 */
package com.symelix.vtoandroid.Models.ProductListingModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SortinglistModel implements Parcelable , Serializable {
    String  selected ;
    String title ;
    String param ;

    /**
     * getSelection and setSelection read and write the field selected, and getSort_Name returns
     * title.
     */
    public String getSelection() {
        return selected;
    }

    public void setSelection(String selection) {
        this.selected = selection;
    }

    public String getSort_Name() {
        return title;
    }

    public String getParam() {
        return param;
    }

    /**
     * The read order must stay selected, title, param to match writeToParcel.
     */
    protected SortinglistModel(Parcel in) {
        selected = in.readString();
        title = in.readString();
        param = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(selected);
        dest.writeString(title);
        dest.writeString(param);
    }

    public static final Creator<SortinglistModel> CREATOR = new Creator<SortinglistModel>() {
        @Override
        public SortinglistModel createFromParcel(Parcel in) {
            return new SortinglistModel(in);
        }

        @Override
        public SortinglistModel[] newArray(int size) {
            return new SortinglistModel[size];
        }
    };
}
