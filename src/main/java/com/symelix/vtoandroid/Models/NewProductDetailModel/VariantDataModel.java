/*
 * Holds the variant choices for a product and flattens them into an Android Parcel: an array of
 * sections, a map from string keys to final selections, and a map from string keys to lists of
 * further options. writeToParcel stores each map as an entry count followed by key and value
 * pairs. The constructor rebuilds a HashMap by reading that many pairs, so both sides must keep
 * the same field order.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VariantDataModel implements Parcelable {
    public String currency_language;
    public String title;
    public String currency;
    public VariantSectionsModel[] sections;
    public HashMap<String, VariantFinalSelectionsModel> final_selection;
    public String currency_symbol;
    public HashMap<String, ArrayList<VariantSectionsOptionsModel>> next_options;
    public boolean tah_available;

    protected VariantDataModel(Parcel in) {
        currency_language = in.readString();
        title = in.readString();
        currency = in.readString();
        sections = in.createTypedArray(VariantSectionsModel.CREATOR);

        // The count written before the pairs. For example, a size of 2 means two key and
        // VariantFinalSelectionsModel reads follow before currency_symbol.
        int size = in.readInt();
        final_selection = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            // readParcelable needs a class loader that can find the class name that
            // writeParcelable stored ahead of the value.
            VariantFinalSelectionsModel value = in.readParcelable(VariantFinalSelectionsModel.class.getClassLoader());
            final_selection.put(key, value);
        }

        currency_symbol = in.readString();

        int nextOptionsSize = in.readInt();
        next_options = new HashMap<>();
        for (int i = 0; i < nextOptionsSize; i++) {
            ArrayList<VariantSectionsOptionsModel> value = new ArrayList<>();
            String key = in.readString();
            value = in.createTypedArrayList(VariantSectionsOptionsModel.CREATOR);
            next_options.put(key, value);
        }

        tah_available = in.readByte() != 0;
    }

    public static final Creator<VariantDataModel> CREATOR = new Creator<VariantDataModel>() {
        @Override
        public VariantDataModel createFromParcel(Parcel in) {
            return new VariantDataModel(in);
        }

        @Override
        public VariantDataModel[] newArray(int size) {
            return new VariantDataModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency_language);
        dest.writeString(title);
        dest.writeString(currency);
        dest.writeTypedArray(sections, flags);

        // final_selection and next_options must be non-null here, because size() is called on
        // each.
        dest.writeInt(final_selection.size());
        // HashMap iteration order is unspecified, but the reader puts each pair into a new map, so
        // the order in which entries are written does not matter.
        for (Map.Entry<String, VariantFinalSelectionsModel> entry : final_selection.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }

        dest.writeString(currency_symbol);

        dest.writeInt(next_options.size());
        for (Map.Entry<String, ArrayList<VariantSectionsOptionsModel>> entry : next_options.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeTypedList(entry.getValue());
        }

        dest.writeByte((byte) (tah_available ? 1 : 0));
    }
}
