/*
 * Holds one product-listing response: the filter groups, sort choices and product hits, plus
 * totals, paging limit, currency and banners. It is moved between components as a Parcel, with
 * each nested list parcelled through the CREATOR of its element type. The Parcel constructor's
 * read sequence mirrors writeToParcel; it follows its own order, not the order in which the fields
 * are declared.
 */
package com.symelix.vtoandroid.Models.ProductListingModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.symelix.vtoandroid.Models.BannersModel;

import java.io.Serializable;
import java.util.List;

public class ProductListModel implements Parcelable , Serializable {
    public List<FilterlistModel> filter_options;
    public List<SortinglistModel> sort_options;
    /**
     * These are the products on this page. The listing services check this list for null before
     * posting an event.
     */
    public List<ProductItemModel> hits;
    public String total;
    public BannersModel banners;
    public int limit;
    public String currency_symbol;
    public String category;
    public String currency;


    /**
     * The reads run in the order category, currency_symbol, filters, limit, hits, total, currency,
     * sorts, banners, which is the same order writeToParcel uses. Any change must keep both
     * methods aligned.
     */
    protected ProductListModel(Parcel in) {
        category = in.readString();
        currency_symbol = in.readString();
        filter_options = in.createTypedArrayList(FilterlistModel.CREATOR);
        limit = in.readInt();
        hits = in.createTypedArrayList(ProductItemModel.CREATOR);
        total = in.readString();
        currency = in.readString();
        sort_options = in.createTypedArrayList(SortinglistModel.CREATOR);
        banners = in.readParcelable(BannersModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(currency_symbol);
        dest.writeTypedList(filter_options);
        dest.writeInt(limit);
        dest.writeTypedList(hits);
        dest.writeString(total);
        dest.writeString(currency);
        dest.writeTypedList(sort_options);
        // banners goes last and is read back with BannersModel's class loader.
        dest.writeParcelable(banners, flags);
    }

    public static final Creator<ProductListModel> CREATOR = new Creator<ProductListModel>() {
        @Override
        public ProductListModel createFromParcel(Parcel in) {
            return new ProductListModel(in);
        }

        @Override
        public ProductListModel[] newArray(int size) {
            return new ProductListModel[size];
        }
    };
}
