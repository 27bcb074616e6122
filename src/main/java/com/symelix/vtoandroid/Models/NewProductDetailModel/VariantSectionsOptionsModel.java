/*
 * One selectable option of a variant section, parceled so it can travel inside the product detail
 * models that hold it.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of a variant section. Read and write order: title, image, then enabled.
 */
public class VariantSectionsOptionsModel implements Parcelable {
    public String title;
    public String image;
    public boolean enabled;

    protected VariantSectionsOptionsModel(Parcel in) {
        title = in.readString();
        image = in.readString();
        // The boolean is read from a single byte: 0 gives false, and any other byte, normally 1,
        // gives true.
        enabled = in.readByte() != 0;
    }

    public static final Creator<VariantSectionsOptionsModel> CREATOR = new Creator<VariantSectionsOptionsModel>() {
        @Override
        public VariantSectionsOptionsModel createFromParcel(Parcel in) {
            return new VariantSectionsOptionsModel(in);
        }

        @Override
        public VariantSectionsOptionsModel[] newArray(int size) {
            return new VariantSectionsOptionsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(image);
        // Writes 1 or 0 and must stay last, after both strings, to match the constructor's reads.
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
