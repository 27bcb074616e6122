/*
 * Carries the drop-a-hint reply: a show_form flag, the sku and item id, and a string map of form
 * fields. It is Parcelable so it can move between Android components. The map is flattened as a
 * count followed by key/value string pairs, and the constructor rebuilds it in that same order.
 */
package com.symelix.vtoandroid.Models.MyWishlistModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

//Model Class of Drop a hint
public class DropAHintModel implements Parcelable {
    public boolean show_form;
    public String sku, item_id;
    public HashMap<String, String> form;

    protected DropAHintModel(Parcel in) {
        // The boolean travels as a byte, and any nonzero value reads back as true.
        show_form = in.readByte() != 0;
        sku = in.readString();
        item_id = in.readString();
        // size is the entry count written by writeToParcel, and each entry is then read as key
        // then value, so a 2-entry map takes 1 int and 4 strings.
        int size = in.readInt();
        form = new HashMap<String, String >();
        for(int i = 0; i < size; i++)
        {
            String key = in.readString();
            String value = in.readString();
            form.put( key, value );
        }
    }

    public static final Creator<DropAHintModel> CREATOR = new Creator<DropAHintModel>() {
        @Override
        public DropAHintModel createFromParcel(Parcel in) {
            return new DropAHintModel(in);
        }

        @Override
        public DropAHintModel[] newArray(int size) {
            return new DropAHintModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (show_form ? 1 : 0));
        dest.writeString(sku);
        dest.writeString(item_id);
        // form must be non-null here, because size() is called on it.
        dest.writeInt(form.size());
        for(Map.Entry<String, String> entry : form.entrySet()  )
        {
            dest.writeString(entry.getKey() );
            dest.writeString(entry.getValue() );
        }
    }
}
