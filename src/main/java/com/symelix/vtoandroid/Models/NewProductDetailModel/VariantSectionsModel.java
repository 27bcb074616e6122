/*
 * Describes one variant section as an image, a selected value, a heading and an array of options,
 * and flattens it into an Android Parcel. VariantDataModel writes an array of these through
 * writeTypedArray.
 */
package com.symelix.vtoandroid.Models.NewProductDetailModel;

import android.os.Parcel;
import android.os.Parcelable;

public class VariantSectionsModel implements Parcelable {
    public String image;
    public String selected;
    public String heading;
    public VariantSectionsOptionsModel[] options;

    protected VariantSectionsModel(Parcel in) {
        image = in.readString();
        selected = in.readString();
        heading = in.readString();
        // Options are read last through VariantSectionsOptionsModel.CREATOR, matching the final
        // writeTypedArray call in writeToParcel.
        options = in.createTypedArray(VariantSectionsOptionsModel.CREATOR);
    }

    public static final Creator<VariantSectionsModel> CREATOR = new Creator<VariantSectionsModel>() {
        @Override
        public VariantSectionsModel createFromParcel(Parcel in) {
            return new VariantSectionsModel(in);
        }

        @Override
        public VariantSectionsModel[] newArray(int size) {
            return new VariantSectionsModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(image);
        dest.writeString(selected);
        dest.writeString(heading);
        dest.writeTypedArray(options, flags);
    }
}
