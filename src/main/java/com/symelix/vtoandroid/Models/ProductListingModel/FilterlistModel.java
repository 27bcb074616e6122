/*
 * Holds one filter group from a product listing (title, request parameter, type, chosen values,
 * available and chosen ranges, and options) so it can be passed between Android components as a
 * Parcel. The Parcel constructor reads the fields in exactly the order that writeToParcel writes
 * them, and CREATOR sends all unparcelling through that constructor. Nested ranges and options go
 * through their own Parcelable implementations.
 */
package com.symelix.vtoandroid.Models.ProductListingModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class FilterlistModel implements Parcelable , Serializable {

    String title;
    String param;
    /**
     * This field is public and mutable, and getSelected returns this same list instance rather
     * than a copy, so changes made through either are shared.
     */
    public List<String> selected;
    String type ;
    RangeModel  selected_range ;
    RangeModel range ;
    List<FilterOptionsModel>options;


    public String getType() {
        return type;
    }

    public RangeModel getSelected_range() {
        return selected_range;
    }

    public RangeModel getRange() {
        return range;
    }

    public List<String> getSelected() {
        return selected;
    }



    public List<FilterOptionsModel> getOptions() {
        return options;
    }

    public void setOptions(List<FilterOptionsModel> options) {
        this.options = options;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getParam() {
        return param;
    }

    /**
     * The read order must match writeToParcel field for field. A field added at a different
     * position in one method shifts every later value into the wrong field.
     */
    protected FilterlistModel(Parcel in) {
        title = in.readString();
        param = in.readString();
        selected = in.createStringArrayList();
        type = in.readString();
        // RangeModel's class loader lets the nested parcelable be rebuilt, and a range written as
        // null is read back as null.
        selected_range = in.readParcelable(RangeModel.class.getClassLoader());
        range = in.readParcelable(RangeModel.class.getClassLoader());
        options = in.createTypedArrayList(FilterOptionsModel.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(param);
        dest.writeStringList(selected);
        dest.writeString(type);
        dest.writeParcelable(selected_range, flags);
        dest.writeParcelable(range, flags);
        // writeTypedList pairs with createTypedArrayList(FilterOptionsModel.CREATOR) in the
        // constructor.
        dest.writeTypedList(options);
    }

    public static final Creator<FilterlistModel> CREATOR = new Creator<FilterlistModel>() {
        @Override
        public FilterlistModel createFromParcel(Parcel in) {
            return new FilterlistModel(in);
        }

        @Override
        public FilterlistModel[] newArray(int size) {
            return new FilterlistModel[size];
        }
    };
}
